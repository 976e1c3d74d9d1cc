/*
 * Registers itself with the given service on construction, before any subclass constructor body
 * runs. Every listener event gets an empty body, so a subclass overrides only the events it needs.
 */
package com.peldatra.android.support.ibridge;

public abstract class iBridgeStreamController implements iBridgeStreamListener {
    protected iBridgeStreamService mStreamService;

    public iBridgeStreamController(iBridgeStreamService streamService) {
        this.mStreamService = streamService;
        this.mStreamService.addListener(this);
    }

    @Override
    public void eventProtocolInitialized(iBridgeStreamService svc, boolean success) {
    }

    @Override
    public void eventConnectionLost(iBridgeStreamService svc) {
    }

    @Override
    public void eventDRDY(iBridgeStreamService svc, int address, byte[] data) {
    }

    @Override
    public void eventSRQ(iBridgeStreamService svc, int address, int priority) {
    }

    @Override
    public void eventGPIOInputChanged(iBridgeStreamService svc, int mask, int data) {
    }

    @Override
    public void eventADChanged(iBridgeStreamService svc, int channel, int adVal) {
    }
}
