/*
 * Fires on the controller's timer when an awaited command gets no reply in time: the matcher
 * records the timeout, then the command leaves the queue so the next one is sent.
 */
package com.peldatra.android.support.ibridge;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
  private final BridgeController.PendingCommand command;
  private BridgeController controller;
  
  /**
   * Armed only for commands that have a matcher, so matcher is not null here.
   */
  @Override
  public final void run()
  {
    this.command.matcher.onTimeout();
    this.controller.removeCommand( this.command );
  }

  TimeoutTask( BridgeController controller, BridgeController.PendingCommand pendingCommand )
  { 
    this.controller = controller;
    this.command = pendingCommand;
  }

}
