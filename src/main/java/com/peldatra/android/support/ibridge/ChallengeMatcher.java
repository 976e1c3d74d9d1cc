/*
 * Checks the bridge's reply to a challenge frame and adjusts the controller's shared retries
 * count: a correct reply restores it, while a wrong reply or a timeout lowers it.
 */
package com.peldatra.android.support.ibridge;

import java.util.Arrays;

final class ChallengeMatcher extends BridgeController.ResponseMatcher
{    
  private final byte[] challenge;
  private BridgeController controller;

  ChallengeMatcher( BridgeController controller, byte[] challenge ) 
  {
    controller.super();
    this.controller = controller;
    this.challenge = challenge;
  }
  
  /**
   * Computes the expected reply from the challenge. For each of 32 bits of two fixed constants,
   * least significant first, it XORs the key into the buffer when the bit is set and then rotates
   * the buffer right by one bit. Any CHALLENGE packet counts as a match, so the queue moves on
   * whether the reply was right or not.
   */
  @Override
  public boolean matches( byte command, byte[] response )
  {
    boolean matched = false;
    switch( command )
    {
    case BridgeController.CHALLENGE:
      byte[] h = new byte[ 16 ];
      System.arraycopy( this.challenge, 0, h, 0, Math.min( this.challenge.length, h.length ) );
      int l = 557064756;
      int r = 664220296;
      for( int i = 32; i > 0; i-- )
      {
        if( ( l & 1L ) == 1L ) BridgeController.xorInto( h, BridgeController.challengeKey );
        BridgeController.rotateRight( h );
        l >>= 1;
      }
      for( int i = 32; i > 0; i-- )
      {
        if( ( r & 1L ) == 1L ) BridgeController.xorInto( h, BridgeController.challengeKey );
        BridgeController.rotateRight( h );
        r >>= 1;
      }
      if( Arrays.equals( h, response ) ) 
        controller.retries = BridgeController.RETRIES;
      else if( controller.retries > 0 )
        controller.retries -= 1;
      matched = true;
    }
    return matched;
  }

  /**
   * Lowers the count, never below zero.
   */
  @Override
  public void onTimeout()
  {
    if( controller.retries > 0 ) controller.retries--;
  }
  
}
