/*
 * Frames outgoing command bodies for the link behind PacketSender and rebuilds incoming bodies
 * from the byte stream. sendFrame wraps a body in sync, start, length and checksum bytes. onData
 * runs a byte-by-byte state machine whose state persists between calls, so a frame may arrive over
 * several chunks. Checked bodies that begin with the command byte go to every registered
 * PacketListener. The first addListener opens the channel, and removing the last listener closes
 * it.
 */
package com.peldatra.android.support.ibridge;

import java.util.ArrayList;
import java.util.Iterator;

public final class FrameParser implements DataListener
{
  public enum ParserState
  {
    SYNC, START, LENGTH, UPPER_LENGTH, LOWER_LENGTH, BODY, CHECKSUM
  }

  private ParserState    state;
  private int            frameLength;
  private int            bodyPos;
  private byte[]         body;
  private PacketSender   output;
  /**
   * Also used as the lock for both delivery and changes to the list.
   */
  private ArrayList<PacketListener> listeners;
  
  public FrameParser( PacketSender output )
  {
    this.state = ParserState.SYNC;
    this.listeners = new ArrayList<PacketListener>();
    this.output = output;
  }
  
  public final void addListener( PacketListener listener )
  {
    synchronized( this.listeners )
    {
      if( this.listeners.size() == 0 ) this.output.sendRequest( CHANNEL, this );
      this.listeners.add( listener );
    }
  }

  /**
   * Removes every entry identical to listener.
   */
  public final void removeListener( PacketListener listener )
  {
    synchronized( this.listeners )
    {
      Iterator< PacketListener > iter = this.listeners.iterator();
      while( iter.hasNext() )
        if( iter.next() == listener ) iter.remove();
      if( this.listeners.size() == 0 ) this.output.closeSlot( CHANNEL );
    }
  }
  
  @Override 
  protected final void finalize()
  {
    this.output.closeSlot( CHANNEL );    
  }
  
  /**
   * Short form: sync, start, one length byte counting the whole frame, body, checksum; a 5-byte
   * body gives a 9-byte frame with length 9. Long form, for bodies of 252 bytes or more: sync,
   * start, 0, a 16-bit length high byte first, body, checksum; a 252-byte body gives length 258.
   */
  public final void sendFrame( byte[] buffer )
  {
    // frames whose total size does not fit into one length byte use a two byte length
    boolean longFrame = buffer.length + 4 >= 256;
    int length = ( longFrame ? 6 : 4 ) + buffer.length;
    byte[] frame = new byte[ length ];
    frame[ 0 ] = SYNC_BYTE;
    frame[ 1 ] = START_BYTE;
    if( longFrame )
    {
      frame[ 2 ] = 0;
      frame[ 3 ] = (byte)( length >> 8 );
      frame[ 4 ] = (byte)length;
      System.arraycopy( buffer, 0, frame, 5, buffer.length );
    }
    else
    {
      frame[ 2 ] = (byte)length;
      System.arraycopy( buffer, 0, frame, 3, buffer.length );
    }
    frame[ length - 1 ] = computeChecksum( buffer );
    this.output.writeData( CHANNEL, frame );
  }

  @Override
  public final void onData( byte[] data, int avail )
  {
    // avail limits how much of data is read.
    for( int i = 0; i < Math.min( avail, data.length ); i++ )
    {
      byte b = data[ i ];
      switch( this.state )
      {
        case    SYNC: if( b == SYNC_BYTE ) this.state = ParserState.START; break;        
        // A repeated sync byte keeps the parser waiting for the start byte.
        case   START: this.state = b == START_BYTE ? ParserState.LENGTH : 
            ( b == SYNC_BYTE ? ParserState.START : ParserState.SYNC ); break;
        // Short lengths below 6, which would mean a body under 2 bytes, are rejected; the body is
        // the length minus the 4 framing bytes.
        case  LENGTH: if( b == 0 ) this.state = ParserState.UPPER_LENGTH; else if( ( b & 255 ) < 6 ) this.state = ParserState.SYNC;
                      else { this.frameLength = ( b & 255 ) - 4; this.state = ParserState.BODY; this.bodyPos = 0; this.body = new byte[ this.frameLength ]; }; break;
        case  UPPER_LENGTH: this.frameLength = ( b & 255 ) << 8; this.state = ParserState.LOWER_LENGTH; break;
        case  LOWER_LENGTH:       
                      // Long form: lengths below 8 are rejected, and the body is the length minus
                      // 6.
                      this.frameLength += ( b & 255 ); if( this.frameLength < 8 ) this.state = ParserState.SYNC;
                      else { this.frameLength -= 6; this.state = ParserState.BODY; this.bodyPos = 0; this.body = new byte[ this.frameLength ]; }; break;
        // Copies as much of the body as this chunk holds in one step.
        case         BODY: int portion = Math.min( this.frameLength - this.bodyPos, Math.min( avail, data.length ) - i ); 
                           System.arraycopy( data, i, this.body, this.bodyPos, portion );
                           // the loop increment steps past the last copied byte
                           i += portion - 1; this.bodyPos += portion; if( this.bodyPos == this.frameLength ) this.state = ParserState.CHECKSUM; break;
        // A bad checksum drops the frame without notice; either way parsing restarts at SYNC.
        // Listeners get the body array itself.
        case     CHECKSUM: if( b == computeChecksum( this.body ) ) 
                           { 
                             synchronized( this.listeners )
                             {
                               for( PacketListener l: this.listeners )
                                 if( COMMAND == ( this.body[ 0 ] & 255 ) ) l.onPacket( this.body );
                             }
                           }
                           this.state = ParserState.SYNC;
      }
    }
  }

  /**
   * Adds the two bytes of the body length, a constant that depends on short or long form, and
   * every body byte, then negates the total, so that the sum plus the checksum is zero modulo 256.
   */
  private static byte computeChecksum( byte[] packet )
  {
    byte checksum = (byte)( (byte)packet.length + (byte)( packet.length >> 8 ) + (byte)( ( ( packet.length + 4 < 256 ) ? 4 : 6 ) - 82 - 90 ) );
    for( byte b: packet ) checksum += b;
    return (byte)( ~checksum + 1 );
  }
  
  private static final byte SYNC_BYTE = -107;
  private static final byte START_BYTE = 25;
  private static final byte COMMAND = 27;
  
  private static final int CHANNEL = 1;
}
