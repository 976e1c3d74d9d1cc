package com.peldatra.android.support.ibridge;

public abstract interface IBridgeEvents
{
  public abstract void ibridgeInitFinished( boolean success );
  public abstract void ibridgeReturnRFAData( int sequence, byte[] data );
  public abstract void ibridgeRequestRFAData( int sequence, int length );
  public abstract void ibridgeReturnGPIO( int gpioValue, int gpioPort );  
}
