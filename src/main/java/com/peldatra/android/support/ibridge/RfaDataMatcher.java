/*
 * Ends the wait for an RFA read when an RFA_DISPATCHER reply carries the requested address.
 */
package com.peldatra.android.support.ibridge;

final class RfaDataMatcher extends BridgeController.ResponseMatcher
{    
  private final byte[] request;
  private BridgeController controller;
  
  RfaDataMatcher(  BridgeController controller, byte[] request ) 
  {
    controller.super();
    this.controller = controller;
    this.request = request;
  }

  /**
   * Status 0 delivers the data bytes to the callback and matches; statuses 1 and 2 match without
   * data. Any other status, or a different address, leaves the command waiting until it times out.
   */
  @Override
  public boolean matches( byte command, byte[] response )
  {
    boolean matched = false;
    if( command == BridgeController.RFA_DISPATCHER && response[ 1 ] == this.request[ 0 ] ) 
      switch( response[ 0 ] & 255 )
      {
      case 0:
        byte[] cmd = new byte[ response[ 2 ] & 255 ];
        System.arraycopy( response, 3, cmd, 0, cmd.length );
        controller.callback.ibridgeReturnRFAData( response[ 1 ] & 255, cmd );
        matched = true;
        break;
      case 1:
      case 2:
        matched = true;
        break;
      default: return false;
      }
    return matched;
  }

}
