/*
 * Part of the stand-in for the command center server (tests and examples only; not part of the
 * library). Holds everything the stand-in knows, in memory, and answers each request of the REST
 * contract (shared/contract.md) from it. A reply is a String (sent as text) or a Map or List (sent
 * as JSON); a refused request throws Refusal. The caller holds one lock around handle().
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class Center {
  /** The stand-in's first version, active until a command center update, and offered to the agents. */
  static final String VERSION = "2.5";
  private static final List<String> LEVELS = Arrays.asList("INFO", "WARNING", "ERROR");
  private static final List<String> GROUP_ACTIONS =
      Arrays.asList("createGroup", "add", "remove", "delete", "index", "expand");
  private static final List<String> CENTER_ACTIONS = Arrays.asList("download", "remove", "execute", "update");

  private static final class Server {
    final String id;
    String agentVersion = "1.0";
    boolean hotpatch = true;

    Server(String id) {
      this.id = id;
    }
  }

  private static final class App {
    final String id;
    /** Version id to its listing, oldest first. */
    final Map<String, Map<String, Long>> versions = new LinkedHashMap<String, Map<String, Long>>();
    /** Server id to the version active there. */
    final Map<String, String> deployed = new LinkedHashMap<String, String>();
    final Set<String> editing = new HashSet<String>();
    /** Server id to the virtual host name that the deploy there sent. */
    final Map<String, String> virtualHosts = new HashMap<String, String>();

    App(String id) {
      this.id = id;
    }
  }

  private static final class Group {
    final String name;
    final String description;
    final Set<String> servers = new LinkedHashSet<String>();
    final Set<String> children = new LinkedHashSet<String>();

    Group(String name, String description) {
      this.name = name;
      this.description = description;
    }
  }

  private static final class Update {
    final long id;
    final String app;
    final String version;
    final Set<String> targets;
    final List<String> log = new ArrayList<String>();
    boolean paused;
    boolean canceled;
    boolean finished;

    Update(long id, String app, String version, Set<String> targets) {
      this.id = id;
      this.app = app;
      this.version = version;
      this.targets = targets;
    }
  }

  private final Map<String, Server> servers = new LinkedHashMap<String, Server>();
  private final Map<String, App> apps = new LinkedHashMap<String, App>();
  private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
  private final Map<Long, Update> updates = new LinkedHashMap<Long, Update>();
  private final Map<String, List<String>> tasks = new HashMap<String, List<String>>();
  private final Map<String, String> traces = new HashMap<String, String>();
  private final Map<String, Map<String, Object>> centerVersions = new LinkedHashMap<String, Map<String, Object>>();
  private final List<Object> installerExecutions = new ArrayList<Object>();
  private String centerActive = VERSION;
  private String centerPrepared;
  private String agentActive = "1.0";
  private String agentDownloaded;
  private String primary;
  private Long lastSync;
  /** One counter for updates, tasks and installer executions. */
  private long nextId = 1;

  Center(List<String> serverIds) {
    for (String id : serverIds) {
      servers.put(id, new Server(id));
    }
    centerVersions.put(VERSION, centerVersion(VERSION, null));
  }

  Object handle(Request r) {
    if (r.is("GET", "help", "isup")) {
      return "";
    }
    if (r.is("GET", "about", "getVersion")) {
      return centerActive;
    }
    // Servers
    if (r.is("GET", "servers")) {
      return serverInfos(servers.keySet());
    }
    if (r.is("GET", "servers", "saveOptions")) {
      server(r.need("serverId")).hotpatch = r.flag("hotpatch");
      return "";
    }
    if (r.is("GET", "servers", "*", "info")) {
      return serverInfo(server(r.seg(1)));
    }
    if (r.is("GET", "servers", "*", "restart")) {
      // Only checks that the server exists; nothing is restarted here, whereas a real command
      // center restarts the server.
      server(r.seg(1));
      return "";
    }
    if (r.is("DELETE", "servers", "*")) {
      return removeServer(server(r.seg(1)).id);
    }
    // Applications and versions
    if (r.is("GET", "apps")) {
      List<Object> list = new ArrayList<Object>();
      for (App app : apps.values()) {
        list.add(appInfo(app));
      }
      return list;
    }
    if (r.is("GET", "apps", "*", "versions")) {
      return appInfo(app(r.seg(1)));
    }
    if (r.is("POST", "apps", "upload")) {
      return upload(Archive.read(r.needFile("file").bytes));
    }
    if (r.is("POST", "apps", "upload-diff")) {
      return uploadDiff(r, false);
    }
    if (r.is("POST", "apps", "upload-simple-diff")) {
      return uploadDiff(r, true);
    }
    if (r.is("GET", "apps", "*", "*", "listing")) {
      App app = app(r.seg(1));
      return Json.obj("applicationId", app.id, "versionId", r.seg(2), "files", listing(app, r.seg(2)));
    }
    if (r.is("GET", "apps", "*", "diff", "*", "*")) {
      return compare(app(r.seg(1)), r.seg(3), r.seg(4));
    }
    if (r.is("GET", "apps", "*", "*", "delete")) {
      return removeVersion(app(r.seg(1)), r.seg(2));
    }
    if (r.is("POST", "Applications", "delete")) {
      apps.remove(app(r.need("appId")).id);
      return "";
    }
    if (r.is("POST", "Applications", "enableEditVersionMode")) {
      return editMode(r, false);
    }
    if (r.is("POST", "Applications", "finishEditVersionUpdate")) {
      return editMode(r, true);
    }
    // Updates
    if (r.is("PUT POST", "apps", "*", "switch", "*")) {
      return startUpdate(r, app(r.seg(1)), r.seg(3));
    }
    if (r.is("GET", "activation", "determineActivationStrategy")) {
      return strategy(r);
    }
    if (r.is("GET", "activation", "status")) {
      Update u = known(updates.get(r.id("id")), "update " + r.id("id"));
      // Warnings and errors are fixed false here, whatever the update did, unlike a real command
      // center, which reports what happened on the servers.
      return Json.obj("id", u.id, "log", String.join("\n", u.log), "paused", u.paused, "canceled", u.canceled,
          "finished", u.finished, "warnings", false, "errors", false);
    }
    if (r.is("GET", "activation", "resume")) {
      Update u = pausedUpdate(r.id("id"));
      u.paused = false;
      u.log.add("resumed");
      apply(u);
      return "";
    }
    if (r.is("GET", "activation", "cancel")) {
      Update u = pausedUpdate(r.id("id"));
      u.paused = false;
      u.canceled = true;
      u.log.add("canceled; no server changed");
      return "";
    }
    if (r.is("GET", "Activation", "listPausedActivations")) {
      List<Object> ids = new ArrayList<Object>();
      for (Update u : updates.values()) {
        if (u.paused) {
          ids.add(u.id);
        }
      }
      return ids;
    }
    // Deploy and undeploy tasks
    if (r.is("POST", "Deploy", "deploy")) {
      return deploy(r);
    }
    if (r.is("POST", "Undeploy", "undeploy")) {
      return undeploy(r);
    }
    if (r.is("GET", "tasks", "*", "log")) {
      return Json.obj("log", known(tasks.get(r.seg(1)), "task " + r.seg(1)));
    }
    // Failover
    if (r.is("POST", "Fallback", "saveNewConf")) {
      if (r.param("host") == null || r.param("authToken") == null) {
        throw new Refusal(409, "A primary needs a host and an authToken");
      }
      primary = r.param("host") + ":" + r.param("port", "");
      return "";
    }
    if (r.is("GET", "Fallback", "syncNow")) {
      // Only records the time; no configuration is copied to a primary here, unlike a real sync.
      lastSync = System.currentTimeMillis();
      return "";
    }
    if (r.is("POST", "Fallback", "lastSyncTime")) {
      return lastSync == null ? "" : String.valueOf(lastSync);
    }
    if (r.is("GET", "Fallback", "checkPrimary")) {
      return String.valueOf(primary != null);
    }
    // Licences: the stand-in refuses every one
    if (r.is("POST", "Licensing", "countSeats") || r.is("POST", "Licensing", "deleteAll")) {
      return "0";
    }
    if (r.is("POST", "Licensing", "upload")) {
      return "false";
    }
    // Server groups
    if (r.is("POST", "ServerGroups", "*") && GROUP_ACTIONS.contains(r.seg(1))) {
      return groups(r, r.seg(1));
    }
    // Traces
    if (r.is("POST", "apps", "uploadMetadata")) {
      String text = new String(r.needFile("file").bytes, StandardCharsets.UTF_8);
      traces.put(r.need("appId") + "\n" + r.need("versionId"), text);
      return "true";
    }
    if (r.is("GET", "apps", "getMetadata")) {
      return known(traces.get(r.need("appId") + "\n" + r.need("versionId")), "trace " + r.need("versionId"));
    }
    // Updates of the command center and of the agents
    if (r.is("GET", "CenterUpdate")) {
      return Json.obj("activeVersion", centerActive, "preparedVersion", centerPrepared,
          "versions", new ArrayList<Object>(centerVersions.values()));
    }
    if (r.is("POST", "CenterUpdate", "upload")) {
      return centerUpload(r.needFile("file"));
    }
    if (r.is("PUT", "CenterUpdate", "*") && CENTER_ACTIONS.contains(r.seg(1))) {
      return centerUpdate(r.seg(1), r.need("id"));
    }
    if (r.is("GET", "AgentUpdate") || r.is("PUT", "AgentUpdate", "download") || r.is("PUT", "AgentUpdate", "update")) {
      return agentUpdate(r);
    }
    if (r.is("GET", "installers", "json")) {
      return Json.obj("executions", installerExecutions);
    }
    throw notFound(r);
  }

  private static Refusal notFound(Request r) {
    return new Refusal(404, "Not found: " + r.method + " /" + String.join("/", r.path));
  }

  // ---- lookups (404 for an unknown id)

  private static <T> T known(T value, String what) {
    if (value == null) {
      throw new Refusal(404, "No " + what);
    }
    return value;
  }

  private Server server(String id) {
    return known(servers.get(id), "server " + id);
  }

  private App app(String id) {
    return known(apps.get(id), "application " + id);
  }

  private Map<String, Long> listing(App app, String version) {
    return known(app.versions.get(version), "version " + version + " of application " + app.id);
  }

  private Group group(String name) {
    return known(groups.get(name), "server group " + name);
  }

  private Update pausedUpdate(long id) {
    Update u = known(updates.get(id), "update " + id);
    if (!u.paused) {
      throw new Refusal(409, "Update " + id + " is not paused");
    }
    return u;
  }

  // ---- servers

  private Map<String, Object> serverInfo(Server s) {
    // Connection and refresh flags are fixed true and virtual hosts fixed unsupported here,
    // whatever happens to the server; a real command center reports each server's actual state.
    return Json.obj("id", s.id, "name", s.id, "agentVersion", s.agentVersion, "connected", true,
        "daemonConnected", true, "refreshed", true, "virtualHostsSupported", false,
        "virtualHostNames", Collections.emptyList());
  }

  private List<Object> serverInfos(Collection<String> ids) {
    List<Object> list = new ArrayList<Object>();
    for (String id : ids) {
      list.add(serverInfo(servers.get(id)));
    }
    return list;
  }

  private String removeServer(String id) {
    servers.remove(id);
    for (App app : apps.values()) {
      forget(app, id);
    }
    for (Group g : groups.values()) {
      g.servers.remove(id);
    }
    return "";
  }

  /**
   * The servers named by serverIds, then those of groupNames and their child groups, each once;
   * when neither is sent, the servers where the application runs (none for a null one).
   */
  private Set<String> targets(Request r, App orDeployedOf) {
    Set<String> targets = new LinkedHashSet<String>();
    for (String id : r.all("serverIds")) {
      targets.add(server(id).id);
    }
    for (String name : r.all("groupNames")) {
      expand(group(name), targets, new HashSet<String>());
    }
    if (!targeted(r) && orDeployedOf != null) {
      targets.addAll(orDeployedOf.deployed.keySet());
    }
    return targets;
  }

  private static boolean targeted(Request r) {
    return !r.all("serverIds").isEmpty() || !r.all("groupNames").isEmpty();
  }

  private void expand(Group g, Set<String> into, Set<String> seen) {
    if (seen.add(g.name)) {
      into.addAll(g.servers);
      for (String child : g.children) {
        if (groups.containsKey(child)) {
          expand(groups.get(child), into, seen);
        }
      }
    }
  }

  // ---- applications and versions

  private Map<String, Object> appInfo(App app) {
    List<Object> active = new ArrayList<Object>();
    for (Map.Entry<String, String> e : app.deployed.entrySet()) {
      active.add(Json.obj("server", e.getKey(), "version", e.getValue(), "virtualHostNames", hosts(app, e.getKey())));
    }
    return Json.obj("id", app.id, "versions", new ArrayList<String>(app.versions.keySet()),
        "activeVersionPerServer", active);
  }

  private static List<String> hosts(App app, String server) {
    String host = app.virtualHosts.get(server);
    return host == null ? Collections.<String>emptyList() : Collections.singletonList(host);
  }

  /** Forgets the application on the server: its version, edit mode and virtual host; returns the version. */
  private static String forget(App app, String server) {
    app.editing.remove(server);
    app.virtualHosts.remove(server);
    return app.deployed.remove(server);
  }

  private static Refusal duplicate(String app, String version) {
    return new Refusal(409, "Version " + version + " of application " + app + " already exists");
  }

  private Object upload(Archive archive) {
    if (archive.application == null) {
      throw new Refusal(400, "The archive has no liverebel.xml");
    }
    App app = apps.get(archive.application);
    if (app == null) {
      app = new App(archive.application);
      apps.put(app.id, app);
    } else if (app.versions.containsKey(archive.version)) {
      throw duplicate(app.id, archive.version);
    }
    app.versions.put(archive.version, archive.files);
    return Json.obj("webAppId", app.id, "version", archive.version);
  }

  /** A new version: the base listing with the diff's files put and its removed paths dropped. */
  private Object uploadDiff(Request r, boolean simple) {
    App app = app(r.need("appId"));
    Map<String, Long> base = listing(app, r.need("from"));
    Archive diff = Archive.read(r.needFile("diff").bytes);
    String version = simple ? r.need("verId") : diff.version;
    if (version == null) {
      throw new Refusal(400, "The diff has no liverebel.xml naming the new version");
    }
    if (app.versions.containsKey(version)) {
      throw duplicate(app.id, version);
    }
    Map<String, Long> files = new TreeMap<String, Long>(base);
    files.putAll(diff.files);
    files.keySet().removeAll(diff.removed);
    app.versions.put(version, files);
    return Json.obj("webAppId", app.id, "version", version);
  }

  private Object compare(App app, String from, String to) {
    Map<String, Long> old = listing(app, from);
    Map<String, Long> now = listing(app, to);
    Set<String> paths = new TreeSet<String>(old.keySet());
    paths.addAll(now.keySet());
    String max = "INFO";
    List<Object> items = new ArrayList<Object>();
    for (String path : paths) {
      Long before = old.get(path);
      Long after = now.get(path);
      String level;
      String direction;
      String effect;
      if (before == null) {
        level = "INFO";
        direction = "ADDED";
        effect = "only in version " + to;
      } else if (after == null) {
        level = "ERROR";
        direction = "REMOVED";
        effect = "only in version " + from;
      } else if (!before.equals(after)) {
        level = "WARNING";
        direction = "CHANGED";
        effect = "CRC-32 differs between versions " + from + " and " + to;
      } else {
        continue;
      }
      if (LEVELS.indexOf(level) > LEVELS.indexOf(max)) {
        max = level;
      }
      Object event = Json.obj("level", level, "description", "File " + direction.toLowerCase(), "effect", effect);
      items.add(Json.obj("level", level, "path", path, "direction", direction, "events", Collections.singletonList(event)));
    }
    return Json.obj("maxLevel", max, "items", items);
  }

  private String removeVersion(App app, String version) {
    listing(app, version);
    app.versions.remove(version);
    for (String server : new ArrayList<String>(app.deployed.keySet())) {
      if (app.deployed.get(server).equals(version)) {
        forget(app, server);
      }
    }
    return "";
  }

  /** Starts edit mode on a server, or finishes it by making verId from the version active there. */
  private Object editMode(Request r, boolean finish) {
    App app = app(r.need("appId"));
    String server = server(r.need("serverId")).id;
    String active = app.deployed.get(server);
    if (active == null) {
      throw new Refusal(409, "Application " + app.id + " is not deployed on server " + server);
    }
    if (!finish) {
      app.editing.add(server);
    } else {
      String version = r.need("verId");
      if (!app.editing.contains(server)) {
        throw new Refusal(409, "Application " + app.id + " is not in edit mode on server " + server);
      }
      if (app.versions.containsKey(version)) {
        throw duplicate(app.id, version);
      }
      // The new version copies the active listing unchanged, so an edit never shows as a changed
      // file here, unlike a real command center, which keeps what was edited on the server.
      app.versions.put(version, new TreeMap<String, Long>(app.versions.get(active)));
      app.deployed.put(server, version);
      app.editing.remove(server);
    }
    List<Object> locals = new ArrayList<Object>();
    for (Map.Entry<String, String> e : app.deployed.entrySet()) {
      // dirty is fixed false and localPath made up here, for any server.
      locals.add(Json.obj("serverId", e.getKey(), "activeVersionId", e.getValue(),
          "virtualHostNames", hosts(app, e.getKey()), "editMode", app.editing.contains(e.getKey()), "dirty", false,
          "localPath", "/standin/" + e.getKey() + "/" + app.id, "urls", Collections.emptyList()));
    }
    return Json.obj("id", app.id, "versions", new ArrayList<String>(app.versions.keySet()), "localInfos", locals);
  }

  // ---- updates (switch) and tasks (deploy, undeploy)

  private static List<String> scripts(Request r) {
    List<String> lines = new ArrayList<String>();
    if (r.flag("disableScripts")) {
      lines.add("scripts disabled");
    } else if (r.file("scriptsDescriptionFile") != null) {
      lines.add("scripts described by " + r.file("scriptsDescriptionFile").fileName);
      if (r.file("scriptEntriesArchive") != null) {
        lines.add("script entries from " + r.file("scriptEntriesArchive").fileName);
      }
    } else {
      lines.add("scripts enabled");
    }
    return lines;
  }

  private Object startUpdate(Request r, App app, String version) {
    listing(app, version);
    Set<String> targets = targets(r, app);
    Update u = new Update(nextId++, app.id, version, targets);
    u.log.add("update " + u.id + " of " + app.id + " to version " + version + " on servers " + targets);
    u.log.add("mode " + r.param("mode", "HOTPATCH"));
    if (r.flag("offline")) {
      u.log.add("offline");
    }
    if (r.param("timeoutSeconds") != null) {
      u.log.add("timeout " + r.param("timeoutSeconds") + " s");
    }
    u.log.addAll(scripts(r));
    updates.put(u.id, u);
    tasks.put(String.valueOf(u.id), u.log);
    if (r.flag("pause")) {
      u.paused = true;
      u.log.add("paused before switching");
    } else {
      apply(u);
    }
    return Json.obj("id", u.id);
  }

  /**
   * The switch happens inside the request that starts or resumes it, so an unpaused update is
   * finished before its id is returned; a real command center applies the version on the servers
   * themselves.
   */
  private void apply(Update u) {
    App app = apps.get(u.app);
    for (String server : u.targets) {
      if (app != null && app.versions.containsKey(u.version) && servers.containsKey(server)) {
        app.deployed.put(server, u.version);
        u.log.add(server + " now runs " + u.app + " " + u.version);
      }
    }
    u.finished = true;
    u.log.add("finished");
  }

  private String strategy(Request r) {
    App app = app(r.need("appId"));
    listing(app, r.need("verId"));
    Collection<String> targets = r.all("serverIds").isEmpty() ? app.deployed.keySet() : r.all("serverIds");
    for (String id : targets) {
      if (!server(id).hotpatch) {
        return "OFFLINE";
      }
    }
    return "HOTPATCH";
  }

  private Object deploy(Request r) {
    App app = app(r.need("appId"));
    String version = r.need("verId");
    listing(app, version);
    Set<String> targets = targets(r, null);
    String filePath = r.param("filePath");
    if (filePath == null && !targeted(r)) {
      throw new Refusal(400, "Deploy needs serverIds, groupNames or filePath");
    }
    long id = nextId++;
    List<String> log = new ArrayList<String>();
    tasks.put(String.valueOf(id), log);
    log.add("deploy " + app.id + " " + version + (!targeted(r) ? " to the file servers" : " to servers " + targets));
    if (r.param("path") != null) {
      log.add("path " + r.param("path"));
    }
    if (filePath != null) {
      log.add("filePath " + filePath);
    }
    if (r.param("virtualHostName") != null) {
      log.add("virtualHostName " + r.param("virtualHostName"));
    }
    log.addAll(scripts(r));
    // Only the in-memory record changes; a deploy to file servers writes no file here, unlike a
    // real deploy.
    for (String server : targets) {
      app.deployed.put(server, version);
      app.virtualHosts.put(server, r.param("virtualHostName"));
      log.add(server + " now runs " + app.id + " " + version);
    }
    log.add("done");
    return Json.obj("id", id);
  }

  private Object undeploy(Request r) {
    App app = app(r.need("appId"));
    Set<String> targets = targets(r, app);
    long id = nextId++;
    List<String> log = new ArrayList<String>();
    tasks.put(String.valueOf(id), log);
    log.add("undeploy " + app.id + " from servers " + targets);
    log.addAll(scripts(r));
    for (String server : targets) {
      log.add(server + (forget(app, server) != null ? " no longer runs " : " did not run ") + app.id);
    }
    log.add("done");
    return Json.obj("id", id);
  }

  // ---- server groups

  private Object groups(Request r, String action) {
    if (action.equals("index")) {
      String filter = r.param("name", "");
      List<Object> list = new ArrayList<Object>();
      for (Group g : groups.values()) {
        if (g.name.contains(filter)) {
          list.add(Json.obj("name", g.name, "description", g.description, "serverIds", g.servers, "groupNames", g.children));
        }
      }
      return list;
    }
    String name = r.need("name");
    if (action.equals("expand")) {
      Set<String> ids = new LinkedHashSet<String>();
      expand(group(name), ids, new HashSet<String>());
      return serverInfos(ids);
    }
    for (String id : r.all("serverIds")) {
      server(id);
    }
    Group g = groups.get(name);
    if (action.equals("createGroup")) {
      if (g != null) {
        return "false";
      }
      g = new Group(name, r.param("description"));
      g.servers.addAll(r.all("serverIds"));
      groups.put(name, g);
    } else if (g == null || !groups.keySet().containsAll(r.all("groupNames"))) {
      return "false";
    } else if (action.equals("add")) {
      g.servers.addAll(r.all("serverIds"));
      g.children.addAll(r.all("groupNames"));
    } else if (action.equals("remove")) {
      g.servers.removeAll(r.all("serverIds"));
      g.children.removeAll(r.all("groupNames"));
    } else {
      groups.remove(name);
      for (Group other : groups.values()) {
        other.children.remove(name);
      }
    }
    return "true";
  }

  // ---- updates of the command center and of the agents

  private static Map<String, Object> centerVersion(String id, Long length) {
    return Json.obj("id", id, "downloaded", true, "snapshot", false, "length", length,
        "releaseDate", System.currentTimeMillis());
  }

  /** An uploaded command center version: its id is the file name less its extension. */
  private Object centerUpload(Request.Part file) {
    String id = file.fileName.replaceAll(".*[/\\\\]", "");
    if (id.lastIndexOf('.') > 0) {
      id = id.substring(0, id.lastIndexOf('.'));
    }
    Map<String, Object> v = centerVersion(id, (long) file.bytes.length);
    centerVersions.put(id, v);
    return v;
  }

  private Object centerUpdate(String action, String id) {
    Map<String, Object> v = centerVersions.get(id);
    if (action.equals("download")) {
      if (v == null) {
        v = centerVersion(id, null);
        centerVersions.put(id, v);
      }
      v.put("downloaded", true);
      return v;
    }
    known(v, "command center version " + id);
    if (action.equals("remove")) {
      centerVersions.remove(id);
    } else if (action.equals("execute")) {
      centerPrepared = id;
    } else {
      // Only the reported active version changes; nothing is installed here, unlike a real command
      // center update.
      centerActive = id;
    }
    if (!action.equals("execute") && id.equals(centerPrepared)) {
      centerPrepared = null;
    }
    return "";
  }

  private Object agentUpdate(Request r) {
    if (r.is("PUT", "AgentUpdate", "download")) {
      agentDownloaded = VERSION;
    } else if (r.is("PUT", "AgentUpdate", "update")) {
      if (agentDownloaded == null) {
        throw new Refusal(409, "No agent version is downloaded");
      }
      agentActive = agentDownloaded;
      for (Server s : servers.values()) {
        // Every server gets the new agent version at once, with an execution holding only an id; a
        // real agent update runs an installer on each server.
        s.agentVersion = agentActive;
        installerExecutions.add(Json.obj("id", String.valueOf(nextId++)));
      }
    }
    return Json.obj("activeVersion", agentActive, "preparedVersion", null, "downloadedVersion", agentDownloaded,
        "downloadableVersion", VERSION);
  }
}
