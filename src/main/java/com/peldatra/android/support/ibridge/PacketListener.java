package com.peldatra.android.support.ibridge;

public abstract interface PacketListener
{  
  public abstract void onPacket( byte[] buffer );
}
