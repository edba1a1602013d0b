/*
 * Holds the application and version ids read from an upload response, with blank or missing values
 * stored as null.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;
import com.talnolio.liverebel.api.utils.StringUtils;

/**
 * Implementation of {@code UploadInfo} based on the upload JSON response
 */
class UploadInfoImpl implements UploadInfo {

  private final String applicationId;
  private final String versionId;

  public UploadInfoImpl(JSONObject obj) {
    // The ids are read from the "webAppId" and "version" keys and cast to String, so a non-string
    // value throws ClassCastException.
    this.applicationId = StringUtils.trimToNull((String) obj.get("webAppId"));
    this.versionId = StringUtils.trimToNull((String) obj.get("version"));
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public String getVersionId() {
    return versionId;
  }

  @Override
  public String toString() {
    return "Upload {application:" + applicationId + ",version:" + versionId + "}";
  }

}
