/*
 * Updates the agents that run on the servers.
 */
package com.talnolio.liverebel.api;

public interface AgentUpdate {

  /**
   * @return the agent's versions
   */
  UpdatableVersionInfo getInfo();

  /**
   * Downloads the newest agent version.
   */
  void download();

  /**
   * Installs the downloaded agent version on the servers.
   */
  void update();
}
