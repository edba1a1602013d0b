/*
 * Wraps one installer execution returned by the server as JSON, keeping only its numeric id.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.InstallerExecution;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

public class InstallerExecutionImpl implements InstallerExecution {

  private final Long id;

  public InstallerExecutionImpl(JSONObject obj) {
    // The id arrives as a JSON string and is parsed here, so a missing or non-numeric value throws
    // NumberFormatException.
    this.id = Long.parseLong((String)obj.get("id"));
  }
  
  /**
   * @see com.talnolio.liverebel.api.InstallerExecution#getId()
   */
  public Long getId() {
    return this.id;
  }

  @Override
  public String toString() {
    return "Installer execution [" + this.id + "]";
  }
}
