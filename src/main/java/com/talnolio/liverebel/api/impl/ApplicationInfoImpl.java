/*
 * An application read from the command center's JSON: its id, its version ids oldest first, and
 * its state per server. The state comes in the short form ("activeVersionPerServer") from the
 * application listings, or in the full form ("localInfos") from the edit-mode replies.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.LocalInfo;
import com.talnolio.liverebel.api.VersionInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONArray;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds one application from a JSON object: the id is copied, the version ids go into an
 * insertion-ordered set, and both state arrays fill one map keyed by server id. getLatestVersion
 * reads that set's order, and the getters hand out the internal collections.
 */
class ApplicationInfoImpl implements ApplicationInfo {
  private final String id;
  /**
   * LinkedHashSet keeps the order of the "versions" array, which getLatestVersion relies on; a
   * repeated id keeps its first position.
   */
  private final Set<String> versions = new LinkedHashSet<String>();
  private final Map<String, LocalInfo> activeVersionPerServer = new LinkedHashMap<String, LocalInfo>();

  public ApplicationInfoImpl(JSONObject obj) {
    this.id = (String) obj.get("id");
    JSONArray versionIds = (JSONArray) obj.get("versions");
    // An absent "versions" key leaves the set empty, so getLatestVersion returns null.
    if (versionIds != null) {
      for (Object versionId : versionIds) {
        versions.add((String) versionId);
      }
    }
    JSONArray shortForm = (JSONArray) obj.get("activeVersionPerServer");
    if (shortForm != null) {
      for (Object o : shortForm) {
        LocalInfo info = LocalInfoImpl.parseActiveVersionPerServer((JSONObject) o);
        activeVersionPerServer.put(info.getServerId(), info);
      }
    }
    // Full-form entries are read after short-form ones, so when both arrays name a server the
    // full-form entry replaces the value but keeps the key's first position.
    JSONArray fullForm = (JSONArray) obj.get("localInfos");
    if (fullForm != null) {
      for (Object o : fullForm) {
        LocalInfo info = new LocalInfoImpl((JSONObject) o);
        activeVersionPerServer.put(info.getServerId(), info);
      }
    }
  }

  /**
   * @see com.talnolio.liverebel.api.ApplicationInfo#getId()
   */
  public String getId() {
    return id;
  }

  /**
   * @see com.talnolio.liverebel.api.ApplicationInfo#getVersions()
   */
  public Set<String> getVersions() {
    return versions;
  }

  /**
   * @see com.talnolio.liverebel.api.ApplicationInfo#getLatestVersion()
   */
  public VersionInfo getLatestVersion() {
    // Walks the whole set and keeps the last id, for example versions [1.0, 1.1, 2.0] give 2.0.
    String latest = null;
    for (String version : versions) {
      latest = version;
    }
    if (latest == null)
      return null;
    // The anonymous class below can only capture a final local, hence the copy.
    final String latestId = latest;
    return new VersionInfo() {
      public String getId() {
        return latestId;
      }
    };
  }

  /**
   * @see com.talnolio.liverebel.api.ApplicationInfo#getActiveVersionPerServer()
   */
  public Map<String, LocalInfo> getActiveVersionPerServer() {
    // Returns the internal map itself, so a caller's changes show up here.
    return activeVersionPerServer;
  }

  @Override
  public String toString() {
    return "Application {id:" + id + ",versions:" + versions + ",activeVersionPerServer:" + activeVersionPerServer + "}";
  }
}
