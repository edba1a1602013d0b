/*
 * Describes an application's state on one server: the server and active version ids, virtual host
 * names, edit and dirty flags, local path and URLs. It can be read from two JSON shapes. The full
 * form goes through the public constructor. A short form with only "server" and "version" keys
 * goes through parseActiveVersionPerServer, which leaves the flags false, the path null and the
 * URL set empty. Both paths read virtual hosts through parseVirtualHosts.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.LocalInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONArray;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.Set;
import java.util.TreeSet;

public class LocalInfoImpl implements LocalInfo {
  private final String serverId;
  private final String activeVersionId;
  /**
   * Null when the response had no "virtualHostNames", whereas urls is empty in that case.
   */
  private final Set<String> virtualHostNames;
  private final boolean editMode;
  private final boolean dirty;
  private final String localPath;
  /**
   * TreeSet keeps the URLs sorted and drops duplicates; only the public constructor ever fills it.
   */
  private final Set<String> urls = new TreeSet<String>();

  /**
   * The short form uses different keys from the full form ("server" and "version" instead of
   * "serverId" and "activeVersionId"). For example, {"server":"s1","version":"v2"} gives serverId
   * s1, versionId v2, editMode false and no local path.
   */
  public static LocalInfo parseActiveVersionPerServer(JSONObject obj) {
    String serverId = (String)obj.get("server");
    String versionId = (String)obj.get("version");
    Set<String> virtualHosts = parseVirtualHosts(obj);
    return new LocalInfoImpl(serverId, versionId, virtualHosts);
  }
  
  public LocalInfoImpl(JSONObject obj) {
    this.serverId = (String)obj.get("serverId");
    this.activeVersionId = (String)obj.get("activeVersionId");
    this.virtualHostNames = parseVirtualHosts(obj);
    this.editMode = Boolean.TRUE.equals(obj.get("editMode"));
    this.dirty = Boolean.TRUE.equals(obj.get("dirty"));
    this.localPath = (String)obj.get("localPath");
    JSONArray array = (JSONArray)obj.get("urls");
    if (array != null) {
      // The JSON array is added as is, so its elements are assumed to be strings.
      this.urls.addAll(array);
    }
  }
  
  private LocalInfoImpl(String serverId, String versionId, Set<String> virtualHostNames) {
    this.serverId = serverId;
    this.activeVersionId = versionId;
    this.virtualHostNames = virtualHostNames;
    this.editMode = false;
    this.dirty = false;
    this.localPath = null;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#getServerId()
   */
  public String getServerId() {
    return this.serverId;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#getVersionId()
   */
  public String getVersionId() {
    return this.activeVersionId;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#getVirtualHostNames()
   */
  public Set<String> getVirtualHostNames() {
    return this.virtualHostNames;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#isEditMode()
   */
  public boolean isEditMode() {
    return this.editMode;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#isDirty()
   */
  public boolean isDirty() {
    return this.dirty;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#getLocalPath()
   */
  public String getLocalPath() {
    return this.localPath;
  }

  /**
   * @see com.talnolio.liverebel.api.LocalInfo#getUrls()
   */
  public Set<String> getUrls() {
    return this.urls;
  }

  private static Set<String> parseVirtualHosts(JSONObject obj) {
    JSONArray vhostNames = (JSONArray)obj.get("virtualHostNames");
    // Copies into a TreeSet, so names come back sorted with duplicates removed; for example,
    // ["b","a","b"] becomes [a, b].
    return vhostNames == null ? null : new TreeSet<String>(vhostNames);
  }

  @Override
  public String toString() {
    return "Local {" +
        "serverId:" + this.serverId + "," +
        "activeVersionId:" + this.activeVersionId + "," +
        "virtualHostNames:" + this.virtualHostNames + "," +
        "editMode:" + this.editMode + "," +
        "dirty:" + this.dirty + "," +
        "localPath:" + this.localPath + "," +
        "urls:" + this.urls +
        "}";
  }
}
