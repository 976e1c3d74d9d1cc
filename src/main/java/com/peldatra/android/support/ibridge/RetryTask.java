package com.peldatra.android.support.ibridge;

import java.util.TimerTask;

final class RetryTask extends TimerTask {
    private PacketSender mParent = null;
    /**
     * Eleven ticks give ten transmissions, 500 ms apart. The eleventh tick drops the frame
     * unacknowledged.
     */
    private int remaining = 11;

    RetryTask(PacketSender parent) {
        this.mParent = parent;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        if (this.remaining > 0) {
            this.remaining--;
            if (this.remaining == 0) {
                this.mParent.dequeueHead();
            } else {
                // Always resends the current queue head, which is the frame that owns this task.
                this.mParent.mFrames.writeFrame(this.mParent.mPending.get(0).mPacket);
            }
        }
    }
}
