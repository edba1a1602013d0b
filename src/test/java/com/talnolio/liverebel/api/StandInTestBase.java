/*
 * Starts a fresh command-center stand-in on a free port for each test and connects to it the way
 * users do, through CommandCenterImpl; makes the archives and directories the tests upload.
 */
package com.talnolio.liverebel.api;

import com.talnolio.liverebel.api.impl.CommandCenterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.CommandCenterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class StandInTestBase {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A call that polls for ever fails the test instead of hanging the build. */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  protected CommandCenterStandIn standIn;
  protected String url;
  protected CommandCenter center;

  @Before
  public void startStandIn() throws IOException {
    standIn = new CommandCenterStandIn("admin", "secret", Arrays.asList("web1", "web2"));
    url = standIn.start(0);
    center = new CommandCenterImpl(url, "admin", "secret", false);
  }

  @After
  public void stopStandIn() {
    standIn.stop();
  }

  /**
   * A zip holding liverebel.xml for app and version (none when app is null) and the given
   * name/content pairs.
   */
  protected File archive(String name, String app, String version, String... entries) throws IOException {
    File file = new File(tmp.getRoot(), name);
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    if (app != null) {
      out.putNextEntry(new ZipEntry("liverebel.xml"));
      out.write(xml(app, version).getBytes("UTF-8"));
    }
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new ZipEntry(entries[i]));
      out.write(entries[i + 1].getBytes("UTF-8"));
    }
    out.close();
    return file;
  }

  /**
   * A directory holding the same as archive.
   */
  protected File directory(String name, String app, String version, String... entries) throws IOException {
    File dir = tmp.newFolder(name);
    write(new File(dir, "liverebel.xml"), xml(app, version));
    for (int i = 0; i < entries.length; i += 2) {
      write(new File(dir, entries[i]), entries[i + 1]);
    }
    return dir;
  }

  protected File write(File file, String content) throws IOException {
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    out.write(content.getBytes("UTF-8"));
    out.close();
    return file;
  }

  protected static String xml(String app, String version) {
    return "<application><name>" + app + "</name><version>" + version + "</version></application>";
  }

  protected String activeVersion(String app, String server) {
    LocalInfo local = center.getApplication(app).getActiveVersionPerServer().get(server);
    return local == null ? null : local.getVersionId();
  }

  protected static List<String> list(Iterable<?> items) {
    List<String> result = new ArrayList<String>();
    for (Object item : items) {
      result.add(item instanceof ServerInfo ? ((ServerInfo) item).getId() : String.valueOf(item));
    }
    return result;
  }
}
