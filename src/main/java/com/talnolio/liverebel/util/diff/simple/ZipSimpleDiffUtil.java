/*
 * Writes the diff of a new version (archive or directory) against the file listing of an old one:
 * every file that is new or whose CRC-32 differs, under its own path, liverebel.xml written from the
 * new descriptor, and META-INF/liverebel-removed.txt listing, a line each, the old paths that the
 * new version no longer has.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.liverebel.api.shaded.apache.commons.io.IOUtils;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.NameMapper;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipEntryCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.ZipDiffUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipSimpleDiffUtil {

  /**
   * Writes the diff into out, which the caller closes to complete the zip. liverebel.xml is always
   * written from newXml, at the path where the new version keeps it (the root when it has none),
   * so ids that override those on disk reach the server.
   */
  public static void makeDiff(File newVersion, LiveRebelXml newXml, VersionListing old, VersionListing neu,
                              final ZipOutputStream out) throws IOException {
    String[] paths = LiveApplicationUtil.XML_PATHS;
    String xmlPath = neu.files.containsKey(paths[0]) || !neu.files.containsKey(paths[1]) ? paths[0] : paths[1];

    final Set<String> changed = new HashSet<String>();
    for (Map.Entry<String, Long> entry : neu.files.entrySet()) {
      if (!entry.getValue().equals(old.files.get(entry.getKey())) && !entry.getKey().equals(xmlPath)) {
        changed.add(entry.getKey());
      }
    }
    if (newVersion.isDirectory()) {
      ZipUtil.pack(newVersion, out, new NameMapper() {
        public String map(String name) {
          return changed.contains(name) ? name : null;
        }
      });
    }
    else {
      ZipUtil.iterate(newVersion, new ZipEntryCallback() {
        public void process(InputStream in, ZipEntry zipEntry) throws IOException {
          if (changed.contains(zipEntry.getName())) {
            out.putNextEntry(new ZipEntry(zipEntry.getName()));
            IOUtils.copy(in, out);
            out.closeEntry();
          }
        }
      });
    }
    out.putNextEntry(new ZipEntry(xmlPath));
    out.write(newXml.toXml().getBytes("UTF-8"));
    out.closeEntry();

    List<String> removed = new ArrayList<String>();
    for (String path : old.files.keySet()) {
      if (!neu.files.containsKey(path) && !path.equals(xmlPath)) {
        removed.add(path);
      }
    }
    ZipDiffUtil.putRemovedList(out, removed);
  }
}
