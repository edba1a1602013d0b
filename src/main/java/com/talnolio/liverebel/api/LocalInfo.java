/*
 * The state of one application on one server.
 */
package com.talnolio.liverebel.api;

import java.util.Set;

public interface LocalInfo {

  /**
   * @return the id of the server
   */
  String getServerId();

  /**
   * @return the id of the version active on the server
   */
  String getVersionId();

  /**
   * @return the virtual hosts the application runs on, or null when not known
   */
  Set<String> getVirtualHostNames();

  /**
   * @return whether the application is in edit mode on the server
   */
  boolean isEditMode();

  /**
   * @return whether the application was changed in edit mode
   */
  boolean isDirty();

  /**
   * @return the path of the application on the server
   */
  String getLocalPath();

  /**
   * @return the URLs the application answers at, sorted
   */
  Set<String> getUrls();
}
