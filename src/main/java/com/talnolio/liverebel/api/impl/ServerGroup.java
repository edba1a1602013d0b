/*
 * A group of servers read from the command center's JSON: its name, description, servers and
 * child groups.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.shaded.json.simple.JSONArray;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one server group from a JSON object by copying its name and description and its
 * "serverIds" and "groupNames" arrays into lists, which the getters hand out as they are.
 */
public class ServerGroup {
  private final String name;
  private final String description;
  private final List<String> serverIds = new ArrayList<String>();
  private final List<String> groupNames = new ArrayList<String>();

  @SuppressWarnings("unchecked")
  public ServerGroup(JSONObject obj) {
    this.name = (String) obj.get("name");
    this.description = (String) obj.get("description");
    // An absent array leaves its list empty rather than null; addAll copies the raw elements
    // unchecked, so a non-string entry only fails when it is read as a String.
    JSONArray servers = (JSONArray) obj.get("serverIds");
    if (servers != null)
      serverIds.addAll(servers);
    JSONArray groups = (JSONArray) obj.get("groupNames");
    if (groups != null)
      groupNames.addAll(groups);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns the internal list itself, so a caller's changes show up in this group.
   */
  public List<String> getServerIds() {
    return serverIds;
  }

  public List<String> getGroupNames() {
    return groupNames;
  }

  @Override
  public String toString() {
    return "Group {name:" + name + ",description:" + description + ",serverIds:" + serverIds + ",groupNames:"
        + groupNames + "}";
  }
}
