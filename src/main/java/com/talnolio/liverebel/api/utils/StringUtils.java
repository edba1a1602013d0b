/*
 * String helpers used when building requests.
 */
package com.talnolio.liverebel.api.utils;

public class StringUtils {

  /**
   * Trims the string and returns null when it is null or nothing is left.
   */
  public static String trimToNull(String str) {
    if (str == null)
      return null;
    String trimmed = str.trim();
    return trimmed.length() == 0 ? null : trimmed;
  }
}
