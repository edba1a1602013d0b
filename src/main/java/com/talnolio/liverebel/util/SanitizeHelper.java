/*
 * Turns free text such as "app-1.0_" into a short name that is safe as a temp file prefix.
 */
package com.talnolio.liverebel.util;

public class SanitizeHelper {

  private static final int MAX_LENGTH = 32;

  /**
   * Replaces every character but letters, digits, '.', '-' and '_' with '_', cuts the result to 32
   * characters and pads it with '_' to the 3 that File.createTempFile needs.
   */
  public static String sanitizeShort(String text) {
    String safe = text.replaceAll("[^A-Za-z0-9._-]", "_");
    if (safe.length() > MAX_LENGTH) {
      safe = safe.substring(0, MAX_LENGTH);
    }
    while (safe.length() < 3) {
      safe += "_";
    }
    return safe;
  }
}
