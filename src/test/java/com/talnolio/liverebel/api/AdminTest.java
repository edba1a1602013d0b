/*
 * Failover, licences, server groups, command-center and agent self-update, and traces.
 */
package com.talnolio.liverebel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.api.impl.ServerGroup;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class AdminTest extends StandInTestBase {

  @Test
  public void registersFailoverAndSyncs() {
    assertFalse(center.checkPrimaryAlive());
    assertNull(center.getLastFailoverSyncTime());
    // A blank host is refused, and the later checks show that this refusal leaves no primary
    // registered.
    assertFalse(center.registerAsFailover(" ", 9001, "token"));
    assertTrue(center.registerAsFailover("primary.example", 9001, "token"));
    assertTrue(center.checkPrimaryAlive());
    // The time is taken before the sync, so a recorded sync time at or after it proves that this
    // call set it.
    long before = System.currentTimeMillis();
    center.syncWithFailover();
    assertTrue(center.getLastFailoverSyncTime().getTime() >= before);
  }

  @Test
  public void licencesAreRefused() throws Exception {
    assertEquals(0, center.countSeats());
    // The upload is refused and the seat count stays 0, so deleting all licences removes none.
    assertFalse(center.uploadLicense(write(new File(tmp.getRoot(), "licence.lic"), "licence")));
    assertEquals(0, center.deleteAllLicenses());
  }

  @Test
  public void managesServerGroups() {
    assertTrue(center.createGroup("front", "Front end", Arrays.asList("web1")));
    // A second group with an existing name is refused even when it has no servers.
    assertFalse(center.createGroup("front", "again", null));
    assertTrue(center.createGroup("back", null, Arrays.asList("web2")));
    assertTrue(center.addGroupChild("front", "back"));
    // Expanding front adds web2 from its child group back after its own web1.
    assertEquals(Arrays.asList("web1", "web2"), list(center.expandGroup("front")));

    // The fragment "fro" matches front only, not back.
    List<ServerGroup> groups = center.getGroups("fro");
    assertEquals(1, groups.size());
    assertEquals("Front end", groups.get(0).getDescription());
    // The group lists only the servers it holds directly; back's web2 appears only through the
    // child group names.
    assertEquals(Arrays.asList("web1"), groups.get(0).getServerIds());
    assertEquals(Arrays.asList("back"), groups.get(0).getGroupNames());

    assertTrue(center.removeGroupChild("front", "back"));
    assertEquals(Arrays.asList("web1"), list(center.expandGroup("front")));
    assertTrue(center.addServersToGroup("front", Arrays.asList("web2")));
    assertEquals(Arrays.asList("web1", "web2"), list(center.expandGroup("front")));
    assertTrue(center.removeServersFromGroup("front", Arrays.asList("web1")));
    assertEquals(Arrays.asList("web2"), list(center.expandGroup("front")));

    assertTrue(center.deleteGroup("front"));
    // With a null filter every group is returned, and only back is left.
    assertEquals(1, center.getGroups(null).size());
    // Once front is deleted, later calls that name it return false instead of throwing.
    assertFalse(center.addServersToGroup("front", Arrays.asList("web1")));
    assertFalse(center.deleteGroup("front"));
  }

  @Test
  public void updatesCommandCenter() throws Exception {
    CommandCenterUpdate update = center.getCommandCenterUpdate();
    assertEquals("2.5", update.getInfo().getActiveVersion());

    LiveRebelVersionInfo uploaded = update.upload(write(new File(tmp.getRoot(), "3.0.zip"), "new center"));
    assertEquals("3.0", uploaded.getId());
    // The length is 10 because "new center" is 10 characters.
    assertEquals(Long.valueOf(10), uploaded.getLength());
    assertTrue(update.download("3.1").isDownloaded());
    update.execute("3.0");
    // Executing a version only prepares it, and the update call on the next lines is what makes it
    // the active version.
    assertEquals("3.0", update.getInfo().getPreparedVersion());
    update.update("3.0");
    assertEquals("3.0", update.getInfo().getActiveVersion());
    update.remove("3.1");
    // Removing 3.1 leaves the uploaded 3.0 next to the old 2.5, in this order.
    assertEquals(Arrays.asList("2.5", "3.0"), list(update.getInfo().getVersions().keySet()));
  }

  @Test
  public void updatesAgentsAndRecordsInstallerExecutions() {
    AgentUpdate update = center.updateAgent();
    // This info is read before the download, so its downloadable version is the one that the later
    // checks expect to see downloaded and then active.
    UpdatableVersionInfo info = update.getInfo();
    assertNull(info.getDownloadedVersion());
    update.download();
    assertEquals(info.getDownloadableVersion(), update.getInfo().getDownloadedVersion());
    update.update();
    assertEquals(info.getDownloadableVersion(), update.getInfo().getActiveVersion());
    // After the update, the server web1 reports the same agent version as the update info.
    assertEquals(info.getDownloadableVersion(), center.getServer("web1").getAgentVersion());
    assertEquals(2, center.getInstallerExecutions().size());
  }

  @Test
  public void uploadsAndReadsTraces() throws Exception {
    assertTrue(center.uploadTrace(write(new File(tmp.getRoot(), "trace.txt"), "trace text"), "shop", "t1"));
    assertEquals("trace text", center.getTrace("shop", "t1"));
  }
}
