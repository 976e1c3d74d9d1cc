/*
 * Wraps outgoing packets in frames and recovers packets from incoming bytes. A frame is the start
 * byte 85, then a length, then the body and a checksum byte. The length is either one byte from 1
 * to 252, or 0 followed by a big-endian 16-bit length. readAvailable runs each chunk it reads
 * through a state machine whose state, length and offset survive between calls, so a frame may
 * span reads. Each frame with a good checksum goes to every listener.
 */
package com.peldatra.android.support.ibridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class FrameStream {
    private byte[] frameBuffer;
    private InputStream input;
    private int length;
    /**
     * Sized to the largest length LOWER_LENGTH accepts, so copying a body can never overrun it.
     */
    private byte[] outBuffer;
    private OutputStream out = null;
    private ParseState state = ParseState.START;
    private int offset = 0;
    private ArrayList<FrameListener> mListeners = new ArrayList<>();

    public enum ParseState {
        START,
        LENGTH,
        UPPER_LENGTH,
        LOWER_LENGTH,
        BODY,
        CHECKSUM
    }

    public FrameStream(InputStream in, OutputStream out) {
        this.input = in;
        this.out = out;
        this.frameBuffer = new byte[16384];
        this.outBuffer = new byte[65530];
    }

    public final void addListener(FrameListener listener) {
        synchronized (this.mListeners) {
            this.mListeners.add(listener);
        }
    }

    /**
     * Seeds the sum with the length's low plus high byte, adds the body and negates, so length
     * bytes, body and checksum sum to 0 mod 256. For example, body {1, 2} gives 2+1+2 = 5 and
     * checksum 251.
     */
    private static byte checksum(byte[] body, int len) {
        int count = Math.min(len, body.length);
        byte sum = (byte) (count + (count >> 8));
        for (int i = 0; i < count; i++) {
            sum = (byte) (body[i] + sum);
        }
        return (byte) (~sum + 1);
    }

    /**
     * Returns false only at end of stream; a zero-byte read returns true. An IOException is
     * rethrown carrying only the original's text.
     */
    public final boolean readAvailable() throws IOException {
        int bytesRead;
        try {
            bytesRead = this.input.read(this.frameBuffer, 0, 16384);
        } catch (IOException e) {
            throw new IOException(e.toString());
        }
        if (bytesRead < 0) {
            return false;
        }
        int i = 0;
        while (i < bytesRead) {
            byte b = this.frameBuffer[i];
            switch (this.state) {
                case START:
                    // Bytes outside a frame are skipped until the next 85, which also
                    // resynchronises after a rejected length.
                    if (b == 85) {
                        this.state = ParseState.LENGTH;
                    }
                    break;
                case LENGTH:
                    // 0 selects the long form; 253 to 255 are rejected and the frame dropped.
                    if (b == 0) {
                        this.state = ParseState.UPPER_LENGTH;
                    } else if ((b & 255) > 252) {
                        this.state = ParseState.START;
                    } else {
                        this.state = ParseState.BODY;
                        this.length = b & 255;
                        this.offset = 0;
                    }
                    break;
                case UPPER_LENGTH:
                    this.length = (b & 255) << 8;
                    this.state = ParseState.LOWER_LENGTH;
                    break;
                case LOWER_LENGTH:
                    this.length += b & 255;
                    // A long length of 0 is accepted: BODY copies nothing and the same byte is
                    // then read as the checksum.
                    if (this.length > 65530) {
                        this.state = ParseState.START;
                    } else {
                        this.state = ParseState.BODY;
                        this.offset = 0;
                    }
                    break;
                case BODY:
                    int l = Math.min(this.length - this.offset, bytesRead - i);
                    System.arraycopy(this.frameBuffer, i, this.outBuffer, this.offset, l);
                    i += l;
                    this.offset += l;
                    if (this.offset == this.length) {
                        this.state = ParseState.CHECKSUM;
                    }
                    // i already points past the copied bytes
                    continue;
                case CHECKSUM:
                    // A mismatch drops the frame silently. Listeners run on the reading thread
                    // under the listener lock and get outBuffer itself, which the next frame
                    // overwrites.
                    if (checksum(this.outBuffer, this.length) == b) {
                        synchronized (this.mListeners) {
                            for (FrameListener item : this.mListeners) {
                                item.onFrame(this.outBuffer, this.length);
                            }
                        }
                    }
                    this.state = ParseState.START;
                    break;
            }
            i++;
        }
        return true;
    }

    /**
     * Bodies over 252 bytes use the long form: 300 bytes gives header 85, 0, 1, 44 and a 305-byte
     * frame. Write errors are swallowed and a null stream writes nothing.
     */
    public final void writeFrame(byte[] packet) {
        byte[] data;
        byte check = checksum(packet, packet.length);
        if (packet.length > 252) {
            data = new byte[packet.length + 4 + 1];
            data[0] = 85;
            data[1] = 0;
            data[2] = (byte) (packet.length >> 8);
            data[3] = (byte) packet.length;
            System.arraycopy(packet, 0, data, 4, packet.length);
            data[packet.length + 4] = check;
        } else {
            data = new byte[packet.length + 2 + 1];
            data[0] = 85;
            data[1] = (byte) packet.length;
            System.arraycopy(packet, 0, data, 2, packet.length);
            data[packet.length + 2] = check;
        }
        if (this.out != null) {
            try {
                this.out.write(data);
            } catch (IOException e) {
            }
        }
    }
}
