/*
 * Thrown when an uploaded application version already exists on the command center.
 */
package com.talnolio.liverebel.api;

public class DuplicationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public DuplicationException(String message) {
    super(message);
  }
}
