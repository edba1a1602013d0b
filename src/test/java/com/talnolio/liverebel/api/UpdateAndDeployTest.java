/*
 * Switching versions, paused updates, deploy and undeploy with their task logs, and edit mode.
 */
package com.talnolio.liverebel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.liverebel.api.update.PausingUpdate;
import com.talnolio.liverebel.api.update.RunningUpdate;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UpdateAndDeployTest extends StandInTestBase {
  private static final List<String> BOTH = Arrays.asList("web1", "web2");

  /** Versions 1.0 and 1.1 of shop, 1.0 deployed on both servers. */
  @Before
  public void deployShop() throws Exception {
    center.upload(archive("shop-1.0.war", "shop", "1.0", "a.txt", "a"));
    center.upload(archive("shop-1.1.war", "shop", "1.1", "a.txt", "b"));
    center.deploy("shop", "1.0", "/shop", BOTH);
  }

  /** Fails unless the task's log holds each part. */
  private void assertLog(Long task, String... parts) {
    // The lines are joined by the list's toString, so a part is matched anywhere in the joined
    // text.
    String log = center.getLogLines(task).toString();
    for (String part : parts) {
      assertTrue(log, log.contains(part));
    }
  }

  @Test
  public void switchesVersionOnServersAndGroups() throws Exception {
    // Only web1 switches; the log parts are the lines written for the target set, the mode sent,
    // the timeout and scripts left enabled.
    Long id = center.update("shop", "1.1").on("web1").withTimeout(30).enableRolling().execute();
    assertEquals("1.1", activeVersion("shop", "web1"));
    assertEquals("1.0", activeVersion("shop", "web2"));
    assertLog(id, "on servers [web1]", "mode ROLLING", "timeout 30 s", "scripts enabled");

    // Group back holds only web2, so switching the group switches web2; offline adds its own line
    // next to the mode, and disabling scripts replaces scripts enabled.
    center.createGroup("back", "Back end", Arrays.asList("web2"));
    id = center.update("shop", "1.1").onGroup("back").enableOffline().disableScriptExecution().execute();
    assertEquals("1.1", activeVersion("shop", "web2"));
    assertLog(id, "on servers [web2]", "mode OFFLINE", "offline", "scripts disabled");

    File scripts = write(new File(tmp.getRoot(), "scripts.xml"), "<scripts/>");
    // start returns a running update, so waitFor comes before the active version is read; the log
    // must show HOTPATCH mode and both file names.
    RunningUpdate update = center.update("shop", "1.0").onGroups(Arrays.asList("back")).setScriptExecutionDescription(scripts)
        .setScriptEntriesArchive(archive("entries.zip", null, null, "run.sh", "echo")).start();
    update.waitFor();
    assertEquals("1.0", activeVersion("shop", "web2"));
    assertLog(update.getId(), "on servers [web2]", "mode HOTPATCH", "scripts.xml", "entries.zip");
  }

  @Test
  public void autoStrategyTurnsOfflineWhereHotpatchingIsOff() {
    // Hotpatching is on for both servers, so the auto strategy stays out of offline mode.
    assertFalse(center.update("shop", "1.1").on(BOTH).enableAutoStrategy(false).isOffline());
    center.setHotpatchingEnabled("web2", false);
    // With hotpatching off on web2, only a target set that includes web2 turns offline.
    assertFalse(center.update("shop", "1.1").on("web1").enableAutoStrategy(false).isOffline());
    assertTrue(center.update("shop", "1.1").on(BOTH).enableAutoStrategy(false).isOffline());
    // No servers named: the servers running shop, web1 and web2, decide, and web2 makes it
    // offline.
    assertTrue(center.update("shop", "1.1").enableAutoStrategy(true).isOffline());
  }

  @Test
  public void pausedUpdatesResumeAndCancel() {
    // The update stops before switching, so web1 still runs 1.0 until resume.
    center.update("shop", "1.1").on("web1").startWithPause().waitForPause();
    List<Long> paused = center.getRunningPausedUpdateIds();
    assertEquals(1, paused.size());
    assertEquals("1.0", activeVersion("shop", "web1"));
    center.getPausedUpdate(paused.get(0)).resume().waitFor();
    assertEquals("1.1", activeVersion("shop", "web1"));
    assertTrue(center.getRunningPausedUpdateIds().isEmpty());

    // Canceling a paused update leaves web2 on 1.0 and takes it off the paused list.
    center.update("shop", "1.1").on("web2").executeWithPause();
    Long id = center.getRunningPausedUpdateIds().get(0);
    assertTrue(center.cancelUpdate(id));
    assertEquals("1.0", activeVersion("shop", "web2"));
    assertTrue(center.getRunningPausedUpdateIds().isEmpty());
    // A known update that is no longer paused must give Conflict, while the unknown id 999 below
    // gives null or false.
    try {
      center.getPausedUpdate(id);
      fail();
    }
    catch (Conflict expected) {
    }
    assertNull(center.getPausedUpdate(999L));
    assertFalse(center.resumeUpdate(999L));
    assertFalse(center.cancelUpdate(999L));
  }

  /**
   * After resume the update is finished, so waitForPause must fail with Conflict instead of
   * polling until the 60 second timeout.
   */
  @Test(expected = Conflict.class)
  public void waitForPauseFailsWhenUpdateFinished() {
    PausingUpdate update = center.update("shop", "1.1").on("web1").startWithPause();
    assertTrue(center.resumeUpdate(center.getRunningPausedUpdateIds().get(0)));
    update.waitForPause();
  }

  @Test
  public void deploysWithTaskLogAndToFileServers() {
    center.createGroup("back", null, Arrays.asList("web2"));
    // web1 is named directly and web2 through group back; both get 1.1 and the virtual host name,
    // which web2's local info must carry.
    Long task = center.deploy("shop", "1.1", "/store", Arrays.asList("web1"), Arrays.asList("back"), "shop.example");
    assertEquals("1.1", activeVersion("shop", "web1"));
    assertEquals("1.1", activeVersion("shop", "web2"));
    assertLog(task, "web1", "web2", "/store", "shop.example");
    assertEquals(Collections.singleton("shop.example"),
        center.getApplication("shop").getActiveVersionPerServer().get("web2").getVirtualHostNames());

    // A deploy to file servers names no server, so web1 keeps 1.1.
    assertLog(center.deployToFileServers("shop", "1.0", "/files/shop"), "/files/shop");
    assertEquals("1.1", activeVersion("shop", "web1"));
  }

  @Test
  public void undeploys() {
    // Only web1 is undeployed, so activeVersion gives null there and web2 keeps 1.0.
    Long task = center.undeploy("shop", Arrays.asList("web1"));
    assertNull(activeVersion("shop", "web1"));
    assertEquals("1.0", activeVersion("shop", "web2"));
    assertLog(task, "web1");
  }

  @Test
  public void disableScriptsReachesDeployAndUndeploy() throws Exception {
    File scripts = write(new File(tmp.getRoot(), "scripts.xml"), "<scripts/>");
    File entries = archive("entries.zip", null, null, "run.sh", "echo");
    Collection<String> web1 = Arrays.asList("web1");
    // Scripts left enabled: both file names must reach the deploy log.
    assertLog(center.deploy("shop", "1.1", null, web1, null, null, false, scripts, entries), "scripts.xml", "entries.zip");

    // With disabling on, each task logs scripts disabled and never the description file's name,
    // with or without an entries archive, for deploy and undeploy alike.
    Long[] tasks = {center.deploy("shop", "1.1", null, web1, null, null, true, scripts),
        center.deploy("shop", "1.1", null, web1, null, null, true, scripts, entries),
        center.undeploy("shop", web1, null, true, scripts)};
    for (Long task : tasks) {
      String log = center.getLogLines(task).toString();
      assertTrue(log, log.contains("scripts disabled") && !log.contains("scripts.xml"));
    }
  }

  @Test
  public void editModeStartsAndFinishesAsNewVersion() {
    ApplicationInfo info = center.startEditMode("web1", "shop");
    assertTrue(info.getActiveVersionPerServer().get("web1").isEditMode());
    assertFalse(info.getActiveVersionPerServer().get("web2").isEditMode());

    // Finishing makes version 1.0-edited active on web1, ends edit mode there and adds the version
    // to shop's list.
    info = center.finishEditMode("web1", "shop", "1.0-edited");
    assertEquals("1.0-edited", info.getActiveVersionPerServer().get("web1").getVersionId());
    assertFalse(info.getActiveVersionPerServer().get("web1").isEditMode());
    assertTrue(center.getApplication("shop").getVersions().contains("1.0-edited"));

    // Ninja mode is expected to behave as edit mode on web2: edit mode on, then a new version
    // 1.0-ninja active there.
    assertTrue(center.enableNinjaMode("web2", "shop").getActiveVersionPerServer().get("web2").isEditMode());
    info = center.finishNinjaUpdate("web2", "shop", "1.0-ninja");
    assertEquals("1.0-ninja", info.getActiveVersionPerServer().get("web2").getVersionId());
  }
}
