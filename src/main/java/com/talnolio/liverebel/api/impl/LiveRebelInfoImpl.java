/*
 * Holds the active and prepared version ids and the known versions of one application, built from
 * a server JSON object. Each entry of its "versions" array becomes a LiveRebelVersionInfoImpl,
 * keyed by that version's own id.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.LiveRebelInfo;
import com.talnolio.liverebel.api.LiveRebelVersionInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

class LiveRebelInfoImpl implements LiveRebelInfo {
  String activeVersion;
  String preparedVersion;
  /**
   * LinkedHashMap keeps the versions in the order the response listed them.
   */
  Map<String,LiveRebelVersionInfo> versions = new LinkedHashMap<String, LiveRebelVersionInfo>();

  @SuppressWarnings({"unchecked" })
  public LiveRebelInfoImpl(JSONObject obj) {
    this.activeVersion = (String)obj.get("activeVersion");
    this.preparedVersion = (String)obj.get("preparedVersion");
    Collection<JSONObject> elements = (Collection<JSONObject>)obj.get("versions");
    // An absent "versions" key leaves the map empty rather than null.
    if (elements != null) {
      for (JSONObject element : elements) {
        LiveRebelVersionInfoImpl version = new LiveRebelVersionInfoImpl(element);
        // A repeated id replaces the earlier entry's value but keeps that entry's original
        // position in the map.
        this.versions.put(version.getId(), version);
      }
    }
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelInfo#getActiveVersion()
   */
  public String getActiveVersion() {
    return this.activeVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelInfo#getPreparedVersion()
   */
  public String getPreparedVersion() {
    return this.preparedVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelInfo#getVersions()
   */
  public Map<String, LiveRebelVersionInfo> getVersions() {
    // Returns the internal map itself, so any change a caller makes shows up here.
    return this.versions;
  }

  @Override
  public String toString() {
    return "Info {" +
        "activeVersion:" + this.activeVersion + "," +
        "preparedVersion:" + this.preparedVersion + "," +
        "versions:" + this.versions +
        "}";
  }
}
