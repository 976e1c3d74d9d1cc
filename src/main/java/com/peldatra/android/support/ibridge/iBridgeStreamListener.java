/*
 * The service calls these while holding its own lock, so a blocking callback delays other events
 * and listener changes.
 */
package com.peldatra.android.support.ibridge;

public interface iBridgeStreamListener {
    void eventADChanged(iBridgeStreamService service, int channel, int value);

    void eventConnectionLost(iBridgeStreamService service);

    void eventDRDY(iBridgeStreamService service, int address, byte[] data);

    void eventGPIOInputChanged(iBridgeStreamService service, int mask, int value);

    void eventProtocolInitialized(iBridgeStreamService service, boolean success);

    void eventSRQ(iBridgeStreamService service, int address, int priority);
}
