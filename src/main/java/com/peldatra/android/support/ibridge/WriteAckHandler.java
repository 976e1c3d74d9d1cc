/*
 * Accepts a data-frame ack only when its status byte, index 4, is 0.
 */
package com.peldatra.android.support.ibridge;

final class WriteAckHandler extends PacketSender.ResponseHandler {
    WriteAckHandler(PacketSender outer) {
        outer.super();
    }

    @Override
    public final boolean acceptResponse(byte[] res) {
        return res[4] == 0;
    }
}
