/*
 * Connecting, liveness and version, servers and applications, and the error paths they rest on.
 */
package com.talnolio.liverebel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.liverebel.api.impl.CommandCenterImpl;

import org.junit.Test;

import java.util.Arrays;

public class ServersTest extends StandInTestBase {

  @Test
  public void connectsAndAnswersAliveUntilStopped() {
    assertTrue(center.isAlive());
    assertEquals("2.5", center.getVersion());
    standIn.stop();
    assertFalse(center.isAlive());
  }

  @Test(expected = ConnectException.class)
  public void refusesUrlThatIsNoCommandCenter() {
    // With a path appended to the base url, no command center answers, so the constructor itself
    // must throw ConnectException.
    new CommandCenterImpl(url + "nothing", "admin", "secret", false);
  }

  @Test(expected = Forbidden.class)
  public void wrongPasswordIsForbidden() {
    new CommandCenterImpl(url, "admin", "wrong", false);
  }

  @Test
  public void listsReadsRestartsAndRemovesServers() {
    assertEquals(Arrays.asList("web1", "web2"), list(center.getServers().keySet()));
    // The padded id must still find web1.
    ServerInfo web1 = center.getServer(" web1 ");
    assertEquals("web1", web1.getId());
    assertTrue(web1.isConnected());
    assertTrue(center.restartServer("web1"));
    assertTrue(center.setHotpatchingEnabled("web1", false));

    center.removeServer("web2");
    assertEquals(Arrays.asList("web1"), list(center.getServers().keySet()));
    assertNull(center.getServer("web2"));
    // Once web2 is removed, calls on it give false or null rather than throwing.
    assertFalse(center.restartServer("web2"));
    assertFalse(center.setHotpatchingEnabled("web2", true));
  }

  @Test
  public void listsAndReadsApplications() throws Exception {
    center.upload(archive("shop-1.war", "shop", "1.0", "a.txt", "a"));
    center.upload(archive("shop-2.war", "shop", "1.1", "a.txt", "b"));
    center.upload(archive("blog.war", "my blog", "1", "a.txt", "a"));
    center.deploy("shop", "1.0", "/shop", Arrays.asList("web1"));

    // Applications are listed in upload order, and an id holding a space must come back whole.
    assertEquals(Arrays.asList("shop", "my blog"), list(center.getApplications().keySet()));
    ApplicationInfo shop = center.getApplication("shop");
    assertEquals(Arrays.asList("1.0", "1.1"), list(shop.getVersions()));
    assertEquals("1.1", shop.getLatestVersion().getId());
    assertEquals("1.0", shop.getActiveVersionPerServer().get("web1").getVersionId());
    assertEquals("my blog", center.getApplication("my blog").getId());
    assertNull(center.getApplication("unknown"));
    // A blank id, like an unknown one, gives null.
    assertNull(center.getApplication(" "));
  }
}
