/*
 * Ends the wait for a GPIO request when a DISPATCHER reply with status 0 echoes the requested
 * code; for example, 8192 arrives as the bytes 0x00, 0x20.
 */
package com.peldatra.android.support.ibridge;

final class GpioResponseMatcher extends BridgeController.ResponseMatcher
{
  private final int port;
  
  GpioResponseMatcher( BridgeController controller, int port ) 
  {
    controller.super();
    this.port = port;
  }
  
  @Override
  public boolean matches( byte command, byte[] response )
  {
    return ( command == BridgeController.DISPATCHER ) && ( ( response[ 2 ] & 255 ) == 0 ) &&
           this.port == ( ( response[ 0 ] & 255 ) | ( ( response[ 1 ] & 255 ) << 8 ) );
  }
}
