/*
 * Writes the diff of two archives: every file entry of the new archive that is new or whose CRC-32
 * differs from the old one, under its own path, plus META-INF/liverebel-removed.txt listing, a line
 * each, the old paths that the new archive no longer has.
 */
package com.talnolio.liverebel.util;

import com.talnolio.liverebel.api.shaded.apache.commons.io.IOUtils;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipEntryCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipInfoCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipDiffUtil {

  /**
   * Writes the diff into out, which stays open; the caller closes it to complete the zip.
   */
  public static void makeDiff(File oldArchive, File newArchive, final ZipOutputStream out) throws IOException {
    final Map<String, Long> oldFiles = new LinkedHashMap<String, Long>();
    ZipUtil.iterate(oldArchive, new ZipInfoCallback() {
      public void process(ZipEntry zipEntry) {
        if (!zipEntry.isDirectory()) {
          oldFiles.put(zipEntry.getName(), zipEntry.getCrc());
        }
      }
    });
    ZipUtil.iterate(newArchive, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        if (!zipEntry.isDirectory()) {
          Long oldCrc = oldFiles.remove(zipEntry.getName());
          if (oldCrc == null || oldCrc.longValue() != zipEntry.getCrc()) {
            out.putNextEntry(new ZipEntry(zipEntry.getName()));
            IOUtils.copy(in, out);
            out.closeEntry();
          }
        }
      }
    });
    // what is left of the old files is gone from the new archive
    putRemovedList(out, oldFiles.keySet());
  }

  /**
   * Writes META-INF/liverebel-removed.txt into out, listing the removed paths a line each.
   */
  public static void putRemovedList(ZipOutputStream out, Collection<String> paths) throws IOException {
    StringBuilder removed = new StringBuilder();
    for (String path : paths) {
      removed.append(path).append('\n');
    }
    out.putNextEntry(new ZipEntry("META-INF/liverebel-removed.txt"));
    out.write(removed.toString().getBytes("UTF-8"));
    out.closeEntry();
  }
}
