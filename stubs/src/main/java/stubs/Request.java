/*
 * Part of the stand-in for the command center server (tests and examples only; not part of the
 * library). One request as the stand-in sees it: the method, the decoded path segments, the
 * parameters (from the query string or from the multipart body; a name may repeat) and the file
 * parts of a multipart body.
 */
package stubs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Request {
  /** A file part of a multipart body. */
  static final class Part {
    final String fileName;
    final byte[] bytes;

    Part(String fileName, byte[] bytes) {
      this.fileName = fileName;
      this.bytes = bytes;
    }
  }

  final String method;
  final List<String> path = new ArrayList<String>();
  private final Map<String, List<String>> params = new HashMap<String, List<String>>();
  private final Map<String, Part> files = new HashMap<String, Part>();

  Request(String method, String rawPath, String rawQuery, String contentType, byte[] body) {
    this.method = method;
    for (String segment : rawPath.split("/")) {
      if (!segment.isEmpty()) {
        // A path segment keeps '+' as it is; only %XX sequences are decoded.
        path.add(decode(segment.replace("+", "%2B")));
      }
    }
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          addParam(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
      }
    }
    if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
      Multipart.parse(body, contentType, this);
    }
  }

  void addParam(String name, String value) {
    List<String> values = params.get(name);
    if (values == null) {
      values = new ArrayList<String>();
      params.put(name, values);
    }
    values.add(value);
  }

  void addFile(String name, Part part) {
    files.put(name, part);
  }

  /** True when the method is one of the space-separated methods and the path matches; "*" matches any segment. */
  boolean is(String methods, String... pattern) {
    if (!Arrays.asList(methods.split(" ")).contains(method) || path.size() != pattern.length) {
      return false;
    }
    for (int i = 0; i < pattern.length; i++) {
      if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
        return false;
      }
    }
    return true;
  }

  String seg(int i) {
    return path.get(i);
  }

  /** The first value of the parameter, or null when it was not sent or is blank. */
  String param(String name) {
    List<String> values = params.get(name);
    if (values == null || values.get(0).trim().isEmpty()) {
      return null;
    }
    return values.get(0).trim();
  }

  String param(String name, String otherwise) {
    String value = param(name);
    return value == null ? otherwise : value;
  }

  String need(String name) {
    String value = param(name);
    if (value == null) {
      throw new Refusal(400, "Missing parameter " + name);
    }
    return value;
  }

  /** Every value sent under the name (a collection), empty when none. */
  List<String> all(String name) {
    List<String> values = params.get(name);
    return values == null ? Collections.<String>emptyList() : values;
  }

  boolean flag(String name) {
    return Boolean.parseBoolean(param(name));
  }

  long id(String name) {
    try {
      return Long.parseLong(need(name));
    } catch (NumberFormatException e) {
      throw new Refusal(400, "Parameter " + name + " is not a number");
    }
  }

  Part file(String name) {
    return files.get(name);
  }

  Part needFile(String name) {
    Part part = files.get(name);
    if (part == null) {
      throw new Refusal(400, "Missing file part " + name);
    }
    return part;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    } catch (IllegalArgumentException e) {
      throw new Refusal(400, "Bad URL encoding: " + s);
    }
  }
}
