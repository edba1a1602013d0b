/*
 * An upload of a new application version, configured with the setters and sent by execute.
 */
package com.talnolio.liverebel.api;

import java.io.File;
import java.io.IOException;

public interface Upload {

  /**
   * Sends the version: in full, or as a diff against a base version when one is known.
   */
  UploadInfo execute() throws DuplicationException, IOException;

  /**
   * @return the archive or directory to upload
   */
  File getFile();

  /**
   * @return the application id that overrides the one in liverebel.xml, or null
   */
  String getApplicationId();

  /**
   * @see #getApplicationId()
   */
  Upload setApplicationId(String applicationId);

  /**
   * @return the version id that overrides the one in liverebel.xml, or null
   */
  String getVersionId();

  /**
   * @see #getVersionId()
   */
  Upload setVersionId(String versionId);

  /**
   * @return the local archive or directory of the base version, or null
   */
  File getBaseArchive();

  /**
   * @see #getBaseArchive()
   */
  Upload setBaseArchive(File baseArchive);

  /**
   * @return the id of the base version on the server, or null for the latest one
   */
  String getBaseVersionId();

  /**
   * @see #getBaseVersionId()
   */
  Upload setBaseVersionId(String baseVersionId);

  /**
   * @return whether the whole archive is sent, with no diff
   */
  boolean isFull();

  /**
   * @see #isFull()
   */
  Upload setFull(boolean full);
}
