package com.peldatra.android.support.ibridge;

/**
 * Accepts a data-frame ack only with status 0.
 */
final class WriteAckHandler extends PacketSender.ResponseHandler {
    WriteAckHandler(PacketSender outer) {
        outer.super((byte) 0);
    }

    @Override // com.peldatra.android.support.ibridge.PacketSender.ResponseHandler
    public final boolean acceptResponse(byte[] res) {
        if (res[4] == 0) {
            return true;
        }
        return false;
    }
}
