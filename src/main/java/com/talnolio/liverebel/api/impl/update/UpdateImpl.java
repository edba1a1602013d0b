/*
 * Collects update settings through chained setters and then sends a single request that switches
 * an application to a target version on the LiveRebel server. Target servers, groups, timeout,
 * mode and script options live in mutable fields, so they must be set before start,
 * startWithPause, execute or executeWithPause is called. The private execute(boolean) turns them
 * into request parameters, chooses POST or PUT, and wraps the response in an UpdateContextImpl.
 * enableAutoStrategy asks the server for the mode and overwrites whatever mode was set before.
 */
package com.talnolio.liverebel.api.impl.update;

import com.talnolio.liverebel.api.impl.JsonParser;
import com.talnolio.liverebel.api.impl.RestConnection;
import com.talnolio.liverebel.api.impl.URLEncodingUtil;
import com.talnolio.liverebel.api.shaded.apache.commons.io.FileUtils;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;
import com.talnolio.liverebel.api.update.PausingUpdate;
import com.talnolio.liverebel.api.update.RunningUpdate;
import com.talnolio.liverebel.api.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts an update from application's current version to another version or between 
 * two application's versions depending on the context.
 * 
 * Optional: specify the servers which to updates or optionally specify the groups 
 * and/or timeout for the update.
 */
public class UpdateImpl implements ConfigurableUpdate {

  private final RestConnection con;
  private final JsonParser parser;
  private final String applicationId;
  private final String versionId;

  private Collection<String> serverIds;
  private Collection<String> groupNames;
  private Integer timeoutSeconds;
  /**
   * Defaults to HOTPATCH; enableOffline, enableRolling and enableAutoStrategy each replace it, so
   * the last call wins.
   */
  private String updateMode = "HOTPATCH";
  private boolean executeScripts = true;
  private File scriptDescriptionFile;
  private File scriptEntriesArchive;

  /**
   * Constructor
   * @param con REST connection to the LiveRebel server
   * @param parser converter of Strings to JSON objects
   * @param applicationId LiveRebel internal ID of the application
   * @param versionId LiveRebel internal ID of the application's version
   */
  public UpdateImpl(RestConnection con, JsonParser parser, String applicationId, String versionId) {
    this.con = con;
    this.parser = parser;
    this.applicationId = StringUtils.trimToNull(applicationId);
    this.versionId = StringUtils.trimToNull(versionId);
  }

  public ConfigurableUpdate on(String serverId) {
    // A single ID is wrapped in a fixed-size list; a later on call replaces the selection rather
    // than extending it.
    this.serverIds = Arrays.asList(serverId);
    return this;
  }

  public ConfigurableUpdate on(Collection<String> serverIds) {
    this.serverIds = serverIds;
    return this;
  }

  public ConfigurableUpdate onGroup(String groupName) {
    this.groupNames = Arrays.asList(groupName);
    return this;
  }

  public ConfigurableUpdate onGroups(Collection<String> groupNames) {
    this.groupNames = groupNames;
    return this;
  }

  public ConfigurableUpdate withTimeout(int seconds) {
    this.timeoutSeconds = seconds;
    return this;
  }

  public ConfigurableUpdate enableOffline() {
    this.updateMode = "OFFLINE";
    return this;
  }

  public boolean isOffline() {
    // The comparison ignores case, so a mode string returned by the server in enableAutoStrategy,
    // such as "offline", also counts.
    return "OFFLINE".equalsIgnoreCase(updateMode);
  }

  public ConfigurableUpdate enableRolling() {
    this.updateMode = "ROLLING";
    return this;
  }

  public boolean isRolling() {
    return "ROLLING".equalsIgnoreCase(updateMode);
  }

  public ConfigurableUpdate disableScriptExecution() {
    this.executeScripts = false;
    return this;
  }

  @Override
  public ConfigurableUpdate setScriptExecutionDescription(File scriptDescription) {
    this.scriptDescriptionFile = scriptDescription;
    return this;
  }

  /**
   * Blocks in waitFor until the running update finishes, then returns the update's ID.
   */
  public Long execute() {
    RunningUpdate u = start();
    u.waitFor();
    return u.getId();
  }


  public PausedUpdate executeWithPause() {
    return startWithPause().waitForPause();
  }

  @Override
  public RunningUpdate start() {
    return execute(false);
  }

  @Override
  public PausingUpdate startWithPause() {
    return execute(true);
  }

  private UpdateContextImpl execute(boolean pause) {
    // Both IDs are encoded for the path, giving apps/<app>/switch/<version>.
    String url = "apps/"
            +  URLEncodingUtil.encodeForRequestPath(applicationId)
            + "/switch/" 
            +  URLEncodingUtil.encodeForRequestPath(versionId);

    // LinkedHashMap keeps parameters in insertion order. Null settings are left out entirely,
    // pause is added only when true, and mode is always sent.
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    if (serverIds != null) {
      params.put("serverIds", serverIds);
    }
    if (groupNames != null) {
      params.put("groupNames", groupNames);
    }
    if (timeoutSeconds != null) {
      params.put("timeoutSeconds", timeoutSeconds);
    }
    if (pause) {
      params.put("pause", pause);
    }
    if (isOffline()) {
      params.put("offline", true);
    }
    params.put("mode", updateMode);

    // The request switches to POST when script execution is disabled or a script description file
    // is set; otherwise PUT is used. The archive is sent only alongside a description file, and
    // disabling scripts takes precedence over both files.
    boolean post = false;
    String response = null;
    if (!this.executeScripts) {
      params.put("disableScripts", "true");
      post = true;
    } else if (scriptDescriptionFile != null) {
      params.put("scriptsDescriptionFile", scriptDescriptionFile);
      if (scriptEntriesArchive != null) {
        params.put("scriptEntriesArchive", scriptEntriesArchive);
      }
      post = true;
    }
    
    try {
      if (post) {
        response = con.post(url, params);
      } else {
        response = con.put(url, params);
      }
    } finally {
      // The archive file is deleted once the request returns or throws, whenever it is set, even
      // if it was not sent.
      if (scriptEntriesArchive != null) {
        FileUtils.deleteQuietly(scriptEntriesArchive);
      }
    }

    return new UpdateContextImpl(con, parser, response);
  }

  @Override
  public ConfigurableUpdate enableAutoStrategy(boolean ignoreWarnings) {
    // Sends appId, verId, serverIds (possibly null) and ignoreWarnings as a GET, and stores the
    // raw response text as the new update mode, which then decides isOffline, isRolling and the
    // mode parameter.
    String url = "activation/determineActivationStrategy";
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("appId", applicationId);
    params.put("verId", versionId);
    params.put("serverIds", serverIds);
    params.put("ignoreWarnings", ignoreWarnings);

    this.updateMode = con.get(url, params);
    return this;
  }

  @Override
  public String toString() {
    return String.format(
            "UpdateImpl [applicationId=%s, versionId=%s, serverIds=%s, timeoutSeconds=%s, updateMode=%s]",
            applicationId, versionId, serverIds, timeoutSeconds, updateMode);
  }

  @Override
  public ConfigurableUpdate setScriptEntriesArchive(File scriptEntriesArchive) {
    this.scriptEntriesArchive = scriptEntriesArchive;
    return this;
  }

}
