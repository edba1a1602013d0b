/*
 * Makes a temp copy of an archive whose liverebel.xml carries given application and version ids.
 * The descriptor is replaced where it stands (the root one when there are two); when there is none
 * it is created at WEB-INF/classes/liverebel.xml for a war and at the root otherwise.
 */
package com.talnolio.liverebel.util;

import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipEntrySource;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipInfoCallback;
import com.talnolio.liverebel.api.shaded.zeroturnaround.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

public class OverrideLiveRebelXmlUtil {

  /**
   * Copies the archive into a new temp file (same extension) with liverebel.xml rewritten; a null
   * id keeps the value of the existing descriptor. The caller owns the returned file.
   */
  public static File overrideOrCreateXML(File archive, String appId, String versionId) throws IOException {
    LiveRebelXml old = LiveApplicationUtil.findLiveRebelXml(archive);
    LiveRebelXml xml = new LiveRebelXml(appId != null || old == null ? appId : old.getApplicationId(),
                                        versionId != null || old == null ? versionId : old.getVersionId());
    final byte[] bytes = xml.toXml().getBytes("UTF-8");

    final Set<String> names = new HashSet<String>();
    ZipUtil.iterate(archive, new ZipInfoCallback() {
      public void process(ZipEntry zipEntry) {
        names.add(zipEntry.getName());
      }
    });
    // a war (or any archive with WEB-INF/classes/liverebel.xml) has WEB-INF/ entries
    String name = archive.getName();
    boolean war = name.toLowerCase().endsWith(".war");
    for (String entryName : names) {
      war |= entryName.startsWith("WEB-INF/");
    }
    final String path = LiveApplicationUtil.XML_PATHS[names.contains(LiveApplicationUtil.XML_PATHS[0]) || !war ? 0 : 1];
    ZipEntrySource source = new ZipEntrySource() {
      public String getPath() {
        return path;
      }

      public ZipEntry getEntry() {
        return new ZipEntry(path);
      }

      public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
      }
    };

    int dot = name.lastIndexOf('.');
    File copy = File.createTempFile(SanitizeHelper.sanitizeShort(dot > 0 ? name.substring(0, dot) : name),
                                    dot > 0 ? name.substring(dot) : null);
    try {
      ZipUtil.addOrReplaceEntries(archive, new ZipEntrySource[] {source}, copy);
    }
    catch (IOException e) {
      copy.delete();
      throw e;
    }
    return copy;
  }
}
