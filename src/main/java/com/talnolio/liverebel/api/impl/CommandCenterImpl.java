/*
 * Implements the command-center client. Each API call becomes a REST request over one shared
 * RestConnection, and the JSON or plain-text reply is parsed into result objects. The constructor
 * normalizes the base URL, builds the connection and parser, and probes the server, so a
 * constructed instance has already reached a command center. Request parameters go through
 * ParamsMap, which leaves out null or blank values. Longer operations (configurable updates,
 * paused updates, uploads, command-center and agent updates) are handed to separate objects that
 * get the same connection and parser. The many deploy and undeploy overloads all end in one full
 * deploy and one full undeploy method.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.AgentUpdate;
import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.CommandCenterUpdate;
import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.ConnectException;
import com.talnolio.liverebel.api.DuplicationException;
import com.talnolio.liverebel.api.InstallerExecution;
import com.talnolio.liverebel.api.ParseException;
import com.talnolio.liverebel.api.ServerInfo;
import com.talnolio.liverebel.api.Upload;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.impl.diff.DiffResultImpl;
import com.talnolio.liverebel.api.impl.update.UpdateContextImpl;
import com.talnolio.liverebel.api.impl.update.UpdateImpl;
import com.talnolio.liverebel.api.impl.update.UpdateInfoImpl;
import com.talnolio.liverebel.api.shaded.json.simple.JSONArray;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;
import com.talnolio.liverebel.api.shaded.json.simple.parser.JSONParser;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;
import com.talnolio.liverebel.api.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandCenterImpl implements CommandCenter {
  /**
   * Shared by this class and every helper object it creates, so all requests go to the same base
   * URL with the same credentials.
   */
  private final RestConnection con;

  private final JsonParser parser;
  /**
   * Kept after construction so getRunningPausedUpdateIds and uploadVersion follow the same logging
   * choice the connection and parser were built with.
   */
  private final boolean verbose;

  /**
   * Constructs a new communication center connection.
   * 
   * @param serverUrl The url of the LiveRebel Command Center, something like
   *          <code>"http://lr.example:10001/liverebel"</code>, The address must be an existing. Mandatory argument.
   * @param username The command center username. Mandatory argument.
   * @param password The command center password. If empty string or null, no password will be used.
   * @param verbose Print lots and lots of log to System.err
   */
  public CommandCenterImpl(String serverUrl, String username, String password, boolean verbose) {
    // Check if required arguments have valid values
    if (serverUrl == null)
      throw new IllegalArgumentException("URL is required");
    if (username == null)
      throw new IllegalArgumentException("Username is required");

    // Normalize serverUrl (avoid double slashes)
    if (!serverUrl.endsWith("/")) {
      serverUrl += "/";
    }

    this.verbose = verbose;
    con = new RestConnection(serverUrl, username, password, verbose);
    parser = new JsonParser(verbose);

    // Runs last because it needs the connection. A failed probe throws ConnectException out of the
    // constructor, so no instance is created.
    testConnection(verbose);
  }

  /**
   * Probes "help/isup" first and falls back to "about" when that path is not found. The failure
   * becomes a ConnectException naming the server URL only when both paths are missing or the reply
   * cannot be parsed. Other exceptions from the connection pass through unchanged.
   */
  private void testConnection(boolean verbose) {
    try {
      try {
        con.get("help/isup");
      }
      catch (NotFound e) {
        // A NotFound here escapes the inner try and reaches the outer handler, which reports the
        // server as not a command center.
        con.get("about");
      }
      // TODO: test if "about" page returns XML or something that is not JSON?
    }
    catch (NotFound e) {
      if (verbose)
        e.printStackTrace();

      throw new ConnectException(con.serverUrl, "Not a LiveRebel Command Center: " +
          e.getMessage());
    }
    catch (ParseException e) {
      if (verbose)
        e.printStackTrace();

      throw new ConnectException(con.serverUrl, "Not a LiveRebel Command Center: " +
          e.getMessage());
    }
  }

  /**
   * @see CommandCenter#isAlive()
   */
  public boolean isAlive() {
    // Uses the servers listing as a liveness probe. Any API Error or ConnectException gives false,
    // but other runtime exceptions still propagate to the caller.
    try {
      con.get("servers");
      return true;
    }
    catch (com.talnolio.liverebel.api.Error e) {
      return false;
    }
    catch (ConnectException e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#getServers()
   */
  public Map<String, ServerInfo> getServers() {
    // LinkedHashMap keeps servers in reply order. If an id repeats, the later entry replaces the
    // earlier value but keeps the first position.
    Map<String, ServerInfo> result = new LinkedHashMap<String, ServerInfo>();

    // Sending request and getting response
    String response = con.get("servers");

    // Parsing JSON response
    List<JSONObject> array = parser.parseJSONArray(response);

    for (JSONObject obj : array) {
      ServerInfoImpl info = new ServerInfoImpl(obj);
      result.put(info.getId(), info);
    }

    return result;
  }

  /**
   * @see CommandCenter#getServer(String)
   */
  public ServerInfo getServer(String serverId) {
    ServerInfo result;
    // The id is trimmed before it goes into the path. A NotFound reply maps to null instead of an
    // exception, so callers must check for null.
    try {
      // Sending request and getting response
      String response = con.get("servers/" + StringUtils.trimToNull(serverId) + "/info");

      // Parsing JSON response
      result = new ServerInfoImpl(parser.parseJSONObject(response));
    }
    catch (NotFound e) {
      result = null;
    }

    return result;
  }

  /**
   * 
   * @see CommandCenter#restartServer(String)
   * 
   */
  public boolean restartServer(String serverId) {
    // Only NotFound becomes false; any other failure propagates.
    try {
      con.get("servers/" + StringUtils.trimToNull(serverId) + "/restart");
      return true;
    }
    catch (NotFound e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#setHotpatchingEnabled(String, boolean)
   */
  public boolean setHotpatchingEnabled(String serverId, boolean isHotpatchingEnabled) {
    try {
      // Unlike the other server calls, this id is neither trimmed nor encoded; %b renders the flag
      // as "true" or "false" in the query string.
      con.get(String.format("servers/saveOptions?serverId=%s&hotpatch=%b", serverId, isHotpatchingEnabled));
      return true;
    }
    catch (NotFound e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#removeServer(String)
   */
  public void removeServer(String serverId) {
    // Returns nothing; any failure reaches the caller only as an exception from the connection.
    String uri = "servers/" + StringUtils.trimToNull(serverId);
    con.delete(uri);
  }

  /**
   * @see CommandCenter#getApplications()
   */
  public Map<String, ApplicationInfo> getApplications() {
    // Built the same way as getServers, keyed by application id in reply order.
    Map<String, ApplicationInfo> result = new LinkedHashMap<String, ApplicationInfo>();

    // Sending request and getting response
    String response = con.get("apps");

    // Parsing JSON response
    List<JSONObject> array = parser.parseJSONArray(response);

    for (JSONObject obj : array) {
      ApplicationInfoImpl info = new ApplicationInfoImpl(obj);
      result.put(info.getId(), info);
    }

    return result;
  }

  /**
   * @see CommandCenter#getApplication(String)
   */
  public ApplicationInfo getApplication(String applicationId) {
    ApplicationInfo result;
    // The id is trimmed and then encoded as a path segment. The versions resource is requested so
    // the returned info carries the version list that compare checks against. An unknown
    // application gives null.
    try {
      // Sending request and getting response
      String response =
          con.get("apps/" + URLEncodingUtil.encodeForRequestPath(StringUtils.trimToNull(applicationId)) + "/versions");

      // Parsing JSON response
      result = new ApplicationInfoImpl(parser.parseJSONObject(response));
    }
    catch (NotFound e) {
      result = null;
    }

    return result;
  }

  /**
   * @see CommandCenter#upload(File)
   */
  public UploadInfo upload(File file) {
    // isFile rejects both missing paths and directories before any request is sent.
    if (!file.isFile()) {
      throw new IllegalArgumentException("File not found: " + file);
    }

    // Sending request and getting response
    Map<String, Object> params = new ParamsMap().put("file", file);
    String response;
    try {
      response = con.post("apps/upload", params);
    }
    catch (Conflict e) {
      // A conflict whose message mentions an existing entry is rethrown as DuplicationException;
      // any other conflict is rethrown unchanged.
      if(e.getMessage().contains("already exists"))
        throw new DuplicationException(e.getMessage());
      else
        throw e;
    }

    // Parsing JSON response
    return new UploadInfoImpl(parser.parseJSONObject(response));
  }

  /**
   * @see CommandCenter#compare(String, String, String, boolean)
   */
  public DiffResult compare(String _applicationId, String _fromVersionId, String _toVersionId, boolean full) {
    // All three ids are trimmed first, so a blank value counts as missing.
    String applicationId = StringUtils.trimToNull(_applicationId);
    String fromVersionId = StringUtils.trimToNull(_fromVersionId);
    String toVersionId = StringUtils.trimToNull(_toVersionId);

    // Checking if required arguments have values
    if (toVersionId != null && toVersionId.equals(fromVersionId))
      throw new IllegalArgumentException("'from' and 'to' versions must be different");

    // The equality check above runs before these null checks. Two blank versions are therefore
    // reported as unspecified rather than equal, while "1.0" and " 1.0 " trim to the same value
    // and are rejected as not different.
    if (fromVersionId == null)
      throw new IllegalArgumentException("update 'from' version unspecified!");
    if (toVersionId == null)
      throw new IllegalArgumentException("update 'to' version unspecified!");

    // Fetches the application before the diff request, so an unknown application or version fails
    // locally with IllegalArgumentException. This costs one extra round trip per compare.
    ApplicationInfo info = getApplication(applicationId);
    if (info == null) {
      throw new IllegalArgumentException("Application '" + applicationId + "' not found.");
    }
    if (!info.getVersions().contains(fromVersionId)) {
      throw new IllegalArgumentException("Version '" + fromVersionId + "' not found.");
    }
    if (!info.getVersions().contains(toVersionId)) {
      throw new IllegalArgumentException("Version '" + toVersionId + "' not found.");
    }

    // Each segment is trimmed and then encoded on its own before being formatted into the diff
    // path.
    String uri =
        String.format("apps/%s/diff/%s/%s", URLEncodingUtil.encodeForRequestPath(applicationId),
            URLEncodingUtil.encodeForRequestPath(fromVersionId), URLEncodingUtil.encodeForRequestPath(toVersionId));
    // Sending request and getting response
    Map<String, Object> params = new ParamsMap().put("full", Boolean.valueOf(full));
    // The full flag travels as a request parameter, not as part of the path.
    String response = con.get(uri, params);

    // Parsing JSON response
    return new DiffResultImpl(parser.parseJSONObject(response));
  }

  /**
   * @see CommandCenter#update(String, String)
   */
  public ConfigurableUpdate update(String applicationId, String versionId) {
    // Hands the shared connection and parser to UpdateImpl along with the ids exactly as given,
    // without trimming.
    return new UpdateImpl(con, parser, applicationId, versionId);
  }

  /**
   * @see CommandCenter#getPausedUpdate(Long)
   */
  public PausedUpdate getPausedUpdate(Long id) {
    // Looks up the status first. An unknown id gives null, a known update that is not paused
    // throws Conflict, and only a paused one yields a context that can resume or cancel it.
    String uri = String.format("activation/status?id=%d", id);
    // Sending request and getting response
    String response;
    try {
      response = con.get(uri);
    }
    catch (NotFound e) {
      return null;
    }

    // Parsing JSON response
    UpdateInfoImpl result = new UpdateInfoImpl(parser.parseJSONObject(response));
    if (result.isPaused()) {
      return new UpdateContextImpl(con, parser, id);
    }
    else
      throw new Conflict("Update is not paused.");
  }

  /**
   * @see CommandCenter#registerAsFailover(String, int, String)
   */
  public boolean registerAsFailover(String primaryHost, int primaryPort, String tokenValue) {
    // ParamsMap leaves out a null or blank host or token, so those keys are omitted rather than
    // sent empty; the port is always sent.
    Map<String, Object> params =
        new ParamsMap().put("host", primaryHost).put("port", Integer.valueOf(primaryPort))
            .put("authToken", tokenValue);
    try {
      con.post("Fallback/saveNewConf", params);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#syncWithFailover()
   */
  public void syncWithFailover() {
    con.get("Fallback/syncNow");
  }

  /**
   * @see CommandCenter#checkPrimaryAlive()
   */
  public boolean checkPrimaryAlive() {
    // The reply is treated as text: any response containing "true" anywhere counts as alive.
    String response = con.get("Fallback/checkPrimary");
    return response.contains("true");
  }

  /**
   * @see CommandCenter#getVerbose()
   */
  public boolean getVerbose() {
    return verbose;
  }

  /**
   * @see CommandCenter#deploy(String, String, String, Collection)
   */
  @Override
  public Long deploy(String appId, String versionId, String path, Collection<String> serverIds) {
    // Each shorter overload fills its missing arguments with null or false and ends in the
    // ten-argument deploy below.
    return deploy(appId, versionId, path, serverIds, null);
  }

  /**
   * @see CommandCenter#deployToFileServers(String, String, String)
   */
  @Override
  public Long deployToFileServers(String appId, String versionId, String path) {
    // Sends no server or group targets, and the caller's path goes out as filePath while path
    // stays null.
    return deploy(appId, versionId, null, path, null, null, null, false, null, null);
  }

  /**
   * @see CommandCenter#deploy(String, String, String, Collection, Collection)
   */
  @Override
  public Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames) {
    return deploy(appId, versionId, path, serverIds, groupNames, null);
  }

  /**
   * @see CommandCenter#deploy(String, String, String, Collection, Collection, String)
   */
  @Override
  public Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName) {
    return deploy(appId, versionId, path, serverIds, groupNames, virtualHostName, false, null);
  }

  /**
   * @see CommandCenter#deploy(String, String, String, Collection, Collection, String, boolean, File)
   */
  public Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName, boolean disableScripts, File xmlFile) {
    // Inserts null for filePath to reach the full overload.
    return deploy(appId, versionId, path, null, serverIds, groupNames, virtualHostName, disableScripts, xmlFile, null);
  }

  /**
   * @see CommandCenter#deploy(String, String, String, Collection, Collection, String, boolean, File, File)
   */
  public Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName, boolean disableScripts, File xmlFile, File archive) {
    return deploy(appId, versionId, path, null, serverIds, groupNames, virtualHostName, disableScripts, xmlFile, archive);
  }

  /**
   * @see CommandCenter#deploy(String, String, String, String, Collection, Collection, String, boolean, File, File)
   */
  public Long deploy(String appId, String versionId, String path, String filePath, Collection<String> serverIds,
      Collection<String> groupNames, String virtualHostName, boolean disableScripts, File xmlFile,
      File archive) {
    // appId and verId are added by the ParamsMap constructor. Null or blank strings and null
    // collections are left out of the request, but an empty collection is still sent.
    Map<String, Object> params = new ParamsMap(appId, versionId)
        .put("serverIds", serverIds)
        .put("groupNames", groupNames)
        .put("virtualHostName", virtualHostName)
        .put("path", path);

    // The call goes through the Map type but still reaches ParamsMap.put, so the value is trimmed
    // and dropped if blank.
    if (filePath != null) {
      params.put("filePath", filePath);
    }

    // Disabling scripts takes priority: when it is set, xmlFile and archive are ignored. The
    // archive is sent only together with a descriptor file.
    if (disableScripts) {
      params.put("disableScripts", true);
    }
    else if (xmlFile != null) {
      params.put("scriptsDescriptionFile", xmlFile);
      if (archive != null) {
        params.put("scriptEntriesArchive", archive);
      }
    }

    String response = con.post("Deploy/deploy", params);

    JSONObject jsonObject = parser.parseJSONObject(response);

    // Reads "id" as a Long, which is how the bundled json-simple parser represents whole numbers;
    // a reply without an id yields null.
    return (Long) jsonObject.get("id");
  }

  /**
   * @see CommandCenter#undeploy(String, Collection)
   */
  public Long undeploy(String appId, Collection<String> serverIds) {
    // The undeploy overloads chain like deploy and end in the six-argument version below.
    return undeploy(appId, serverIds, null);
  }

  /**
   * @see CommandCenter#undeploy(String, Collection, Collection)
   */
  public Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames) {
    return undeploy(appId, serverIds, groupNames, false, null);
  }

  /**
   * @see CommandCenter#undeploy(String, Collection, Collection, boolean, File)
   */
  public Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames, boolean disableScripts, File xmlFile) {
    return undeploy(appId, serverIds, groupNames, disableScripts, xmlFile, null);
  }

  /**
   * @see CommandCenter#undeploy(String, Collection, Collection, boolean, File, File)
   */
  public Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames,
      boolean disableScripts, File xmlFile, File archive) {
    // Same parameter rules as deploy, but only the application id is sent, not a version.
    Map<String, Object> params =
        new ParamsMap(appId).put("serverIds", serverIds).put("groupNames", groupNames);

    if (disableScripts) {
      params.put("disableScripts", true);
    }
    else if (xmlFile != null) {
      params.put("scriptsDescriptionFile", xmlFile);
      if (archive != null) {
        params.put("scriptEntriesArchive", archive);
      }
    }

    String response = con.post("Undeploy/undeploy", params);

    JSONObject jsonObject = parser.parseJSONObject(response);

    // Same id extraction as deploy: a Long from the reply, or null when it is absent.
    return (Long) jsonObject.get("id");
  }

  /**
   * @see CommandCenter#remove(String)
   */
  public void remove(String appId) {
    // Only appId is sent; a null or blank id leaves the parameter map empty.
    Map<String, Object> params = new ParamsMap(appId);
    con.post("Applications/delete", params);
  }

  /**
   * @see CommandCenter#removeVersion(String, String)
   */
  public void removeVersion(String appId, String versionId) {
    // Deletion uses a GET on a path ending in "/delete"; both ids are trimmed and path-encoded.
    con.get("apps/" + URLEncodingUtil.encodeForRequestPath(StringUtils.trimToNull(appId)) + "/"
        + URLEncodingUtil.encodeForRequestPath(StringUtils.trimToNull(versionId))
        + "/delete");
  }

  /**
   * @see CommandCenter#getLastFailoverSyncTime()
   */
  public Date getLastFailoverSyncTime() {
    // The reply is a plain millisecond count, for example "12345", which becomes a Date 12345 ms
    // after the epoch. A null or empty reply gives null, and non-numeric text throws
    // NumberFormatException.
    String result = con.post("Fallback/lastSyncTime", new ParamsMap());
    if (result == null || "".equals(result)) {
      return null;
    }
    else
      return new Date(Long.parseLong(result));
  }

  /**
   * @see CommandCenter#resumeUpdate(Long)
   */
  public boolean resumeUpdate(Long activationId) {
    // Builds a context from the id alone, without the paused check that getPausedUpdate does. Only
    // NotFound becomes false.
    try {
      new UpdateContextImpl(con, parser, activationId).resume();
      return true;
    }
    catch (NotFound e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#cancelUpdate(Long)
   */
  public boolean cancelUpdate(Long activationId) {
    // Same pattern as resumeUpdate: only NotFound gives false.
    try {
      new UpdateContextImpl(con, parser, activationId).cancel();
      return true;
    }
    catch (NotFound e) {
      return false;
    }
  }

  /**
   * @see CommandCenter#getRunningPausedUpdateIds()
   */
  public List<Long> getRunningPausedUpdateIds() {
    // Parses with a fresh JSONParser instead of the shared wrapper, whose parseJSONArray yields
    // objects, while this reply is read as an array of ids. Syntax errors become the API
    // ParseException carrying the raw reply.
    String json = con.get("Activation/listPausedActivations");

    List<Long> ids = new ArrayList<Long>();

    Object parsed;
    try {
      parsed = new JSONParser().parse(json);
    }
    catch (com.talnolio.liverebel.api.shaded.json.simple.parser.ParseException e) {
      if (verbose)
        e.printStackTrace();

      throw new ParseException(json, e.toString());
    }

    // Elements are added without per-element checks. json-simple yields Long for whole numbers, so
    // the list holds Longs when the reply contains only integers.
    ids.addAll((JSONArray) parsed);
    return ids;
  }

  /**
   * @see CommandCenter#upload(String, String, File)
   */
  public UploadInfo upload(String appId, String fromVersion, File file) throws DuplicationException
  {
    if (!file.isFile()) {
      throw new IllegalArgumentException("File not found: " + file);
    }

    // Uploads a diff file against fromVersion for the given application; the version key is "from"
    // here, not verId.
    Map<String, Object> params = new ParamsMap(appId).put("from", fromVersion).put("diff", file);

    try {
      String response = con.post("apps/upload-diff", params);
      return new UploadInfoImpl(parser.parseJSONObject(response));
    }
    catch (Conflict e) {
      if(e.getMessage().contains("already exists"))
        throw new DuplicationException(e.getMessage());
      else throw e;
    }
  }

  /**
   * @see CommandCenter#startEditMode(String, String)
   */
  public ApplicationInfo startEditMode(String serverId, String appId) {
    // Returns the application info parsed from the reply to the edit-mode switch for one server.
    Map<String, Object> params = new ParamsMap(appId).put("serverId", serverId);
    String response = con.post("Applications/enableEditVersionMode", params);
    return new ApplicationInfoImpl(parser.parseJSONObject(response));
  }

  /**
   * @see CommandCenter#finishEditMode(String, String, String)
   */
  public ApplicationInfo finishEditMode(String serverId, String appId, String verId) {
    // Both ids come from the constructor and the server id is added on top; blank values are
    // omitted.
    Map<String, Object> params = new ParamsMap(appId, verId).put("serverId", serverId);
    String response = con.post("Applications/finishEditVersionUpdate", params);
    return new ApplicationInfoImpl(parser.parseJSONObject(response));
  }

  /**
   * @see CommandCenter#enableNinjaMode(String, String)
   */
  public ApplicationInfo enableNinjaMode(String serverId, String appId) {
    // Sends the same request as startEditMode; finishNinjaUpdate likewise delegates to
    // finishEditMode.
    return startEditMode(serverId, appId);
  }

  /**
   * @see CommandCenter#finishNinjaUpdate(String, String, String)
   */
  public ApplicationInfo finishNinjaUpdate(String serverId, String appId, String verId) {
    return finishEditMode(serverId, appId, verId);
  }

  /**
   * @see CommandCenter#countSeats()
   */
  public int countSeats() {
    Map<String, Object> params = new ParamsMap();
    String response = con.post("Licensing/countSeats", params);
    try {
      // The reply must be a bare integer such as "5". Anything else, including null or surrounding
      // whitespace, becomes a Conflict that quotes the reply.
      return Integer.parseInt(response);
    }
    catch (NumberFormatException e) {
      throw new Conflict("Counting licenses, unexpected response = " + response);
    }
  }

  /**
   * @see CommandCenter#uploadLicense(File)
   */
  public boolean uploadLicense(File file) {
    Map<String, Object> params = new ParamsMap();
    params.put("license", file);
    String response = con.post("Licensing/upload", params);
    // Success is judged by the reply text containing "true", not by parsing it.
    return response.contains("true");
  }

  /**
   * @see CommandCenter#deleteAllLicenses()
   */
  public int deleteAllLicenses() {
    Map<String, Object> params = new ParamsMap();
    String response = con.post("Licensing/deleteAll", params);
    try {
      // Returns the number parsed from the reply, with the same strict format as countSeats.
      return Integer.parseInt(response);
    }
    catch (NumberFormatException e) {
      throw new Conflict("Deleting licenses, unexpected response = " + response);
    }
  }

  /**
   * @see CommandCenter#createGroup(String, String, Collection)
   */
  public boolean createGroup(String name, String description, Collection<String> serverIds) {
    Map<String, Object> params = new ParamsMap().put("name", name).put("description", description).put("serverIds",
        serverIds);
    // This method and the group calls below report success by looking for "true" anywhere in the
    // reply.
    String response = con.post("ServerGroups/createGroup", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#addServersToGroup(String, Collection)
   */
  public boolean addServersToGroup(String name, Collection<String> serverIds) {
    Map<String, Object> params = new ParamsMap().put("name", name).put("serverIds", serverIds);
    String response = con.post("ServerGroups/add", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#removeServersFromGroup(String, Collection)
   */
  public boolean removeServersFromGroup(String name, Collection<String> serverIds) {
    // The explicit trim here gives the same result as ParamsMap.put, which trims strings anyway.
    Map<String, Object> params = new ParamsMap().put("name", StringUtils.trimToNull(name)).put("serverIds", serverIds);
    String response = con.post("ServerGroups/remove", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#getGroups(String)
   */
  public List<ServerGroup> getGroups(String filter) {
    // A null or blank filter is dropped from the request, leaving no name parameter at all.
    Map<String, Object> params = new ParamsMap().put("name", StringUtils.trimToNull(filter));
    String response = con.post("ServerGroups/index", params);

    List<JSONObject> array = parser.parseJSONArray(response);
    List<ServerGroup> result = new ArrayList<ServerGroup>();
    for (JSONObject obj : array) {
      result.add(new ServerGroup(obj));
    }
    return result;
  }

  /**
   * @see CommandCenter#expandGroup(String)
   */
  public List<ServerInfo> expandGroup(String name) {
    Map<String, Object> params = new ParamsMap();
    // A null name is rejected before any request is made. A blank name passes this check but is
    // then dropped by put, so the request carries no name.
    if (name == null) {
      throw new IllegalArgumentException(name);
    }
    params.put("name", name);
    String response = con.post("ServerGroups/expand", params);

    List<JSONObject> array = parser.parseJSONArray(response);
    List<ServerInfo> result = new ArrayList<ServerInfo>();
    for (JSONObject obj : array) {
      result.add(new ServerInfoImpl(obj));
    }
    return result;
  }

  /**
   * @see CommandCenter#deleteGroup(String)
   */
  public boolean deleteGroup(String name) {
    Map<String, Object> params = new ParamsMap().put("name", name);
    String response = con.post("ServerGroups/delete", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#addGroupChild(String, String)
   */
  public boolean addGroupChild(String name, String childGroupName) {
    // Uses the same add endpoint as addServersToGroup and differs only by sending groupNames
    // instead of serverIds; removeGroupChild mirrors this with the remove endpoint.
    Map<String, Object> params = new ParamsMap().put("name", name).put("groupNames", childGroupName);
    String response = con.post("ServerGroups/add", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#removeGroupChild(String, String)
   */
  public boolean removeGroupChild(String name, String childGroupName) {
    Map<String, Object> params = new ParamsMap().put("name", name).put("groupNames", childGroupName);
    String response = con.post("ServerGroups/remove", params);
    return response.contains("true");
  }

  /**
   * @see CommandCenter#getCommandCenterUpdate()
   */
  public CommandCenterUpdate getCommandCenterUpdate() {
    // A new object is made on each call, sharing this instance's connection and parser.
    return new CommandCenterUpdateImpl(con, parser);
  }

  /**
   * @see CommandCenter#updateAgent()
   */
  public AgentUpdate updateAgent() {
    return new AgentUpdateImpl(con, parser);
  }

  /**
   * @see CommandCenter#uploadTrace(File, String, String)
   */
  public boolean uploadTrace(File file, String applicationId, String metadataId) {
    if (!file.isFile()) {
      throw new IllegalArgumentException("File not found: " + file);
    }
    Map<String, Object> params = new ParamsMap(applicationId).put("versionId", metadataId).put("file", file);
    String response = con.post("apps/uploadMetadata", params);
    // Boolean.valueOf is true only for a case-insensitive "true", so a reply with whitespace or
    // any other text gives false.
    return Boolean.valueOf(response);
  }

  /**
   * @see CommandCenter#getTrace(String, String)
   */
  public String getTrace(String applicationId, String metadataId) {
    Map<String, Object> params = new ParamsMap(applicationId).put("versionId", metadataId);
    // Returns the raw reply body without parsing it.
    return con.get("apps/getMetadata", params);
  }

  /**
   * @see CommandCenter#uploadMetadata(File, String, String)
   */
  @Deprecated
  public boolean uploadMetadata(File file, String applicationId, String metadataId) {
    return uploadTrace(file, applicationId, metadataId);
  }

  /**
   * @see CommandCenter#getMetadata(String, String)
   */
  @Deprecated
  public String getMetadata(String applicationId, String metadataId) {
    return getTrace(applicationId, metadataId);
  }

  /**
   * @see CommandCenter#getVersion()
   */
  @Override
  public String getVersion() {
    try {
      return con.get("about/getVersion");
    }
    catch (NotFound e) {
      // A missing version endpoint is answered with the fixed string "2.0" instead of an error.
      return "2.0";
    }
  }
  
  /**
   * @see CommandCenter#uploadVersion(File)
   */
  @Override
  public Upload uploadVersion(File file) {
    // Checks exists rather than isFile, so a directory passes here, unlike the other uploads.
    // UploadImpl receives this instance as well as the shared connection and parser.
    if (!file.exists()) {
      throw new IllegalArgumentException("File not found: " + file);
    }
    return new UploadImpl(this, con, parser, verbose, file);
  }

  /**
   * A utility class for creating {@link HashMap}s easily.
   */
  private class ParamsMap extends HashMap<String, Object> {
    private static final long serialVersionUID = -1987603646684338460L;

    private ParamsMap() {
    }

    /**
     * Requests that name an application send its id under "appId", and with a version they also
     * send "verId". Both go through the overriding put, so a null or blank id is omitted.
     */
    private ParamsMap(String appId) {
      put("appId", appId);
    }

    private ParamsMap(String appId, String verId) {
      this(appId);
      put("verId", verId);
    }

    /**
     * Method which puts value if not null.
     * Uses {@link StringUtils#trimToNull(String)} for strings.
     */
    @Override
    public ParamsMap put(String key, Object value) {
      // Null values and strings that trim to null are skipped entirely, so optional arguments can
      // be chained without checks; put("name", " a ") stores "a", while put("name", " ") stores
      // nothing. Returning this allows chaining.
      if (value != null) {
        if (value instanceof String) {
          String s = StringUtils.trimToNull((String) value);
          if (s != null)
            super.put(key, s);
        }
        else
          super.put(key, value);
      }
      return this;
    }
  }
  
  @Override
  public Collection<String> getLogLines(Long id) {
    // Reads the "log" array from the task's JSON reply and casts each element to String, keeping
    // reply order.
    String response = con.get("tasks/" + id + "/log");
    JSONObject jsonObj = parser.parseJSONObject(response);
    JSONArray jsonArray = (JSONArray) jsonObj.get("log");
    
    Collection<String> logLines = new ArrayList<String>();
    
    for(Object s: jsonArray) {
      logLines.add((String) s);
    }
    
    return logLines;
  }

  @Override
  public Collection<InstallerExecution> getInstallerExecutions() {
    Collection<InstallerExecution> result = new ArrayList<InstallerExecution>();
    
    String response = con.get("installers/json");
    // Executions sit under "executions" in the reply object; each one is wrapped in
    // InstallerExecutionImpl in reply order.
    JSONArray array = (JSONArray) parser.parseJSONObject(response).get("executions");
    
    Iterator<JSONObject> iter = array.iterator();
    
    while (iter.hasNext()) {
      JSONObject obj = iter.next();
      result.add(new InstallerExecutionImpl(obj));
    }
    
    return result;
  }
}
