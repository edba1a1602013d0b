/*
 * The file listing of one application version: its application and version ids and the CRC-32 of
 * every file by its path. Built from a local archive or directory, or read from the server's JSON
 * {"applicationId", "versionId", "files": {path: crc}}.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.liverebel.api.shaded.apache.commons.io.FileUtils;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipInfoCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

public class VersionListing {

  private final String applicationId;
  private final String versionId;
  /**
   * CRC-32 of each file by its '/'-separated path; directories are not listed.
   */
  final Map<String, Long> files = new TreeMap<String, Long>();

  private VersionListing(String applicationId, String versionId) {
    this.applicationId = applicationId;
    this.versionId = versionId;
  }

  /**
   * Reads the listing the server sends; json-simple gives the CRCs as Long.
   */
  public VersionListing(JSONObject json) {
    this((String) json.get("applicationId"), (String) json.get("versionId"));
    Map<?, ?> jsonFiles = (Map<?, ?>) json.get("files");
    if (jsonFiles != null) {
      for (Map.Entry<?, ?> entry : jsonFiles.entrySet()) {
        files.put((String) entry.getKey(), ((Number) entry.getValue()).longValue());
      }
    }
  }

  /**
   * Lists an archive, taking the ids from its liverebel.xml.
   */
  public static VersionListing createFrom(File archive) throws IOException {
    return createFrom(LiveApplicationUtil.findLiveRebelXml(archive), archive);
  }

  /**
   * Lists a directory, taking the ids from its liverebel.xml.
   */
  public static VersionListing createFromDirectory(File dir) throws IOException {
    return createFrom(LiveApplicationUtil.findLiveRebelXml(dir), dir);
  }

  /**
   * Lists an archive or a directory (paths relative to it), taking the ids from the given
   * descriptor.
   */
  public static VersionListing createFrom(LiveRebelXml xml, File archiveOrDir) throws IOException {
    if (xml == null) {
      throw new IllegalArgumentException("'liverebel.xml' not found in " + archiveOrDir);
    }
    final VersionListing listing = new VersionListing(xml.getApplicationId(), xml.getVersionId());
    if (archiveOrDir.isDirectory()) {
      for (File file : FileUtils.listFiles(archiveOrDir, null, true)) {
        String path = archiveOrDir.toPath().relativize(file.toPath()).toString();
        listing.files.put(path.replace(File.separatorChar, '/'), FileUtils.checksumCRC32(file));
      }
    }
    else {
      ZipUtil.iterate(archiveOrDir, new ZipInfoCallback() {
        public void process(ZipEntry zipEntry) {
          if (!zipEntry.isDirectory()) {
            listing.files.put(zipEntry.getName(), zipEntry.getCrc());
          }
        }
      });
    }
    return listing;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getVersionId() {
    return versionId;
  }
}
