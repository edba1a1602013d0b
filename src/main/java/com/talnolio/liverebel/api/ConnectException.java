/*
 * Thrown when the command center cannot be reached, or when the address given is not a command
 * center. It is not an Error, so isAlive catches the two apart.
 */
package com.talnolio.liverebel.api;

public class ConnectException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ConnectException(String serverUrl, String message) {
    super(serverUrl + ": " + message);
  }
}
