/*
 * Callbacks through which BridgeController reports the outcome of its handshake, RFA data and
 * requests, and GPIO status.
 */
package com.peldatra.android.support.ibridge;

public interface IBridgeEvents
{
  void ibridgeInitFinished( boolean success );
  void ibridgeReturnRFAData( int address, byte[] data );
  void ibridgeRequestRFAData( int address, int length );
  void ibridgeReturnGPIO( int gpioValue, int gpioPort );  
}
