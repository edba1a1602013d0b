/*
 * The versions of the command center itself: the active one, the prepared one and all known.
 */
package com.talnolio.liverebel.api;

import java.util.Map;

public interface LiveRebelInfo {

  /**
   * @return the id of the version that runs
   */
  String getActiveVersion();

  /**
   * @return the id of the version prepared to run next
   */
  String getPreparedVersion();

  /**
   * @return the known versions, keyed by id
   */
  Map<String, LiveRebelVersionInfo> getVersions();
}
