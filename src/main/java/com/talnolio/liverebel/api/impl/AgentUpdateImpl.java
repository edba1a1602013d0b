/*
 * Drives the update of the agents on the servers: reads the agent's versions, downloads the newest
 * one and installs it.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.AgentUpdate;
import com.talnolio.liverebel.api.UpdatableVersionInfo;

public class AgentUpdateImpl extends BaseApiImpl implements AgentUpdate {

  public AgentUpdateImpl(RestConnection con, JsonParser parser) {
    super(con, parser);
  }

  /**
   * @see AgentUpdate#getInfo()
   */
  public UpdatableVersionInfo getInfo() {
    return new UpdatableVersionInfoImpl(parser.parseJSONObject(con.get("AgentUpdate")));
  }

  /**
   * @see AgentUpdate#download()
   */
  public void download() {
    con.put("AgentUpdate/download");
  }

  /**
   * @see AgentUpdate#update()
   */
  public void update() {
    con.put("AgentUpdate/update");
  }
}
