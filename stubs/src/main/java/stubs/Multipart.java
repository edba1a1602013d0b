/*
 * Part of the stand-in for the command center server (tests and examples only; not part of the
 * library). Reads a multipart/form-data body into a Request: a part with a filename becomes a file
 * part (its bytes kept as they are), any other part a text parameter. A name may repeat.
 */
package stubs;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

final class Multipart {
  private Multipart() {
  }

  static void parse(byte[] body, String contentType, Request into) {
    String boundary = attribute(contentType, "boundary");
    if (boundary == null) {
      throw new Refusal(400, "Multipart body without a boundary");
    }
    byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, first, 0);
    while (pos >= 0) {
      pos += first.length;
      if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
        return; // the closing delimiter
      }
      int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
      int headStart = lineEnd + 2;
      int headStop = lineEnd < 0 ? -1 : indexOf(body, headEnd, lineEnd);
      if (headStop < 0) {
        break;
      }
      String head = new String(body, headStart, Math.max(0, headStop - headStart), StandardCharsets.ISO_8859_1);
      int start = headStop + 4;
      int end = indexOf(body, next, start);
      if (end < 0) {
        break;
      }
      addPart(head, body, start, end, into);
      pos = end + 2;
    }
    throw new Refusal(400, "Malformed multipart body");
  }

  private static void addPart(String head, byte[] body, int start, int end, Request into) {
    String name = null;
    String fileName = null;
    String charset = "UTF-8";
    for (String line : head.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon < 0) {
        continue;
      }
      String header = line.substring(0, colon).trim();
      String value = line.substring(colon + 1);
      if (header.equalsIgnoreCase("Content-Disposition")) {
        name = attribute(value, "name");
        fileName = attribute(value, "filename");
      } else if (header.equalsIgnoreCase("Content-Type") && attribute(value, "charset") != null) {
        charset = attribute(value, "charset");
      }
    }
    if (name == null) {
      throw new Refusal(400, "Multipart part without a name");
    }
    byte[] bytes = new byte[end - start];
    System.arraycopy(body, start, bytes, 0, bytes.length);
    if (fileName != null) {
      into.addFile(name, new Request.Part(fileName, bytes));
    } else {
      try {
        into.addParam(name, new String(bytes, charset));
      } catch (UnsupportedEncodingException e) {
        throw new Refusal(400, "Unknown charset " + charset);
      }
    }
  }

  /** The value of `key=value` or `key="value"` among the `;`-separated attributes of a header. */
  private static String attribute(String header, String key) {
    for (String item : header.split(";")) {
      item = item.trim();
      if (item.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
        String value = item.substring(key.length() + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
