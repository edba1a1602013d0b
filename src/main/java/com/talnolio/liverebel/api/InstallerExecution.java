/*
 * One run of the agent installer on a server.
 */
package com.talnolio.liverebel.api;

public interface InstallerExecution {

  /**
   * @return the execution's id
   */
  Long getId();
}
