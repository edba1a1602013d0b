/*
 * Part of the stand-in for the command center server (tests and examples only; not part of the
 * library). Reads an uploaded zip: the listing of its files (path to CRC-32 computed from the
 * bytes), the application and version named by its liverebel.xml (at the root, else at
 * WEB-INF/classes/liverebel.xml), and, for a diff archive, the paths that its
 * META-INF/liverebel-removed.txt lists as removed.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Archive {
  static final String DESCRIPTOR = "liverebel.xml";
  static final String WAR_DESCRIPTOR = "WEB-INF/classes/liverebel.xml";
  static final String REMOVED = "META-INF/liverebel-removed.txt";

  /** Path in the archive to CRC-32, sorted by path; directories and the removed list are not in it. */
  final Map<String, Long> files = new TreeMap<String, Long>();
  final List<String> removed = new ArrayList<String>();
  /** From liverebel.xml; null when the archive has none. */
  String application;
  String version;

  static Archive read(byte[] zip) {
    if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
      throw new Refusal(400, "Not a zip archive");
    }
    Archive archive = new Archive();
    byte[] rootXml = null;
    byte[] warXml = null;
    byte[] buffer = new byte[8192];
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        if (entry.isDirectory()) {
          continue;
        }
        String name = entry.getName();
        boolean keep = name.equals(DESCRIPTOR) || name.equals(WAR_DESCRIPTOR) || name.equals(REMOVED);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
          crc.update(buffer, 0, n);
          if (keep) {
            kept.write(buffer, 0, n);
          }
        }
        if (name.equals(REMOVED)) {
          for (String line : new String(kept.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty()) {
              archive.removed.add(line.trim());
            }
          }
          continue;
        }
        archive.files.put(name, crc.getValue());
        if (name.equals(DESCRIPTOR)) {
          rootXml = kept.toByteArray();
        } else if (name.equals(WAR_DESCRIPTOR)) {
          warXml = kept.toByteArray();
        }
      }
    } catch (IOException e) {
      throw new Refusal(400, "Cannot read the zip archive: " + e.getMessage());
    }
    byte[] xml = rootXml != null ? rootXml : warXml;
    if (xml != null) {
      archive.readDescriptor(xml);
    }
    return archive;
  }

  /** Reads <application><name>APP</name><version>VER</version></application>. */
  private void readDescriptor(byte[] xml) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml)).getDocumentElement();
      application = text(root, "name");
      version = text(root, "version");
    } catch (Exception e) {
      throw new Refusal(400, "Cannot read liverebel.xml: " + e.getMessage());
    }
    if (application == null || version == null) {
      throw new Refusal(400, "liverebel.xml must give a name and a version");
    }
  }

  private static String text(Element root, String tag) {
    NodeList nodes = root.getElementsByTagName(tag);
    if (nodes.getLength() == 0) {
      return null;
    }
    String text = nodes.item(0).getTextContent().trim();
    return text.isEmpty() ? null : text;
  }
}
