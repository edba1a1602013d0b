/*
 * Encodes ids for request paths and parameter maps for query strings, in UTF-8.
 */
package com.talnolio.liverebel.api.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

public class URLEncodingUtil {

  /**
   * Encodes one path segment; a space becomes %20, a slash %2F, and null the empty segment.
   */
  public static String encodeForRequestPath(String segment) {
    return segment == null ? "" : encode(segment).replace("+", "%20");
  }

  /**
   * Makes "k=v&k=v" of the map: a Collection gives one pair per element, and a null value is left
   * out.
   */
  public static String getParamString(Map<String, Object> params) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof Collection<?>) {
        for (Object element : (Collection<?>) value) {
          append(sb, entry.getKey(), element);
        }
      }
      else if (value != null) {
        append(sb, entry.getKey(), value);
      }
    }
    return sb.toString();
  }

  private static void append(StringBuilder sb, String key, Object value) {
    if (sb.length() > 0)
      sb.append('&');
    sb.append(encode(key)).append('=').append(encode(String.valueOf(value)));
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
