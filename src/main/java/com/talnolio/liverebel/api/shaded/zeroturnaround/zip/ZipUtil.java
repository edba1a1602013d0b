/*
 * The few zip helpers the client needs: pack a directory, walk the entries of an archive (with or
 * without their contents) and copy an archive while adding or replacing some entries. Archives are
 * read with java.util.zip.ZipFile, so every entry reports its CRC-32 and sizes.
 */
package com.talnolio.liverebel.api.shaded.zeroturnaround.zip;

import com.talnolio.liverebel.api.shaded.apache.commons.io.FileUtils;
import com.talnolio.liverebel.api.shaded.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

  /**
   * Packs every file and directory under dir into a new zip; entry names are relative to dir and
   * use '/' separators.
   */
  public static void pack(File dir, File zip) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      pack(dir, out, null);
    }
    finally {
      out.close();
    }
  }

  /**
   * Writes the files and directories under dir into out, which is left open. The mapper turns each
   * relative name (directories end in '/') into an entry name, or null to skip it; a null mapper
   * keeps every name.
   */
  public static void pack(File dir, ZipOutputStream out, NameMapper mapper) throws IOException {
    packChildren(dir, "", out, mapper);
  }

  private static void packChildren(File dir, String prefix, ZipOutputStream out, NameMapper mapper) throws IOException {
    File[] children = dir.listFiles();
    if (children == null) {
      throw new IOException("Not a readable directory: " + dir);
    }
    Arrays.sort(children);
    for (File child : children) {
      String name = prefix + child.getName() + (child.isDirectory() ? "/" : "");
      String mapped = mapper == null ? name : mapper.map(name);
      if (mapped != null) {
        ZipEntry entry = new ZipEntry(mapped);
        entry.setTime(child.lastModified());
        out.putNextEntry(entry);
        if (child.isFile()) {
          FileUtils.copyFile(child, out);
        }
        out.closeEntry();
      }
      if (child.isDirectory()) {
        packChildren(child, name, out, mapper);
      }
    }
  }

  /**
   * Calls the callback for each entry of the zip with a stream of its contents, which is closed
   * after the call.
   */
  public static void iterate(File zip, ZipEntryCallback callback) throws IOException {
    ZipFile zf = new ZipFile(zip);
    try {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        InputStream in = zf.getInputStream(entry);
        try {
          callback.process(in, entry);
        }
        finally {
          in.close();
        }
      }
    }
    finally {
      zf.close();
    }
  }

  /**
   * Calls the callback for each entry of the zip, giving only its metadata.
   */
  public static void iterate(File zip, ZipInfoCallback callback) throws IOException {
    ZipFile zf = new ZipFile(zip);
    try {
      Enumeration<? extends ZipEntry> entries = zf.entries();
      while (entries.hasMoreElements()) {
        callback.process(entries.nextElement());
      }
    }
    finally {
      zf.close();
    }
  }

  /**
   * Copies src to dest, leaving out the entries whose paths the given entries take, and then adds
   * the given entries.
   */
  public static void addOrReplaceEntries(File src, ZipEntrySource[] entries, File dest) throws IOException {
    final Set<String> paths = new HashSet<String>();
    for (ZipEntrySource source : entries) {
      paths.add(source.getPath());
    }
    final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest));
    try {
      iterate(src, new ZipEntryCallback() {
        public void process(InputStream in, ZipEntry zipEntry) throws IOException {
          if (!paths.contains(zipEntry.getName())) {
            ZipEntry copy = new ZipEntry(zipEntry.getName());
            copy.setTime(zipEntry.getTime());
            out.putNextEntry(copy);
            IOUtils.copy(in, out);
            out.closeEntry();
          }
        }
      });
      for (ZipEntrySource source : entries) {
        out.putNextEntry(source.getEntry());
        InputStream in = source.getInputStream();
        try {
          IOUtils.copy(in, out);
        }
        finally {
          in.close();
        }
        out.closeEntry();
      }
    }
    finally {
      out.close();
    }
  }
}
