/*
 * An update that has been started.
 */
package com.talnolio.liverebel.api.update;

public interface RunningUpdate {

  /**
   * @return the update's id
   */
  Long getId();

  /**
   * Blocks until the update has finished or was canceled.
   */
  void waitFor();
}
