/*
 * Drives command-center self-updates through the REST connection and parser inherited from
 * BaseApiImpl, which the command-center client passes in. getInfo reads the current state and
 * upload adds a version file. Download, remove, execute and update each send a single version id
 * with a PUT to the matching endpoint.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.CommandCenterUpdate;
import com.talnolio.liverebel.api.LiveRebelInfo;
import com.talnolio.liverebel.api.LiveRebelVersionInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommandCenterUpdateImpl extends BaseApiImpl implements CommandCenterUpdate {

  public CommandCenterUpdateImpl(RestConnection con, JsonParser parser) {
    super(con, parser);
  }

  /**
   * @see CommandCenterUpdate#getInfo()
   */
  public LiveRebelInfo getInfo() {
    return new LiveRebelInfoImpl(parser.parseJSONObject(con.get("CenterUpdate")));
  }
  
  /**
   * @see CommandCenterUpdate#upload(File)
   */
  public LiveRebelVersionInfo upload(File file) {
    // Missing paths and directories are rejected before any request is sent.
    if (!file.isFile()) throw new IllegalArgumentException("File not found: " + file);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("file", file);
    String response = con.post("CenterUpdate/upload", params);
    return new LiveRebelVersionInfoImpl(parser.parseJSONObject(response));
  }
  
  /**
   * @see CommandCenterUpdate#download(String)
   */
  public LiveRebelVersionInfo download(String id) {
    // Only null is rejected. A plain HashMap is used rather than a trimming parameter map, so an
    // empty or padded id is sent as it is.
    if (id == null) throw new IllegalArgumentException("Version Id must be provided.");
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("id", id);
    String response = con.put("CenterUpdate/download", params);
    return new LiveRebelVersionInfoImpl(parser.parseJSONObject(response));
  }

  /**
   * @see CommandCenterUpdate#remove(String)
   */
  public void remove(String id) {
    if (id == null) throw new IllegalArgumentException("Version Id must be provided.");
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("id", id);
    // The reply is discarded; this method and the two below return nothing.
    con.put("CenterUpdate/remove", params);
  }

  /**
   * @see CommandCenterUpdate#execute(String)
   */
  public void execute(String id) {
    if (id == null) throw new IllegalArgumentException("Version Id must be provided.");
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("id", id);
    con.put("CenterUpdate/execute", params);
  }

  /**
   * @see CommandCenterUpdate#update(String)
   */
  public void update(String id) {
    if (id == null) throw new IllegalArgumentException("Version Id must be provided.");
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("id", id);
    con.put("CenterUpdate/update", params);
  }
}
