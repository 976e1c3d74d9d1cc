/*
 * Receives each checked frame body from FrameParser, with the command byte first and the packet
 * type second.
 */
package com.peldatra.android.support.ibridge;

public interface PacketListener
{  
  void onPacket( byte[] buffer );
}
