/*
 * An update that was started to pause before it switches the servers.
 */
package com.talnolio.liverebel.api.update;

public interface PausingUpdate {

  /**
   * Blocks until the update has paused.
   */
  PausedUpdate waitForPause();
}
