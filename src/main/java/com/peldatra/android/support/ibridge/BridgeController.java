/*
 * Runs a bridge device over a FrameParser: a connect handshake, then a queue of outgoing commands,
 * with incoming packets passed to IBridgeEvents. connect starts a state machine that sends a batch
 * of query frames and collects their replies in onPacket. A ready bridge then has its versions
 * read, and on success the controller sends challenge frames and reports ibridgeInitFinished. A
 * RetryTask on the executor resends the current step after POLLTIMEOUT and reports failure on the
 * third timeout of the same step. Commands wait in pendingCommands until a match in onPacket or a
 * TimeoutTask on the timer removes the awaited head and sends the next one. The retries field,
 * shared with ChallengeMatcher, tracks challenge results and gates both sending and packet
 * handling.
 */
package com.peldatra.android.support.ibridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BridgeController implements PacketListener
{
  /**
   * Frames go out through the parser, and packets come back through onPacket once connect
   * registers this controller as a listener.
   */
  private FrameParser        parser;
  /**
   * FIFO guarded by the synchronized methods on this; only the head can be awaiting a reply, and
   * it holds back the rest until it is matched or times out.
   */
  private ArrayList<PendingCommand> pendingCommands;
  /**
   * Counts commands accepted by addCommand; the 20th triggers a challenge and resets the count.
   */
  private int   sendCounter;
  /**
   * May be null; onPacket checks it before each call.
   */
  IBridgeEvents callback;
  /**
   * Challenge budget: set to RETRIES on connect and on each correct challenge reply, and lowered
   * by ChallengeMatcher on a wrong reply or a timeout. At zero, addCommand drops commands at
   * random and onPacket stops handling packets.
   */
  int       retries;
  /**
   * Daemon timer that runs the TimeoutTask of the awaited command.
   */
  private Timer          timer;
  /**
   * Single thread that runs RetryTask when a handshake step gets no answer.
   */
  private ScheduledExecutorService executor;
  /**
   * Holds one of the state constants below; the handshake states lie strictly between DISCONNECTED
   * and CONNECTED, which onPacket relies on when it compares with <.
   */
  private int    state;
  /**
   * The step to return to on a poll timeout; RetryTask swaps it with state.
   */
  private int    previousState;
  /**
   * Reused across the retries of one step so its countdown carries over; it is cleared when a step
   * completes, so the next step starts again with three tries.
   */
  private RetryTask pollTask;
  private ScheduledFuture<?> pollFuture;

  public BridgeController( FrameParser parser, IBridgeEvents callback )
  {
    this.parser = parser;
    this.callback = callback;
    this.pendingCommands = new ArrayList<PendingCommand>();
    this.timer = new Timer( true );
    this.executor = Executors.newScheduledThreadPool( 1 );
    this.pollTask = null;
    this.pollFuture = null;
    this.adValues = new int[ 2 ];
  }

  /**
   * Set from the product info reply; it decides whether the handshake reads versions and whether
   * the RFA methods send anything.
   */
  private boolean    ready;
  private String firmwareVersion;
  private String hardwareVersion;
  
  public final String getFirmwareVersion()
  {
    return this.firmwareVersion; 
  }

  public final String getHardwareVersion()
  {
    return this.hardwareVersion; 
  }
  
  public final boolean isReady()
  {
    return this.ready; 
  }
  
  public final int getChannel()
  {
    return CHANNEL; 
  }
  
  private String    productId;
  private String    protocolVersion;
  private String    modelName;
  private String    vendorName;
  private String    serialNumber;
  private int       statusCode;
  private int       statusFlag;

  /**
   * Query codes still unanswered during the handshake; each reply removes one entry, so a code
   * listed twice needs two replies.
   */
  private List<Integer> expectedResponses; 
  
  public final String getProductId()
  {
    return this.productId; 
  }

  public final String getProtocolVersion()
  {
    return this.protocolVersion; 
  }

  public final String getModelName()
  {
    return this.modelName; 
  }

  public final String getVendorName()
  {
    return this.vendorName; 
  }

  public final String getSerialNumber()
  {
    return this.serialNumber; 
  }

  private boolean isConnected()
  {
    return this.state == CONNECTED;
  }

  /**
   * Returns false and does nothing unless disconnected. The versions read Undefined until a
   * version reply or a NAK sets them; advanceState sends the first queries and arms the poll
   * timer.
   */
  public final boolean connect()
  {
    boolean connected = false;
    if( this.state == DISCONNECTED )
    {
      this.parser.addListener( this );
      this.previousState = this.state;
      this.state = INIT1; 
      this.firmwareVersion = this.hardwareVersion = "Undefined";
      this.pollTask = null;
      this.pollFuture = null;
      advanceState();
      connected = true;
    }
    return connected;
  }

  /**
   * cancel(true) may interrupt a RetryTask that is already running.
   */
  public final void disconnect()
  {
    if( this.state != DISCONNECTED )
    {
      this.parser.removeListener( this );
      this.state = DISCONNECTED;
      this.previousState = DISCONNECTED;
      if( this.pollFuture != null )
      {
        this.pollFuture.cancel( true );
        this.pollTask = null;
      }
    }
  }
  
  /**
   * The reply is parsed in onPacket into gpioValue and gpioPort.
   */
  public final void requestGpioStatus()
  {
    sendGpioRequest( 8192 );
  }
  
  public final void requestAdValues()
  {
    sendGpioRequest( 8448 );
  }

  /**
   * Power is sent low byte first, inside a sub-frame of 0, 32 and a length byte. With no matcher,
   * the command is sent and leaves the queue at once. Does nothing unless connected.
   */
  public final void setTxPower( int power )
  {
    byte[] body = { (byte)power, (byte)( power >> 8 ) };
    if( isConnected() )
    {
      byte[] frame = new byte[ 3 + body.length ];
      frame[ 0 ] = 0;
      frame[ 1 ] = 32;
      frame[ 2 ] = (byte)Math.min( 255, body.length );
      System.arraycopy( body, 0, frame, 3, body.length );
      addCommand( new PendingCommand( buildFrame( (byte)2, frame ), null ) );
    }
  }
  
  /**
   * Needs a connected and ready bridge. The body is the address, the message length as one byte
   * (only its low 8 bits), then the message. The command is fire-and-forget, so true only means it
   * reached addCommand, which may still drop it.
   */
  public final boolean sendRfaMessage( int address, byte[] message )
  {
    boolean sent = false;
    if( isConnected() && this.ready )
    {
      byte[] body = new byte[ 2 + message.length ];
      body[ 0 ] = (byte)address;
      body[ 1 ] = (byte)message.length;
      System.arraycopy( message, 0, body, 2, message.length );
      addCommand( new PendingCommand( buildFrame( (byte)18, body ), null ) );
      sent = true;
    }
    return sent;
  }

  /**
   * Same layout and rules as sendRfaMessage, under command 19.
   */
  public final boolean sendRfaBroadcast( int address, byte[] message )
  {
    boolean sent = false;
    if( isConnected() && this.ready )
    {
      byte[] body = new byte[ 2 + message.length ];
      body[ 0 ] = (byte)address;
      body[ 1 ] = (byte)message.length;
      System.arraycopy( message, 0, body, 2, message.length );
      addCommand( new PendingCommand( buildFrame( (byte)19, body ), null ) );
      sent = true;
    }
    return sent;
  }

  /**
   * Sends the 16-bit code low byte first under command 1, the same command the handshake uses for
   * its queries.
   */
  private boolean sendGpioRequest( int port )
  {
    boolean sent = false;
    if( isConnected() )
    {
      byte[] frame = { (byte)port, (byte)( port >> 8 ) };
      addCommand( new PendingCommand( buildFrame( (byte)1, frame ), new GpioResponseMatcher( this, port ) ) );
      sent = true;
    }
    return sent;
  }
  
  /**
   * RfaDataMatcher gets the request body so it can compare the address echoed in the reply.
   */
  public final void readRfa( int address, int length )
  {
    if( isConnected() && this.ready )
    {
      byte[] body = { (byte)address, (byte)length };
      addCommand( new PendingCommand( buildFrame( (byte)17, body ), new RfaDataMatcher( this, body ) ) );
    }
  }
  
  /**
   * Sends entries from the head of the queue. An entry without a matcher is removed after it is
   * sent; the first entry with a matcher stays at the head with its timeout armed and stops the
   * loop. Example: the queue [setTxPower, gpio, rfa] sends the first two and leaves gpio waiting
   * at the head.
   */
  private synchronized void sendNextPending()
  {
    Iterator<PendingCommand> iter = this.pendingCommands.iterator();
    while( iter.hasNext() )
    {
      PendingCommand command = iter.next();
      this.parser.sendFrame( command.frame );
      if( null != command.matcher )
      {
        command.timeoutTask = new TimeoutTask( this, command );
        this.timer.schedule( command.timeoutTask, command.timeoutMs );
        break;
      }
      else iter.remove();
    }
  }
  
  /**
   * Called on a match or on a timeout; the contains check keeps a second call for the same command
   * from touching the queue, and sendNextPending then sends whatever is at the head.
   */
  synchronized void removeCommand( PendingCommand command )
  {
    if( this.pendingCommands.contains( command ) )
    {
      this.pendingCommands.remove( command );
      command.timeoutTask.cancel();
      // Drops cancelled tasks from the timer's queue.
      this.timer.purge();
    }
    sendNextPending();
  }
  
  /**
   * Only commands accepted here count toward the challenge that is sent every 20 commands.
   */
  private synchronized void addCommand( PendingCommand command )
  {
    // while the challenge keeps failing, about half of the commands are dropped
    if( !isConnected() || this.retries != 0 || ( new Random().nextInt() & 1 ) != 0 )
    {
      this.pendingCommands.add( command );
      // A size of 1 means nothing else is queued or awaiting a reply, so the command can go out
      // now; otherwise it waits for removeCommand.
      if( this.pendingCommands.size() == 1 ) sendNextPending();
      this.sendCounter += 1;
      if( this.sendCounter >= 20 )
      {
        this.sendCounter = 0;
        sendChallenge();
      }
    }
  }
  
  /**
   * Checks the length rules of each packet type first, then either advances the handshake or, once
   * connected, calls the callback and tries the head command's matcher. packet[0] is the frame's
   * command byte and packet[1] the packet type; msg holds everything after them.
   */
  @Override
  public final void onPacket( byte[] packet )
  {
    boolean valid = false;
    switch( packet[ 0 + 1 ] )
    {
      case NAK: valid = ( packet.length - 2 == 1 ) && ( packet[ 2 ] >= 0x00 && packet[ 2 ] <= 0x03 ); break;
      case DISPATCHER: 
        // l is the data length after the four-byte header of code low, code high, status and
        // length; the header's length byte must equal it.
        int l = packet.length - 2 - 4;
        if( packet.length - 2 >= 4 && ( packet[ 2 + 3 ] & 255 ) == l )
        {
          int command = ( packet[ 2 ] & 255 ) | ( ( packet[ 3 ] & 255 ) << 8 ); 
          switch( command )
          {
            case 256:
              valid = ( l == 6 ); break;
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
              // Text replies must end in a zero byte.
              valid = ( packet[ packet.length - 1 ] == 0 ); break;
            case 262:
              valid = ( l == 18 ); break;
            case 263:
              valid = ( l == 2 ); break;
            case 8192:
              valid = ( l == 2 );
              if( valid )
              {
                // The value is 14 bits, the first data byte plus the low 6 bits of the second; the
                // top 2 bits of the second byte give the port. Example: data 0x34, 0xC1 give value
                // 0x134 and port 3. Both are stored on every valid reply, in any state.
                this.gpioValue = ( packet[ 2 + 4 ] & 255 ) | ( ( packet[ 2 + 4 + 1 ] & 63 ) << 8 );
                this.gpioPort = ( packet[ 2 + 4 + 1 ] & 192 ) >> 6;
              }
              break;
            case 8448:
              valid = ( l == 4 );
              if( valid )
              {
                // Stored as signed bytes, so readings above 127 come out negative.
                this.adValues[ 0 ] = packet[ 2 + 4 ];
                this.adValues[ 1 ] = packet[ 2 + 4 + 1 ];
              }
              break;
          }
        }
        break;
      // The payload is status, address, length and data, and the length byte must match the data
      // exactly.
      case RFA_DISPATCHER: valid = ( packet.length - 2 >= 3 ) && ( packet.length - 2 == 3 + ( packet[ 2 + 2 ] & 255 ) ); break;
      case RFA_REQUEST: valid = packet.length - 2 == 2; break;
      case CHALLENGE: valid = packet.length - 2 == 16; break;
    }
    if( valid )
    {
      byte[] msg = new byte[ packet.length - 2 ];
      System.arraycopy( packet, 2, msg, 0, msg.length );
      // Handshake states only.
      if( this.state != DISCONNECTED && this.state < CONNECTED )
      {
        boolean complete = false;
        switch( this.state )
        {
          case PINGED:
            // Only replies with status 0 count.
            if( packet[ 1 ] == DISPATCHER && msg[ 2 ] == 0 )
            {
              int command = ( msg[ 0 ] & 255 ) | ( ( msg[ 1 ] & 255 ) << 8 );
              int index = 0;
              Iterator<Integer> iter = this.expectedResponses.iterator();
              // Stops at the first entry that matches; index equals the list size when none does.
              while( iter.hasNext() && command != iter.next() )
                index++;
              if( index < this.expectedResponses.size() )
              {
                switch( command )
                {
                case 256:
                  // Example: data bytes 0x34, 0x12, 0x15, 0x02 give productId "1234" and
                  // protocolVersion "2.1.5".
                  this.productId = Integer.toHexString( ( ( msg[ 5 ] & 255 ) << 8 ) | ( msg[ 4 ] & 255 ) );
                  this.protocolVersion = Integer.toHexString( msg[ 7 ] & 255 ) + "." + 
                                         Integer.toHexString( ( msg[ 6 ] & 240 ) >> 4 ) + "." +
                                         Integer.toHexString( msg[ 6 ] & 15 );
                  this.statusCode = msg[ 8 ] & 255;
                  this.statusFlag = msg[ 9 ] & 3;
                  // Ready needs a non-zero status code and a status flag other than 2.
                  this.ready = ( this.statusCode != 0 ) && ( this.statusFlag != 2 );
                  break;
                case 257:
                  // Takes every data byte, including the terminating zero, decoded with the
                  // platform's default charset.
                  this.vendorName = new String( msg, 2 + 2, msg.length - 2 - 2 );
                  break;
                case 258:
                  this.modelName = new String( msg, 2 + 2, msg.length - 2 - 2 );
                  break;
                case 259:
                  this.serialNumber = new String( msg, 2 + 2, msg.length - 2 - 2 );
                  break;
                }
                // index is an int, so this calls remove by position, not remove by Integer value.
                this.expectedResponses.remove( index );                    
                // Example: the nine codes list 256 twice, so this step completes after nine valid
                // replies.
                complete = this.expectedResponses.isEmpty();
              }
            }
            // version replies are also accepted while the queries are pending
          case INITOK:
            if( packet[ 1 ] == RFA_DISPATCHER )
            {
              // Address 1 is the address that the READY step reads. A status-0 reply with 9 data
              // bytes holds the versions; any other reply for that address marks them unavailable.
              if( msg[ 1 ] == 1 )
              {
                if( msg[ 0 ] == 0 && msg[ 2 ] == 9 )
                {
                  // Example: msg[3] = 0x21 and msg[4] = 0x01 give firmware "1.2.1"; the hardware
                  // version uses msg[5] and msg[6] the same way.
                  this.firmwareVersion = Integer.toHexString( msg[ 2 + 2 ] & 255 ) + "." + 
                                         Integer.toHexString( ( msg[ 2 + 1 ] & 240 ) >> 4 ) + "." +
                                         Integer.toHexString( msg[ 2 + 1 ] & 15 );
                  this.hardwareVersion = Integer.toHexString( msg[ 2 + 4 ] & 255 ) + "." + 
                                         Integer.toHexString( ( msg[ 2 + 3 ] & 240 ) >> 4 ) + "." +
                                         Integer.toHexString( msg[ 2 + 3 ] & 15 );
                }
                else
                {
                  this.firmwareVersion = "Not Available";
                  this.hardwareVersion = "Not Available";                
                }
                complete = true;
              }
            }
            else if( packet[ 1 ] == NAK && ( msg[ 0 ] == 1 || msg[ 0 ] == 2 ) )
            {
              // A NAK with code 1 or 2 also ends the version step, without versions.
              this.firmwareVersion = "Not Available";
              this.hardwareVersion = "Not Available";
              complete = true;
            }
            break;
        }
        // A ready bridge goes on to the version read; otherwise it connects directly.
        if( complete )
        {
          switch( this.state )
          {
          case PINGED:
            if( this.ready )
            {
              this.state = READY;
              break;
            }
            // without RFA support the version query is skipped
          case INITOK:
            this.state = CONNECTED;
            break;
          }
          // Keeps the poll from resending a finished step; clearing pollTask gives the next step a
          // fresh count.
          if( this.pollFuture != null)
          {
            this.pollFuture.cancel( true );
            this.pollTask = null;
          }
          advanceState();
        }
      }
      else if( isConnected() && this.retries > 0 ) 
      {
        // Reached only while connected with retries above zero.
        switch( packet[ 1 ] )
        {
        case DISPATCHER: 
          // Status 128 with code 8192 reports the GPIO values stored during validation; the return
          // skips matching against the queue.
          if( ( msg[ 2 ] & 255 ) == 128 )
          {
            int command = ( msg[ 0 ] & 255 ) | ( ( msg[ 1 ] & 255 ) << 8 );
            if( 8192 == command && this.callback != null ) this.callback.ibridgeReturnGPIO( this.gpioValue, this.gpioPort );
            return;
          }
          break;
        case RFA_DISPATCHER: 
          if( ( ( msg[ 0 ] & 255 ) == 128 ) || ( msg[ 0 ] & 255 ) == 0 )
          {
            byte[] cmd = new byte[ msg[ 2 ] & 255 ];
            System.arraycopy( msg, 3, cmd, 0, cmd.length );
            // The address comes from a signed byte, so addresses above 127 arrive negative.
            if( this.callback != null ) this.callback.ibridgeReturnRFAData( msg[ 1 ], cmd );
          }
          break;
        case RFA_REQUEST: 
          if( this.callback != null ) this.callback.ibridgeRequestRFAData( msg[ 0 ] & 255, msg[ 1 ] & 255 );
          break;
        }
        // Only the head can be awaiting a reply, so only its matcher is tried.
        synchronized( this )
        {
          if( !this.pendingCommands.isEmpty() )
          {
            PendingCommand command = this.pendingCommands.get( 0 );
            if( command.matcher != null && command.matcher.matches( packet[ 1 ], msg ) ) removeCommand( command );
          }
        }
      }
    }
  }

  private int    gpioValue;
  private int    gpioPort;
  private int[] adValues;
  
  private void sendFrame( byte command, byte[] message )
  {
    this.parser.sendFrame( buildFrame( command, message ) );
  }

  /**
   * Result is [27, command, message...]; a null message gives two bytes.
   */
  private static byte[] buildFrame( byte command, byte[] message )
  {
    byte[] b = new byte[ ( message != null ? message.length : 0 ) + 2 ];
    b[ 0 ] = COMMAND_CODE;
    b[ 1 ] = command;
    if( null != message ) System.arraycopy( message, 0, b, 2, message.length );
    return b;
  }
  
  /**
   * Acts on the state it is entered with, then moves INIT2 and READY one state on, to PINGED and
   * INITOK, and arms the poll timer so RetryTask can come back.
   */
  private void advanceState()
  {
    switch( this.state )
    {
      case INIT1: 
        this.state = INIT2;
        this.expectedResponses = new ArrayList< Integer >();
        for( int i: commands )
          this.expectedResponses.add( i );
        // falls through to send the queries
      case INIT2:
        // Sends every code still unanswered, so a retry repeats only the missing ones.
        for( int i: this.expectedResponses )
          sendFrame( (byte)1, new byte [] { (byte)i, (byte)( i >> 8 ) } );
        break;
      // Reads 9 bytes at RFA address 1; the reply is handled in the INITOK branch of onPacket.
      case READY: sendFrame( (byte)17, new byte [] { 1, 9 } ); break;
      case CONNECTED:
        this.retries = RETRIES;    
        // Queues three challenges at once; each reply or timeout adjusts retries.
        for( int i = this.retries; i > 0; i-- ) sendChallenge();
        if( this.callback != null ) this.callback.ibridgeInitFinished( true );
        break; 
      case ERROR1: 
      case ERROR2:
        if( this.callback != null ) this.callback.ibridgeInitFinished( false );
        break;
    }
    switch( this.state )
    {
      case INIT2: case READY:      
        this.previousState = this.state;
        // Relies on PINGED being INIT2 + 1 and INITOK being READY + 1.
        this.state++;
        if( this.pollTask == null ) this.pollTask = new RetryTask();
        this.pollFuture = this.executor.schedule( this.pollTask, POLLTIMEOUT, TimeUnit.MILLISECONDS );
        break;
    }
  }  
  
  /**
   * Bypasses addCommand, so challenges are never dropped and don't count toward the 20, and they
   * use a shorter 500 ms timeout.
   */
  private synchronized void sendChallenge()
  {
    byte[] challenge = new byte[ 16 ];
    new Random().nextBytes( challenge );
    this.pendingCommands.add( new PendingCommand( buildFrame( (byte)96, challenge ), new ChallengeMatcher( this, challenge ), 500 ) );
    if( this.pendingCommands.size() == 1 ) sendNextPending();
  }
    
  static final byte DISPATCHER = (byte)0x81;
  static final byte RFA_DISPATCHER = (byte)0x91;
  private static final byte RFA_REQUEST = (byte)0x92;
  static final byte CHALLENGE = (byte)0xE0;
  static final byte NAK = (byte)0x80;
  private static final byte COMMAND_CODE = 27;

  /**
   * Rotates the whole array right by one bit, with byte 0 holding the most significant bits. Each
   * byte takes the low bit of the byte before it as its top bit, and the last byte's low bit wraps
   * to byte 0. The loop runs from the end so buffer[i-1] is read before it changes. Example:
   * {0x01, 0x00} becomes {0x00, 0x80}.
   */
  static void rotateRight( byte[] buffer )
  {
    int rshft1sttomslb = ( buffer[ buffer.length - 1 ] & 1 ) == 1 ? 128 : 0;
    for( int i = buffer.length - 1; i > 0; i-- )
      buffer[i] = (byte)( ( ( buffer[ i ] >> 1 ) & 127 ) | ( ( buffer[ i - 1 ] & 1 ) == 1 ? 128 : 0 ) );
    buffer[ 0 ] = (byte)( rshft1sttomslb | ( ( buffer[ 0 ] >> 1 ) & 127 ) );
  }
  
  /**
   * Only the overlapping length is combined.
   */
  static void xorInto( byte[] dst, byte[] src )
  {
    for( int i = 0; i < Math.min( dst.length, src.length ); i++ )
      dst[ i ] ^= src[ i ];
  }
  
  /**
   * Runs POLLTIMEOUT after a step is sent without being finished. Swapping back to previousState
   * makes advanceState resend that step. The counter allows two resends, and on the third run
   * state becomes ERROR1, so advanceState reports failure.
   */
  private class RetryTask implements Runnable
  {
    private int retries = 3; 
    
    @Override
    public final void run() 
    {
      int t = state; 
      state = previousState;
      previousState = t;
      if( this.retries == 0 || --this.retries == 0 ) state = ERROR1;
      advanceState();
    }
  }
  
  /**
   * frame is the body handed to FrameParser.sendFrame; a null matcher means fire-and-forget;
   * timeoutTask is set only once the command is sent and awaits a reply.
   */
  final class PendingCommand
  {
    public PendingCommand( byte[] frame, ResponseMatcher matcher )
    {
      this.frame = frame;
      this.matcher = matcher;
      this.timeoutMs = PACKETTIMEOUT;
      this.timeoutTask = null;      
    }
    
    public PendingCommand( byte[] frame, ResponseMatcher matcher, int milliseconds )
    {
      this.frame = frame;
      this.matcher = matcher;
      this.timeoutMs = milliseconds;
      this.timeoutTask = null;
    }
    
    public byte[]      frame;
    public ResponseMatcher matcher;
    public int         timeoutMs;
    public TimerTask   timeoutTask;
  }
  
  private static final int PACKETTIMEOUT = 5000;
  private static final int POLLTIMEOUT = 3000;
  static final int RETRIES = 3;
    
  private static final int    CHANNEL = 0;
  // placeholder: set to the 16-byte challenge key of the bridge
  static final byte[] challengeKey = new byte[ 16 ];

  /**
   * The handshake runs INIT1, INIT2, PINGED, READY, INITOK in order, and the code depends on these
   * values being consecutive.
   */
  private static final int DISCONNECTED = 0;
  private static final int INIT1 = 1;
  private static final int INIT2 = 2;
  private static final int PINGED = 3;
  private static final int READY = 4;
  private static final int INITOK = 5;
  private static final int CONNECTED = 9;
  private static final int ERROR1 = 10;
  private static final int ERROR2 = 11;

  /**
   * The queries sent at the start of the handshake.
   */
  private static final int[] commands = { 256, 256, 257, 258, 259, 262, 263, 8192, 8448 };

  // base matcher: accepts every response and ignores timeouts
  class ResponseMatcher
  {    
    public boolean matches( byte command, byte[] response )
    {
      return true;
    }
    
    public void onTimeout()
    {
    }
  }
}
