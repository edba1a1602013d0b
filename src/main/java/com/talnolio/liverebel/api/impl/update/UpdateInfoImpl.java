/*
 * Holds a snapshot of an update's status read once from a JSON object: its ID, log text and five
 * status flags.
 */
package com.talnolio.liverebel.api.impl.update;

import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

public class UpdateInfoImpl {

  private final Long id;
  private final String log;
  private final boolean paused;
  private final boolean canceled;
  private final boolean finished;
  private final boolean warnings;
  private final boolean errors;

  public UpdateInfoImpl(JSONObject obj) {
    // The id must be a Long or absent; a missing id stays null, and any other numeric type makes
    // the cast throw ClassCastException.
    this.id = (Long) obj.get("id");
    this.log = (String) obj.get("log");
    // Only a real Boolean true counts; a missing key, null, or the string "true" all give false.
    this.paused = Boolean.TRUE.equals(obj.get("paused"));
    this.canceled = Boolean.TRUE.equals(obj.get("canceled"));
    this.finished = Boolean.TRUE.equals(obj.get("finished"));
    this.warnings = Boolean.TRUE.equals(obj.get("warnings"));
    this.errors = Boolean.TRUE.equals(obj.get("errors"));
  }

  public Long getId() {
    return id;
  }

  public String getLog() {
    return log;
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public boolean isFinished() {
    return finished;
  }

  public boolean isWarnings() {
    return warnings;
  }

  public boolean isErrors() {
    return errors;
  }

  @Override
  public String toString() {
    return "Update [" + id + "]";
  }
}
