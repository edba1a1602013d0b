/*
 * One change found in an item of a version compare.
 */
package com.talnolio.liverebel.api.diff;

public interface Event {

  /**
   * @return how serious the change is
   */
  Level getLevel();

  /**
   * @return what changed
   */
  String getDescription();

  /**
   * @return what the change means for an update, or null
   */
  String getEffect();
}
