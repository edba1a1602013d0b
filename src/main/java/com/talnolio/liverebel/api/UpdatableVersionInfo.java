/*
 * The versions of a component that can be updated: active, prepared, downloaded and downloadable.
 */
package com.talnolio.liverebel.api;

public interface UpdatableVersionInfo {

  /**
   * @return the version that runs
   */
  String getActiveVersion();

  /**
   * @see #getActiveVersion()
   */
  void setActiveVersion(String activeVersion);

  /**
   * @return the version prepared to run next
   */
  String getPreparedVersion();

  /**
   * @see #getPreparedVersion()
   */
  void setPreparedVersion(String preparedVersion);

  /**
   * @return the version downloaded and ready to install
   */
  String getDownloadedVersion();

  /**
   * @see #getDownloadedVersion()
   */
  void setDownloadedVersion(String downloadedVersion);

  /**
   * @return the newest version that can be downloaded
   */
  String getDownloadableVersion();

  /**
   * @see #getDownloadableVersion()
   */
  void setDownloadableVersion(String downloadableVersion);
}
