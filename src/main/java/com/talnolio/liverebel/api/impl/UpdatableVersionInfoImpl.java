/*
 * Holds four version ids (active, prepared, downloaded and downloadable), read from a JSON object;
 * each is null when its key is missing. Unlike the other JSON-backed types here, its values can be
 * changed afterwards through setters. The setters only assign the field and make no request.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.UpdatableVersionInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

class UpdatableVersionInfoImpl implements UpdatableVersionInfo {

  /**
   * These fields are package-visible and not final, so code in this package can also change them
   * directly. Nothing here is synchronized.
   */
  String activeVersion;
  String preparedVersion;
  String downloadedVersion;
  String downloadableVersion;

  public UpdatableVersionInfoImpl(JSONObject obj) {
    // Values are cast to String, so a numeric JSON value for any of these keys throws
    // ClassCastException.
    activeVersion = (String)obj.get("activeVersion");
    preparedVersion = (String)obj.get("preparedVersion");
    downloadedVersion = (String)obj.get("downloadedVersion");
    downloadableVersion = (String)obj.get("downloadableVersion");
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#getActiveVersion()
   */
  public String getActiveVersion() {
    return activeVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#setActiveVersion(java.lang.String)
   */
  public void setActiveVersion(String activeVersion) {
    this.activeVersion = activeVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#getPreparedVersion()
   */
  public String getPreparedVersion() {
    return preparedVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#setPreparedVersion(java.lang.String)
   */
  public void setPreparedVersion(String preparedVersion) {
    this.preparedVersion = preparedVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#getDownloadedVersion()
   */
  public String getDownloadedVersion() {
    return downloadedVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#setDownloadedVersion(java.lang.String)
   */
  public void setDownloadedVersion(String downloadedVersion) {
    this.downloadedVersion = downloadedVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#getDownloadableVersion()
   */
  public String getDownloadableVersion() {
    return downloadableVersion;
  }

  /**
   * @see com.talnolio.liverebel.api.UpdatableVersionInfo#setDownloadableVersion(java.lang.String)
   */
  public void setDownloadableVersion(String downloadableVersion) {
    this.downloadableVersion = downloadableVersion;
  }

  @Override
  public String toString() {
    // Uses the same "Info" prefix as LiveRebelInfoImpl, so only the field names tell the two
    // apart in the output.
    return "Info {" +
      "activeVersion:" + this.activeVersion + "," +
      "preparedVersion:" + this.preparedVersion + "," +
      "downloadedVersion:" + this.downloadedVersion + "," +
      "downloadableVersion:" + this.downloadableVersion +
      "}";
  }
}
