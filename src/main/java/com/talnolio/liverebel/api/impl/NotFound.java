/*
 * Thrown by RestConnection when the command center answers 404: the path or the id is unknown.
 */
package com.talnolio.liverebel.api.impl;

public class NotFound extends com.talnolio.liverebel.api.Error {
  private static final long serialVersionUID = 1L;

  public NotFound(String url, int status, String body) {
    super(url, status, body);
  }
}
