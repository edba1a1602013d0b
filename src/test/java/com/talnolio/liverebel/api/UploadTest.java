/*
 * Uploads in full, of diff files and through uploadVersion's four ways, compare, removal, and the
 * error paths they rest on.
 */
package com.talnolio.liverebel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.diff.Item;
import com.talnolio.liverebel.api.diff.Level;
import com.talnolio.liverebel.api.impl.CommandCenterImpl;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadTest extends StandInTestBase {

  /** Version 1.0 of shop on the server: a.txt, b.txt. */
  private File uploadBase() throws Exception {
    File base = archive("shop-1.0.war", "shop", "1.0", "a.txt", "a", "b.txt", "b");
    center.upload(base);
    return base;
  }

  /** What changed from 1.0 to the version, as "direction path" lines, liverebel.xml left out. */
  private List<String> changes(String version) {
    List<String> result = new ArrayList<String>();
    // liverebel.xml is left out because its content names the version, so its CRC-32 differs
    // between any two versions and it would always show as changed.
    for (Item item : center.compare("shop", "1.0", version, false).getItems()) {
      if (!item.getPath().endsWith("liverebel.xml"))
        result.add(item.getDirection() + " " + item.getPath());
    }
    // Sorting makes the list comparable with CHANGES whatever order compare gives.
    java.util.Collections.sort(result);
    return result;
  }

  /**
   * What every later version here holds against 1.0: a.txt changed from a to A, c.txt added, b.txt
   * dropped; sorted, ADDED comes before CHANGED and REMOVED.
   */
  private static final List<String> CHANGES = Arrays.asList("ADDED c.txt", "CHANGED a.txt", "REMOVED b.txt");

  /** Executes uploadVersion of the file on a verbose client; returns its log, which names each diff's two versions. */
  private String logOf(File file, String baseVersionId, File baseArchive, boolean full) throws Exception {
    // The true last argument makes the client verbose; its messages go to System.err, which is
    // swapped for a buffer below.
    CommandCenter verbose = new CommandCenterImpl(url, "admin", "secret", true);
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(bytes, true));
    try {
      verbose.uploadVersion(file).setBaseVersionId(baseVersionId).setBaseArchive(baseArchive).setFull(full).execute();
    }
    finally {
      // Restored in finally so a failing upload does not leave System.err redirected for later
      // tests.
      System.setErr(err);
    }
    return bytes.toString();
  }

  @Test
  public void uploadsArchiveOnceAndRefusesItAgain() throws Exception {
    File war = archive("shop.war", "shop", "1.0", "a.txt", "a");
    UploadInfo info = center.upload(war);
    assertEquals("shop", info.getApplicationId());
    assertEquals("1.0", info.getVersionId());
    try {
      // The same application and version a second time must throw DuplicationException.
      center.upload(war);
      fail();
    }
    catch (DuplicationException expected) {
    }
  }

  @Test
  public void uploadsDiffFile() throws Exception {
    uploadBase();
    // The diff holds the new a.txt and c.txt and lists b.txt as removed; applied to 1.0's a.txt
    // and b.txt it gives CHANGES.
    File diff = archive("shop.diff", "shop", "1.1", "a.txt", "A", "c.txt", "c", "META-INF/liverebel-removed.txt", "b.txt\n");
    UploadInfo info = center.upload("shop", "1.0", diff);
    assertEquals("1.1", info.getVersionId());
    assertEquals(CHANGES, changes("1.1"));
  }

  @Test
  public void uploadVersionSendsArchiveInFull() throws Exception {
    UploadInfo info = center.uploadVersion(archive("shop.war", "shop", "1.0", "a.txt", "a")).execute();
    assertEquals("1.0", info.getVersionId());
    assertEquals(Arrays.asList("1.0"), list(center.getApplication("shop").getVersions()));
  }

  @Test
  public void uploadVersionPacksDirectory() throws Exception {
    UploadInfo info = center.uploadVersion(directory("shop", "shop", "1.0", "WEB-INF/web.xml", "<web/>")).execute();
    assertEquals("1.0", info.getVersionId());
    File next = directory("next", "shop", "1.1", "WEB-INF/web.xml", "<web/>", "c.txt", "c");
    // With full set, the directory is packed and sent whole, so the verbose log must not mention a
    // diff.
    String log = logOf(next, null, null, true);
    assertTrue(log, !log.contains("diff"));
    assertEquals(Arrays.asList("1.0", "1.1"), list(center.getApplication("shop").getVersions()));
  }

  @Test
  public void uploadVersionSendsBinaryDiffAgainstBaseArchive() throws Exception {
    File base = uploadBase();
    File next = archive("shop-1.1.war", "shop", "1.1", "a.txt", "A", "c.txt", "c");
    // Given the archive of 1.0 as base, the resulting 1.1 must hold exactly the CHANGES.
    assertEquals("1.1", center.uploadVersion(next).setBaseArchive(base).execute().getVersionId());
    assertEquals(CHANGES, changes("1.1"));
  }

  @Test
  public void uploadVersionSendsSimpleDiffAgainstServerListingBaseDirectoryAndBaseArchive() throws Exception {
    File baseArchive = uploadBase();
    File next = directory("next", "shop", "1.1", "a.txt", "A", "c.txt", "c");
    // No base given: the upload must still produce 1.1 with CHANGES, working from 1.0 as the
    // server lists it.
    assertEquals("1.1", center.uploadVersion(next).execute().getVersionId());
    assertEquals(CHANGES, changes("1.1"));

    File base = directory("base", "shop", "1.0", "a.txt", "a", "b.txt", "b");
    File archive = archive("shop-1.2.war", "shop", "1.2", "a.txt", "A", "c.txt", "c");
    // The base directory here, like the base archive below, names version 1.0 in its
    // liverebel.xml, which the log must show as the diff's base.
    String log = logOf(archive, null, base, false);
    assertTrue(log, log.contains("between versions 1.0 and 1.2"));
    assertEquals(CHANGES, changes("1.2"));

    log = logOf(directory("dir", "shop", "1.3", "a.txt", "A", "c.txt", "c"), null, baseArchive, false);
    assertTrue(log, log.contains("between versions 1.0 and 1.3"));
    assertEquals(CHANGES, changes("1.3"));
  }

  @Test
  public void uploadVersionOverridesIds() throws Exception {
    File war = archive("shop.war", "shop", "1.0", "a.txt", "a");
    // Setting ids overrides the archive's liverebel.xml in either setter order, so shop is never
    // created.
    UploadInfo info = center.uploadVersion(war).setApplicationId("store").setVersionId("2.0").execute();
    assertEquals("store", info.getApplicationId());
    assertEquals("2.0", info.getVersionId());
    info = center.uploadVersion(war).setVersionId("2.1").setApplicationId("store").execute();
    assertEquals("2.1", info.getVersionId());
    // An explicit base version id 2.0 is used against the archive's own application store and
    // version 2.2.
    String log = logOf(archive("store.war", "store", "2.2", "a.txt", "A"), "2.0", null, false);
    assertTrue(log, log.contains("store between versions 2.0 and 2.2"));
    assertNull(center.getApplication("shop"));
  }

  @Test
  public void uploadVersionRefusesWhatIsNoArchiveOrHasNoDescriptor() throws Exception {
    try {
      // A text file that is no zip, and a zip without liverebel.xml, must both fail with
      // IllegalArgumentException.
      center.uploadVersion(write(new File(tmp.getRoot(), "notes.txt"), "not a zip")).execute();
      fail();
    }
    catch (IllegalArgumentException expected) {
    }
    try {
      center.uploadVersion(archive("plain.jar", null, null, "a.txt", "a")).execute();
      fail();
    }
    catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void comparesVersionsAndPrintsResult() throws Exception {
    uploadBase();
    center.upload(archive("shop-1.1.war", "shop", "1.1", "a.txt", "A", "c.txt", "c"));
    DiffResult diff = center.compare("shop", "1.0", "1.1", true);
    // A removed file counts as an error and the highest level of any item wins, so the
    // compatibility is ERROR's; printed, that reads Incompatible.
    assertEquals(Level.ERROR.getCompatibility(), diff.getCompatibility());
    assertEquals(CHANGES, changes("1.1"));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    diff.print(new PrintStream(bytes, true));
    String printed = bytes.toString();
    assertTrue(printed, printed.startsWith("Compatibility: Incompatible"));
    assertTrue(printed, printed.contains("REMOVED\tb.txt\n - ERROR\t"));
  }

  @Test
  public void compareChecksArguments() throws Exception {
    uploadBase();
    // Each call must be refused: the same version twice once padding is trimmed, a null from, a
    // blank to, an unknown application, an unknown version 0.9, and 1.1 that was never uploaded.
    String[][] calls = {{"shop", "1.0", " 1.0 "}, {"shop", null, "1.0"}, {"shop", "1.0", " "}, {"unknown", "1.0", "1.1"},
        {"shop", "0.9", "1.0"}, {"shop", "1.0", "1.1"}};
    for (String[] call : calls) {
      try {
        center.compare(call[0], call[1], call[2], false);
        fail(Arrays.toString(call));
      }
      catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void removesVersionAndApplication() throws Exception {
    uploadBase();
    center.upload(archive("shop-1.1.war", "shop", "1.1", "a.txt", "A"));
    // Removing 1.0 leaves 1.1; removing the application then makes getApplication give null.
    center.removeVersion("shop", "1.0");
    assertEquals(Arrays.asList("1.1"), list(center.getApplication("shop").getVersions()));
    center.remove("shop");
    assertNull(center.getApplication("shop"));
  }
}
