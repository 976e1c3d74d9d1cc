package com.peldatra.android.support.ibridge;

/**
 * Callbacks from iBridgeStreamService. They are called while the service lock is held.
 */
public interface iBridgeStreamListener {
    void eventADChanged(iBridgeStreamService ibridgestreamservice, int i, int i2);

    void eventConnectionLost(iBridgeStreamService ibridgestreamservice);

    void eventDRDY(iBridgeStreamService ibridgestreamservice, int i, byte[] bArr);

    void eventGPIOInputChanged(iBridgeStreamService ibridgestreamservice, int i, int i2);

    void eventProtocolInitialized(iBridgeStreamService ibridgestreamservice, boolean z);

    void eventSRQ(iBridgeStreamService ibridgestreamservice, int i, int i2);
}
