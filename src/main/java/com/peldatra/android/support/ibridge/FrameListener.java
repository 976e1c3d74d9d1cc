/*
 * Receives each checksum-verified body; the buffer is reused, so copy kept bytes.
 */
package com.peldatra.android.support.ibridge;

public interface FrameListener {
    void onFrame(byte[] frame, int length);
}
