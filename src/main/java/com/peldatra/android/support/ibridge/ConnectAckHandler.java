/*
 * Judges the reply to a connect request by its status at index 4: 0 accepts it and moves a slot
 * from state 1 to 2.
 */
package com.peldatra.android.support.ibridge;

final class ConnectAckHandler extends PacketSender.ResponseHandler {
    private final PacketSender.Slot slot;

    ConnectAckHandler(PacketSender outer, PacketSender.Slot slot) {
        outer.super();
        this.slot = slot;
    }

    @Override
    public final boolean acceptResponse(byte[] res) {
        if (res[4] == 0) {
            if (this.slot.state == 1) {
                this.slot.state = 2;
            }
            return true;
        }
        return false;
    }
}
