/*
 * One version of the command center itself.
 */
package com.talnolio.liverebel.api;

import java.util.Date;

public interface LiveRebelVersionInfo {

  /**
   * @return the version's id
   */
  String getId();

  /**
   * @return whether the version has been downloaded
   */
  boolean isDownloaded();

  /**
   * @return whether the version is a snapshot
   */
  boolean isSnapshot();

  /**
   * @return the size of the version's file in bytes
   */
  Long getLength();

  /**
   * @return when the version was released
   */
  Date getReleaseDate();

  /**
   * @return the update step that ran for the version
   */
  Long getUpdateStepRan();
}
