/*
 * An application known to the command center: its versions and where they run.
 */
package com.talnolio.liverebel.api;

import java.util.Map;
import java.util.Set;

public interface ApplicationInfo {

  /**
   * @return the application's id
   */
  String getId();

  /**
   * @return the ids of the application's versions, oldest first
   */
  Set<String> getVersions();

  /**
   * @return the newest version, or null when the application has none
   */
  VersionInfo getLatestVersion();

  /**
   * @return the application's state per server, keyed by server id
   */
  Map<String, LocalInfo> getActiveVersionPerServer();
}
