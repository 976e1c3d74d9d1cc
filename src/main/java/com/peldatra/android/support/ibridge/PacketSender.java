/*
 * Adds acknowledged delivery over a FrameStream. Each outgoing packet gets a header of 0, a
 * command and a 16-bit frame sequence, then waits in mPending. Only the head is on the wire: a
 * RetryTask resends it until an ack dequeues it or the task gives up, and then the next head is
 * scheduled. onFrame runs on the reading thread, matches acks against the head and hands data
 * frames (command 66) to the slot's DataListener. A slot's state is 0 when idle, 1 after
 * sendRequest, 2 once its ack is accepted, and 3 after closeSlot until the reset ack.
 */
package com.peldatra.android.support.ibridge;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class PacketSender implements FrameListener {
    FrameStream mFrames = null;
    ArrayList<PendingFrame> mPending = null;
    /**
     * The public methods always take slot 0 and do not read their channel argument.
     */
    Slot[] mSlots;
    /**
     * Set to 1000 after the Slot constructors have reset it; sendRequest hands out one value per
     * call.
     */
    private int cmdSeq;
    private int frameSeq;
    /**
     * Sequence of the last data frame delivered; a resend with the same sequence is answered but
     * not delivered again.
     */
    private int lastRxSeq;
    private Timer timer;

    final class Slot {
        public DataListener listener;
        public int seq;
        public int state;

        public Slot() {
            // creating a slot resets the outer command sequence
            cmdSeq = -1;
            this.state = 0;
            this.listener = null;
        }
    }

    final class PendingFrame {
        public ResponseHandler mHandler;
        public byte[] mPacket;
        /**
         * Null until the frame becomes the head; writeData only extends frames where it is still
         * null, as those were never sent.
         */
        public TimerTask retryTask;

        public PendingFrame(byte[] packet, ResponseHandler handler) {
            this.mPacket = packet;
            this.mHandler = handler;
            this.retryTask = null;
        }
    }

    /**
     * Judges a command-65 ack to the head; this default accepts any.
     */
    class ResponseHandler {
        public boolean acceptResponse(byte[] res) {
            return true;
        }
    }

    public PacketSender(FrameStream frames) {
        this.mFrames = frames;
        this.mPending = new ArrayList<>();
        this.mSlots = new Slot[1];
        for (int i = 0; i < this.mSlots.length; i++) {
            this.mSlots[i] = new Slot();
        }
        this.timer = new Timer(true);
        this.cmdSeq = 1000;
        this.lastRxSeq = 10000;
        this.mFrames.addListener(this);
    }

    /**
     * Drops queued frames unsent and idles every slot; the sequence counters keep running.
     */
    public final synchronized void reset() {
        for (int i = 0; i < this.mPending.size(); i++) {
            PendingFrame item = this.mPending.get(i);
            if (item.retryTask != null) {
                item.retryTask.cancel();
            }
        }
        this.mPending.clear();
        for (Slot slot : this.mSlots) {
            slot.state = 0;
            slot.listener = null;
        }
    }

    @Override
    protected final void finalize() {
        this.timer.cancel();
    }

    /**
     * Overwrites slot 0 whatever its state. The first call queues command 63 with bytes 3, 232, 1,
     * as 1000 is 0x03E8.
     */
    public final synchronized void sendRequest(int channel, DataListener onData) {
        Slot slot = this.mSlots[0];
        slot.state = 1;
        slot.seq = this.cmdSeq;
        slot.listener = onData;
        byte[] data = {(byte) (this.cmdSeq >> 8), (byte) this.cmdSeq, 1};
        this.cmdSeq++;
        sendFrame((byte) 63, data, new ConnectAckHandler(this, slot));
    }

    public final synchronized void closeSlot(int channel) {
        Slot slot = this.mSlots[0];
        int seq = slot.seq;
        // Walks backwards so that remove(i) does not shift entries that are still unvisited. The
        // retry task of every entry is cancelled, not only the removed ones; the head that is left
        // then gets a new one.
        for (int i = this.mPending.size() - 1; i >= 0; i--) {
            PendingFrame item = this.mPending.get(i);
            if (item.retryTask != null) {
                item.retryTask.cancel();
            }
            if (item.mPacket[1] == 67 && item.mPacket[4] == ((byte) (seq >> 8)) && item.mPacket[5] == ((byte) seq)) {
                this.mPending.remove(i);
            }
        }
        scheduleRetry();
        // From here on, writeData discards data and incoming data gets status 2.
        slot.state = 3;
        slot.listener = null;
        sendFrame((byte) 64, new byte[]{(byte) (slot.seq >> 8), (byte) slot.seq}, new ResetAckHandler(this, slot));
    }

    public final synchronized void writeData(int channel, byte[] data) {
        Slot slot = this.mSlots[0];
        // In any other state the data is dropped without notice.
        if (slot.state == 1 || slot.state == 2) {
            int seq = slot.seq;
            PendingFrame item = null;
            int i = this.mPending.size();
            while (true) {
                int index = i - 1;
                if (i <= 0) {
                    break;
                }
                PendingFrame candidate = this.mPending.get(index);
                // Scans back from the tail for this slot's newest data frame (command 67, slot
                // sequence at bytes 4-5) that has not yet gone out.
                if (candidate.retryTask != null || candidate.mPacket[1] != 67 || candidate.mPacket[4] != ((byte) (seq >> 8)) || candidate.mPacket[5] != ((byte) seq)) {
                    i = index;
                } else {
                    item = candidate;
                    break;
                }
            }
            int offset = 0;
            // Example: a 56-byte unsent frame and 100 new bytes make a 128-byte frame holding 72
            // of them, and the other 28 go in a new frame. Merged frames stop at 128 bytes
            // including the header, while new ones reach 132.
            if (item != null && item.mPacket.length < 128) {
                byte[] newPacket = new byte[Math.min(data.length + item.mPacket.length, 128)];
                offset = newPacket.length - item.mPacket.length;
                System.arraycopy(item.mPacket, 0, newPacket, 0, item.mPacket.length);
                System.arraycopy(data, 0, newPacket, item.mPacket.length, offset);
                item.mPacket = newPacket;
                if (data.length == offset) {
                    return;
                }
            }
            while (offset < data.length) {
                int toSend = Math.min(data.length - offset, 126);
                byte[] payload = new byte[toSend + 2];
                payload[0] = (byte) (slot.seq >> 8);
                payload[1] = (byte) slot.seq;
                System.arraycopy(data, offset, payload, 2, toSend);
                sendFrame((byte) 67, payload, new WriteAckHandler(this));
                offset += toSend;
            }
        }
    }

    /**
     * The task runs at once and then every 500 ms. It writes the head on its first ten runs (0 to
     * 4500 ms) and drops it unacknowledged on the eleventh.
     */
    private synchronized void scheduleRetry() {
        if (!this.mPending.isEmpty()) {
            PendingFrame item = this.mPending.get(0);
            item.retryTask = new RetryTask(this);
            this.timer.schedule(item.retryTask, 0L, 500L);
        }
    }

    /**
     * The head always holds a retry task, as each frame is scheduled on becoming head; purge
     * clears cancelled tasks from the timer.
     */
    final synchronized void dequeueHead() {
        if (!this.mPending.isEmpty()) {
            this.mPending.remove(0).retryTask.cancel();
            this.timer.purge();
            scheduleRetry();
        }
    }

    private synchronized void enqueue(PendingFrame frame) {
        this.mPending.add(frame);
        if (this.mPending.size() == 1) {
            scheduleRetry();
        }
    }

    @Override
    public final void onFrame(byte[] data, int len) {
        if (len <= 4 || data[0] != 0) {
            return;
        }
        switch (data[1]) {
            case 65:
                synchronized (this) {
                    if (!this.mPending.isEmpty()) {
                        PendingFrame item = this.mPending.get(0);
                        // Matches when bytes 2-3 equal the head's sequence and byte 5 echoes its
                        // command. The handler then judges the status in byte 4, and a rejected
                        // ack leaves the head retrying.
                        if (data[2] == item.mPacket[2] && data[3] == item.mPacket[3] && data[5] == item.mPacket[1] && item.mHandler.acceptResponse(data)) {
                            dequeueHead();
                        }
                    }
                }
                return;
            case 66:
                if (len < 6) {
                    return;
                }
                // Bytes 2-3 hold the sender's sequence and bytes 4-5 name the slot. Status stays 1
                // if no slot has that sequence, and is 2 if the slot is not in state 2.
                int seq = ((data[2] & 255) << 8) | (data[3] & 255);
                int status = 1;
                int i = 0;
                while (true) {
                    if (i >= this.mSlots.length) {
                        break;
                    }
                    Slot slot = this.mSlots[i];
                    if (slot.seq != (((data[4] & 255) << 8) | (data[5] & 255))) {
                        i++;
                    } else {
                        if (slot.state == 2) {
                            if (seq != this.lastRxSeq) {
                                byte[] newData = new byte[(len - 4) - 2];
                                this.lastRxSeq = seq;
                                System.arraycopy(data, 6, newData, 0, newData.length);
                                if (slot.listener != null) {
                                    slot.listener.onData(newData, newData.length);
                                }
                            }
                            status = 0;
                        } else {
                            status = 2;
                        }
                        break;
                    }
                }
                // Written directly, so the reply is never retried and uses no frame sequence;
                // accepting sequence 7 sends 0, 2, 0, 7, 0, 66.
                byte[] reply = {(byte) status, 66};
                byte[] payload = new byte[reply.length + 4];
                payload[0] = 0;
                payload[1] = 2;
                payload[2] = (byte) (seq >> 8);
                payload[3] = (byte) seq;
                System.arraycopy(reply, 0, payload, 4, reply.length);
                this.mFrames.writeFrame(payload);
                return;
            default:
                synchronized (this) {
                    if (!this.mPending.isEmpty()) {
                        PendingFrame head = this.mPending.get(0);
                        // Other commands ack the head when the sequence matches and the command is
                        // the head's plus one; the handler is not consulted.
                        if (data[2] != head.mPacket[2] || data[3] != head.mPacket[3] || data[1] != head.mPacket[1] + 1) {
                            return;
                        }
                        dequeueHead();
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Always called under the lock, so frame sequences follow queue order.
     */
    private void sendFrame(byte command, byte[] data, ResponseHandler handler) {
        byte[] payload = new byte[data.length + 4];
        payload[0] = 0;
        payload[1] = command;
        payload[2] = (byte) (this.frameSeq >> 8);
        payload[3] = (byte) this.frameSeq;
        System.arraycopy(data, 0, payload, 4, data.length);
        enqueue(new PendingFrame(payload, handler));
        this.frameSeq++;
    }
}
