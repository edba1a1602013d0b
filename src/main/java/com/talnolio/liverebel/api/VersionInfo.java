/*
 * One version of an application.
 */
package com.talnolio.liverebel.api;

public interface VersionInfo {

  /**
   * @return the version's id
   */
  String getId();
}
