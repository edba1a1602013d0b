/*
 * An update of an application to a version, configured with the chaining methods and then started.
 */
package com.talnolio.liverebel.api.update;

import java.io.File;
import java.util.Collection;

public interface ConfigurableUpdate {

  /**
   * Updates the given server only.
   */
  ConfigurableUpdate on(String serverId);

  /**
   * Updates the given servers only.
   */
  ConfigurableUpdate on(Collection<String> serverIds);

  /**
   * Updates the servers of the given group.
   */
  ConfigurableUpdate onGroup(String groupName);

  /**
   * Updates the servers of the given groups.
   */
  ConfigurableUpdate onGroups(Collection<String> groupNames);

  /**
   * Sets how long the update may take.
   */
  ConfigurableUpdate withTimeout(int seconds);

  /**
   * Updates with the servers stopped.
   */
  ConfigurableUpdate enableOffline();

  /**
   * @see #enableOffline()
   */
  boolean isOffline();

  /**
   * Updates one server after another.
   */
  ConfigurableUpdate enableRolling();

  /**
   * @see #enableRolling()
   */
  boolean isRolling();

  /**
   * Asks the command center which update mode fits.
   */
  ConfigurableUpdate enableAutoStrategy(boolean ignoreWarnings);

  /**
   * Runs no update scripts.
   */
  ConfigurableUpdate disableScriptExecution();

  /**
   * Sets the file that describes the update scripts.
   */
  ConfigurableUpdate setScriptExecutionDescription(File scriptDescription);

  /**
   * Sets the archive of the update scripts; it is deleted once the update is sent.
   */
  ConfigurableUpdate setScriptEntriesArchive(File scriptEntriesArchive);

  /**
   * Starts the update and waits until it has finished.
   *
   * @return the update's id
   */
  Long execute();

  /**
   * Starts the update and waits until it has paused.
   */
  PausedUpdate executeWithPause();

  /**
   * Starts the update.
   */
  RunningUpdate start();

  /**
   * Starts the update, to pause before it switches the servers.
   */
  PausingUpdate startWithPause();
}
