/*
 * An update that waits paused.
 */
package com.talnolio.liverebel.api.update;

public interface PausedUpdate {

  /**
   * Lets the update go on.
   */
  RunningUpdate resume();

  /**
   * Ends the update with no change.
   */
  void cancel();
}
