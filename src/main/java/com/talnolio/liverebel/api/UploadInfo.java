/*
 * What the command center stored from an upload.
 */
package com.talnolio.liverebel.api;

public interface UploadInfo {

  /**
   * @return the id of the application the upload belongs to
   */
  String getApplicationId();

  /**
   * @return the id of the version the upload created
   */
  String getVersionId();
}
