/*
 * Thrown when the command center answers a request with a status that the client does not expect.
 */
package com.talnolio.liverebel.api;

public class Error extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public Error(String url, int status, String body) {
    super("Request to " + url + " failed with status " + status + ": " + body);
  }
}
