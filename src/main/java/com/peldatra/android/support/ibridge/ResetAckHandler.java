/*
 * Judges the reply to a close request (command 64) by its status at index 4; any value other than
 * 0 leaves the request queued and retrying.
 */
package com.peldatra.android.support.ibridge;

final class ResetAckHandler extends PacketSender.ResponseHandler {
    private final PacketSender.Slot slot;

    ResetAckHandler(PacketSender outer, PacketSender.Slot slot) {
        outer.super();
        this.slot = slot;
    }

    @Override
    public final boolean acceptResponse(byte[] res) {
        // Status 0 returns a closing slot (state 3) to idle.
        if (res[4] == 0) {
            if (this.slot.state == 3) {
                this.slot.state = 0;
            }
            return true;
        }
        return false;
    }
}
