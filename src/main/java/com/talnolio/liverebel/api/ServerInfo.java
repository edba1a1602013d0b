/*
 * A server known to the command center, as the command center last saw it.
 */
package com.talnolio.liverebel.api;

import java.util.Set;

public interface ServerInfo {

  /**
   * @return the server's id
   */
  String getId();

  /**
   * @return the server's display name
   */
  String getName();

  /**
   * @return the version of the agent that runs on the server
   */
  String getAgentVersion();

  /**
   * @return whether the agent is connected to the command center
   */
  boolean isConnected();

  /**
   * @return whether the server's daemon is connected to the command center
   */
  boolean isDaemonConnected();

  /**
   * @return whether the server's state has been refreshed
   */
  boolean isRefreshed();

  /**
   * @return the names of the server's virtual hosts, sorted
   */
  Set<String> getVirtualHostNames();

  /**
   * @return the name of the server's default virtual host
   */
  String getDefaultVirtualHostName();

  /**
   * @return whether the server supports virtual hosts
   */
  boolean isVirtualHostsSupported();
}
