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

    @Override
    public final void run() {
        byte[] head = null;
        // The queue is read under the sender's lock, as its other users do, and an ack may have
        // emptied it; the frame is written after the lock is released.
        synchronized (this.mParent) {
            if (this.remaining > 0 && !this.mParent.mPending.isEmpty()) {
                this.remaining--;
                if (this.remaining == 0) {
                    this.mParent.dequeueHead();
                } else {
                    // Always resends the current queue head, which is the frame that owns this task.
                    head = this.mParent.mPending.get(0).mPacket;
                }
            }
        }
        if (head != null) {
            this.mParent.mFrames.writeFrame(head);
        }
    }
}
