/*
 * Thrown when a reply of the command center cannot be parsed; keeps the text that failed.
 */
package com.talnolio.liverebel.api;

public class ParseException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final String text;

  public ParseException(String text, String message) {
    super(message);
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
