/*
 * The command center's API: servers, applications and their versions, updates, deployments,
 * failover, licences, server groups, self-updates and traces.
 */
package com.talnolio.liverebel.api;

import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.impl.ServerGroup;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface CommandCenter {

  /**
   * @return whether the command center answers
   */
  boolean isAlive();

  /**
   * @return the command center's version
   */
  String getVersion();

  /**
   * @return whether requests are logged verbosely
   */
  boolean getVerbose();

  /**
   * @return the servers, keyed by id
   */
  Map<String, ServerInfo> getServers();

  /**
   * @return the server, or null when it is unknown
   */
  ServerInfo getServer(String serverId);

  /**
   * @return false when the server is unknown
   */
  boolean restartServer(String serverId);

  /**
   * @return false when the server is unknown
   */
  boolean setHotpatchingEnabled(String serverId, boolean isHotpatchingEnabled);

  /**
   * Removes the server from the command center.
   */
  void removeServer(String serverId);

  /**
   * @return the applications, keyed by id
   */
  Map<String, ApplicationInfo> getApplications();

  /**
   * @return the application, or null when it is unknown
   */
  ApplicationInfo getApplication(String applicationId);

  /**
   * Uploads an application archive in full.
   */
  UploadInfo upload(File file);

  /**
   * Uploads a diff file against the version fromVersion of the application.
   */
  UploadInfo upload(String appId, String fromVersion, File file) throws DuplicationException;

  /**
   * @return an upload of the archive or directory, to configure and execute
   */
  Upload uploadVersion(File file);

  /**
   * Removes the application.
   */
  void remove(String appId);

  /**
   * Removes one version of the application.
   */
  void removeVersion(String appId, String versionId);

  /**
   * Compares two versions of the application.
   */
  DiffResult compare(String applicationId, String fromVersionId, String toVersionId, boolean full);

  /**
   * @return an update of the application to the version, to configure and start
   */
  ConfigurableUpdate update(String applicationId, String versionId);

  /**
   * @return the paused update, or null when it is unknown
   */
  PausedUpdate getPausedUpdate(Long id);

  /**
   * @return false when the update is unknown
   */
  boolean resumeUpdate(Long activationId);

  /**
   * @return false when the update is unknown
   */
  boolean cancelUpdate(Long activationId);

  /**
   * @return the ids of the updates that wait paused
   */
  List<Long> getRunningPausedUpdateIds();

  /**
   * Deploys the version to the servers.
   *
   * @return the id of the deploy task
   */
  Long deploy(String appId, String versionId, String path, Collection<String> serverIds);

  /**
   * @see #deploy(String, String, String, String, Collection, Collection, String, boolean, File, File)
   */
  Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames);

  /**
   * @see #deploy(String, String, String, String, Collection, Collection, String, boolean, File, File)
   */
  Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName);

  /**
   * @see #deploy(String, String, String, String, Collection, Collection, String, boolean, File, File)
   */
  Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName, boolean disableScripts, File xmlFile);

  /**
   * @see #deploy(String, String, String, String, Collection, Collection, String, boolean, File, File)
   */
  Long deploy(String appId, String versionId, String path, Collection<String> serverIds, Collection<String> groupNames,
      String virtualHostName, boolean disableScripts, File xmlFile, File archive);

  /**
   * Deploys the version to the servers and to the servers of the groups, with no scripts when
   * disableScripts is set, else with the scripts that xmlFile describes and archive holds.
   *
   * @return the id of the deploy task
   */
  Long deploy(String appId, String versionId, String path, String filePath, Collection<String> serverIds,
      Collection<String> groupNames, String virtualHostName, boolean disableScripts, File xmlFile, File archive);

  /**
   * Deploys the version to the file servers, at the path.
   *
   * @return the id of the deploy task
   */
  Long deployToFileServers(String appId, String versionId, String path);

  /**
   * Undeploys the application from the servers.
   *
   * @return the id of the undeploy task
   */
  Long undeploy(String appId, Collection<String> serverIds);

  /**
   * @see #undeploy(String, Collection, Collection, boolean, File, File)
   */
  Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames);

  /**
   * @see #undeploy(String, Collection, Collection, boolean, File, File)
   */
  Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames, boolean disableScripts, File xmlFile);

  /**
   * Undeploys the application from the servers and from the servers of the groups.
   *
   * @return the id of the undeploy task
   */
  Long undeploy(String appId, Collection<String> serverIds, Collection<String> groupNames,
      boolean disableScripts, File xmlFile, File archive);

  /**
   * @return the log lines of the task
   */
  Collection<String> getLogLines(Long id);

  /**
   * Puts the application on the server in edit mode.
   */
  ApplicationInfo startEditMode(String serverId, String appId);

  /**
   * Ends edit mode on the server, keeping the edits as the version verId.
   */
  ApplicationInfo finishEditMode(String serverId, String appId, String verId);

  /**
   * @see #startEditMode(String, String)
   */
  ApplicationInfo enableNinjaMode(String serverId, String appId);

  /**
   * @see #finishEditMode(String, String, String)
   */
  ApplicationInfo finishNinjaUpdate(String serverId, String appId, String verId);

  /**
   * Registers this command center as the failover of a primary one.
   *
   * @return false when the primary was not accepted
   */
  boolean registerAsFailover(String primaryHost, int primaryPort, String tokenValue);

  /**
   * Syncs with the failover now.
   */
  void syncWithFailover();

  /**
   * @return whether the primary command center is alive
   */
  boolean checkPrimaryAlive();

  /**
   * @return when the failover last synced, or null
   */
  Date getLastFailoverSyncTime();

  /**
   * @return the number of licensed seats
   */
  int countSeats();

  /**
   * @return whether the licence was accepted
   */
  boolean uploadLicense(File file);

  /**
   * @return the number of licences deleted
   */
  int deleteAllLicenses();

  /**
   * @return false when the group exists already
   */
  boolean createGroup(String name, String description, Collection<String> serverIds);

  /**
   * @return false when the group is unknown
   */
  boolean addServersToGroup(String name, Collection<String> serverIds);

  /**
   * @return false when the group is unknown
   */
  boolean removeServersFromGroup(String name, Collection<String> serverIds);

  /**
   * @return false when a group is unknown
   */
  boolean addGroupChild(String name, String childGroupName);

  /**
   * @return false when a group is unknown
   */
  boolean removeGroupChild(String name, String childGroupName);

  /**
   * @return false when the group is unknown
   */
  boolean deleteGroup(String name);

  /**
   * @return the groups whose name contains the filter
   */
  List<ServerGroup> getGroups(String filter);

  /**
   * @return the servers of the group and of its child groups
   */
  List<ServerInfo> expandGroup(String name);

  /**
   * @return the self-update of the command center
   */
  CommandCenterUpdate getCommandCenterUpdate();

  /**
   * @return the update of the agents
   */
  AgentUpdate updateAgent();

  /**
   * @return the runs of the agent installer
   */
  Collection<InstallerExecution> getInstallerExecutions();

  /**
   * Uploads a trace of the application.
   */
  boolean uploadTrace(File file, String applicationId, String metadataId);

  /**
   * @return the trace's text
   */
  String getTrace(String applicationId, String metadataId);

  /**
   * @see #uploadTrace(File, String, String)
   */
  @Deprecated
  boolean uploadMetadata(File file, String applicationId, String metadataId);

  /**
   * @see #getTrace(String, String)
   */
  @Deprecated
  String getMetadata(String applicationId, String metadataId);
}
