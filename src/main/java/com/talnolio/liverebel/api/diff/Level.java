/*
 * How serious a difference between two versions is, with the compatibility it means.
 */
package com.talnolio.liverebel.api.diff;

public enum Level {
  INFO("Compatible"),
  WARNING("Compatible with warnings"),
  ERROR("Incompatible");

  private final String compatibility;

  Level(String compatibility) {
    this.compatibility = compatibility;
  }

  /**
   * @return the compatibility that this level means
   */
  public String getCompatibility() {
    return compatibility;
  }
}
