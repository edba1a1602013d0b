/*
 * Thrown when the command center refuses a request that clashes with its state (status 409), or
 * when a reply shows that the request could not be carried out.
 */
package com.talnolio.liverebel.api;

public class Conflict extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public Conflict(String message) {
    super(message);
  }
}
