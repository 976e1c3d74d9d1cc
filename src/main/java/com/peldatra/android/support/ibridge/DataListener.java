/*
 * Receives a slot's incoming payload, in an array exactly length bytes long.
 */
package com.peldatra.android.support.ibridge;

public interface DataListener {
    void onData(byte[] data, int length);
}
