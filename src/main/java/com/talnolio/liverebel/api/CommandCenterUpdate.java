/*
 * Updates the command center itself.
 */
package com.talnolio.liverebel.api;

import java.io.File;

public interface CommandCenterUpdate {

  /**
   * @return the command center's versions
   */
  LiveRebelInfo getInfo();

  /**
   * Uploads a new command center version from a file.
   */
  LiveRebelVersionInfo upload(File file);

  /**
   * Downloads the version with the given id.
   */
  LiveRebelVersionInfo download(String id);

  /**
   * Removes the version with the given id.
   */
  void remove(String id);

  /**
   * Prepares the version with the given id to run.
   */
  void execute(String id);

  /**
   * Makes the version with the given id the active one.
   */
  void update(String id);
}
