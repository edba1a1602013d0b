/*
 * Thrown when the command center refuses the credentials (status 403).
 */
package com.talnolio.liverebel.api;

public class Forbidden extends Error {
  private static final long serialVersionUID = 1L;

  public Forbidden(String url, int status, String body) {
    super(url, status, body);
  }
}
