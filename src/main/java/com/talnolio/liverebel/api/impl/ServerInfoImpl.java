/*
 * Describes one server known to LiveRebel, read from a JSON object: its id, name and agent
 * version, its connection flags, whether it supports virtual hosts, its default virtual host and a
 * sorted set of virtual host names. The constructor sets every field once, and the getters only
 * return them.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ServerInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONArray;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.Set;
import java.util.TreeSet;

class ServerInfoImpl implements ServerInfo {

  private final String id;
  private final String agentVersion;
  private final boolean connected;
  private final boolean daemonConnected;
  private final boolean refreshed;
  private final String name;
  private final boolean virtualHostsSupported;
  private final String defaultVirtualHostName;
  /**
   * Sorted and deduplicated; when the response lists no names it is empty, never null.
   */
  final Set<String> virtualHostNames = new TreeSet<String>();

  public ServerInfoImpl(JSONObject obj) {
    this.id = (String)obj.get("id");
    this.name = (String)obj.get("name");
    this.agentVersion = (String)obj.get("agentVersion");
    // Missing, null or non-boolean values count as false.
    this.connected = Boolean.TRUE.equals(obj.get("connected"));
    this.daemonConnected = Boolean.TRUE.equals(obj.get("daemonConnected"));
    this.virtualHostsSupported = Boolean.TRUE.equals(obj.get("virtualHostsSupported"));
    this.defaultVirtualHostName = (String)obj.get("defaultVirtualHostName");
    // Unlike the other flags, this one defaults to true when the key is absent. For example, {}
    // gives true, while {"refreshed":false} or {"refreshed":null} gives false, because containsKey
    // is true and TRUE.equals fails.
    this.refreshed = !obj.containsKey("refreshed") || Boolean.TRUE.equals(obj.get("refreshed"));

    JSONArray list = (JSONArray)obj.get("virtualHostNames");
    if (list != null) {
      // Elements are added as is and are assumed to be strings.
      this.virtualHostNames.addAll(list);
    }
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#getId()
   */
  public String getId() {
     return this.id;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#getName()
   */
  public String getName() {
    return this.name;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#getAgentVersion()
   */
  public String getAgentVersion() {
    return this.agentVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#isConnected()
   */
  public boolean isConnected() {
    return this.connected;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#isDaemonConnected()
   */
  public boolean isDaemonConnected() {
    return this.daemonConnected;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#isRefreshed()
   */
  public boolean isRefreshed() {
    return this.refreshed;
  }

  @Override
  public String toString() {
    // Shows only the id, not the other fields.
    return "Server [" + this.id + "]";
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#getVirtualHostNames()
   */
  public Set<String> getVirtualHostNames() {
    // Returns the internal set, not a copy, so changes made by callers show up here.
    return this.virtualHostNames;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#getDefaultVirtualHostName()
   */
  public String getDefaultVirtualHostName() {
    return this.defaultVirtualHostName;
  }

  /**
   * @see com.talnolio.liverebel.api.ServerInfo#isVirtualHostsSupported()
   */
  public boolean isVirtualHostsSupported() {
    return this.virtualHostsSupported;
  }
}
