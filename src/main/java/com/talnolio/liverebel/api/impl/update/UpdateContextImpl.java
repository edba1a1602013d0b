/*
 * Follows one update that the command center runs: polls its status until it has finished or
 * paused, and resumes or cancels it when it waits paused.
 */
package com.talnolio.liverebel.api.impl.update;

import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.impl.JsonParser;
import com.talnolio.liverebel.api.impl.RestConnection;
import com.talnolio.liverebel.api.update.PausedUpdate;
import com.talnolio.liverebel.api.update.PausingUpdate;
import com.talnolio.liverebel.api.update.RunningUpdate;

public class UpdateContextImpl implements RunningUpdate, PausingUpdate, PausedUpdate {

  private static final long POLL_MILLIS = 500;

  private final RestConnection con;
  private final JsonParser parser;
  private final Long id;

  public UpdateContextImpl(RestConnection con, JsonParser parser, Long id) {
    this.con = con;
    this.parser = parser;
    this.id = id;
  }

  /**
   * Reads the id from the reply that started the update.
   */
  public UpdateContextImpl(RestConnection con, JsonParser parser, String response) {
    this(con, parser, (Long) parser.parseJSONObject(response).get("id"));
  }

  /**
   * @see RunningUpdate#getId()
   */
  public Long getId() {
    return id;
  }

  /**
   * @see RunningUpdate#waitFor()
   */
  public void waitFor() {
    UpdateInfoImpl info = status();
    while (!info.isFinished() && !info.isCanceled()) {
      sleep();
      info = status();
    }
  }

  /**
   * Throws Conflict when the update ends without pausing.
   *
   * @see PausingUpdate#waitForPause()
   */
  public PausedUpdate waitForPause() {
    UpdateInfoImpl info = status();
    while (!info.isPaused()) {
      if (info.isFinished() || info.isCanceled())
        throw new Conflict("Update " + id + " ended without pausing.");
      sleep();
      info = status();
    }
    return this;
  }

  /**
   * @see PausedUpdate#resume()
   */
  public RunningUpdate resume() {
    con.get(String.format("activation/resume?id=%d", id));
    return this;
  }

  /**
   * @see PausedUpdate#cancel()
   */
  public void cancel() {
    con.get(String.format("activation/cancel?id=%d", id));
  }

  private UpdateInfoImpl status() {
    return new UpdateInfoImpl(parser.parseJSONObject(con.get(String.format("activation/status?id=%d", id))));
  }

  private static void sleep() {
    try {
      Thread.sleep(POLL_MILLIS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for the update.", e);
    }
  }

  @Override
  public String toString() {
    return "Update [" + id + "]";
  }
}
