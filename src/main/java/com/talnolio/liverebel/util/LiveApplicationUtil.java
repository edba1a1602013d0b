/*
 * Finds and reads the liverebel.xml descriptor of an application, kept either at the root or at
 * WEB-INF/classes/liverebel.xml of an archive or a directory.
 */
package com.talnolio.liverebel.util;

import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipEntryCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class LiveApplicationUtil {

  /**
   * Where liverebel.xml may stand, in the order they are looked at.
   */
  public static final String[] XML_PATHS = {"liverebel.xml", "WEB-INF/classes/liverebel.xml"};

  /**
   * Reads liverebel.xml of an archive or a directory, preferring the one at the root.
   *
   * @return the descriptor, or null when there is none
   */
  public static LiveRebelXml findLiveRebelXml(File archiveOrDirectory) throws IOException {
    if (archiveOrDirectory.isDirectory()) {
      for (String path : XML_PATHS) {
        File file = new File(archiveOrDirectory, path);
        if (file.isFile()) {
          InputStream in = new FileInputStream(file);
          try {
            return LiveRebelXml.parse(in, file.getPath());
          }
          finally {
            in.close();
          }
        }
      }
      return null;
    }
    final String source = archiveOrDirectory.getPath();
    final LiveRebelXml[] found = new LiveRebelXml[XML_PATHS.length];
    ZipUtil.iterate(archiveOrDirectory, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        for (int i = 0; i < XML_PATHS.length; i++) {
          if (XML_PATHS[i].equals(zipEntry.getName())) {
            found[i] = LiveRebelXml.parse(in, source);
          }
        }
      }
    });
    return found[0] != null ? found[0] : found[1];
  }
}
