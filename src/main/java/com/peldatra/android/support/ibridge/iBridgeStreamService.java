/*
 * Builds the stack from the two streams: a FrameStream under a PacketSender, a FrameParser built
 * on the sender, and a BridgeController built on that parser and this service. The constructor
 * then starts the controller's connect. run reads the input until end of stream or an IOException,
 * then resets everything and tells each listener the connection is lost. The request methods pass
 * straight through to the controller, and its ibridge callbacks fan out to the listeners.
 */
package com.peldatra.android.support.ibridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class iBridgeStreamService implements IBridgeEvents, Runnable {
    private BridgeController commands;
    private FrameStream frameStream;
    private ArrayList<iBridgeStreamListener> listeners = new ArrayList<>();
    private PacketSender sender;

    public enum RFA_TRANSFER_MODE {
        NORMAL,
        DRQ
    }

    public iBridgeStreamService(InputStream istr, OutputStream ostr) {
        this.frameStream = new FrameStream(istr, ostr);
        this.sender = new PacketSender(this.frameStream);
        FrameParser dispatcher = new FrameParser(this.sender);
        this.commands = new BridgeController(dispatcher, this);
        this.commands.connect();
    }

    @Override
    public void run() {
        boolean running = true;
        // run blocks on the input stream, so it needs a thread of its own. The loop ends when
        // readAvailable returns false at end of stream or throws.
        while (running) {
            try {
                running = this.frameStream.readAvailable();
            } catch (IOException e) {
                break;
            }
        }
        // cancel comes first, so the queue and slots are already cleared when listeners hear of
        // the loss.
        cancel();
        synchronized (this) {
            for (iBridgeStreamListener instance : this.listeners) {
                instance.eventConnectionLost(this);
            }
        }
    }

    /**
     * Also callable directly; it disconnects the controller and resets the sender, dropping queued
     * frames, but does not itself touch either stream.
     */
    public void cancel() {
        this.commands.disconnect();
        this.sender.reset();
    }

    /**
     * Duplicates by equals are ignored. Listeners must not be added or removed from inside a
     * callback, as the list is then being iterated.
     */
    public void addListener(iBridgeStreamListener listener) {
        synchronized (this) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeListener(iBridgeStreamListener listener) {
        synchronized (this) {
            if (this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * A null mode throws NullPointerException at the switch; no constant of this enum reaches the
     * default branch.
     */
    public boolean writeRFA(RFA_TRANSFER_MODE mode, int address, byte[] data) {
        switch (mode) {
            case NORMAL:
                return this.commands.sendRfaMessage(address, data);
            case DRQ:
                return this.commands.sendRfaBroadcast(address, data);
            default:
                return false;
        }
    }

    public void readRFA(int address, int length) {
        this.commands.readRfa(address, length);
    }

    public void requestGPIOUpdate() {
        this.commands.requestGpioStatus();
    }

    public void requestADValues() {
        this.commands.requestAdValues();
    }

    public void setGPIOState(int value) {
        this.commands.setTxPower(value);
    }

    public String getDSDModelCode() {
        return this.commands.getFirmwareVersion();
    }

    public String getDSDFirmwareVersion() {
        return this.commands.getHardwareVersion();
    }

    public boolean isDSDSupported() {
        return this.commands.isReady();
    }

    public int getDSDSerialNumber() {
        return this.commands.getChannel();
    }

    public String getDeviceCode() {
        return this.commands.getProductId();
    }

    public String getFirmwareVersion() {
        return this.commands.getProtocolVersion();
    }

    public String getModelName() {
        return this.commands.getModelName();
    }

    public String getModelNumber() {
        return this.commands.getVendorName();
    }

    public String getManufacturer() {
        return this.commands.getSerialNumber();
    }

    /**
     * Each callback runs under this object's lock and calls listeners in registration order.
     */
    @Override
    public synchronized void ibridgeInitFinished(boolean success) {
        for (iBridgeStreamListener instance : this.listeners) {
            instance.eventProtocolInitialized(this, success);
        }
    }

    @Override
    public synchronized void ibridgeReturnRFAData(int address, byte[] value) {
        for (iBridgeStreamListener instance : this.listeners) {
            instance.eventDRDY(this, address, value);
        }
    }

    @Override
    public synchronized void ibridgeRequestRFAData(int address, int value) {
        for (iBridgeStreamListener instance : this.listeners) {
            instance.eventSRQ(this, address, value);
        }
    }

    @Override
    public synchronized void ibridgeReturnGPIO(int mask, int value) {
        for (iBridgeStreamListener instance : this.listeners) {
            instance.eventGPIOInputChanged(this, mask, value);
        }
    }

    public synchronized void ibridgeReturnAD(int channel, int value) {
        for (iBridgeStreamListener instance : this.listeners) {
            instance.eventADChanged(this, channel, value);
        }
    }
}
