/*
 * Builds one node of the diff tree from a JSON object, copying its string fields and recursively
 * turning nested "events" and "children" arrays into EventImpl and ItemImpl objects, so a whole
 * subtree is parsed in one constructor call.
 */
package com.talnolio.liverebel.api.impl.diff;

import com.talnolio.liverebel.api.diff.Event;
import com.talnolio.liverebel.api.diff.Item;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ItemImpl implements Item {
    final String level;
    final String path;
    final String element;
    final String direction;
    /**
     * Left null, not empty, when the JSON has no events array; DiffResultImpl.print checks for
     * null before iterating.
     */
    List<Event> events;
    List<Item> children;
    
    public ItemImpl(JSONObject obj) {
        level = (String) obj.get("level");
        path = (String) obj.get("path");
        element = (String) obj.get("element");
        direction = (String) obj.get("direction");
        
        @SuppressWarnings("unchecked")
        List<JSONObject> eventArray = (List<JSONObject>) obj.get("events");
        // A missing array is skipped rather than failing, unlike the required items list in
        // DiffResultImpl.
        if (eventArray != null) {
            events = new ArrayList<Event>(eventArray.size());
            for (JSONObject o : eventArray) {
                events.add(new EventImpl(o));
            }
        }
        
        @SuppressWarnings("unchecked")
        List<JSONObject> childArray = (List<JSONObject>) obj.get("children");
        if (childArray != null) {
            children = new ArrayList<Item>(childArray.size());
            for (JSONObject o : childArray) {
                // Recursion depth follows the nesting depth of the JSON, one constructor frame per
                // level.
                children.add(new ItemImpl(o));
            }
        }
    }

    /**
     * Returns the "level" string read from the JSON.
     */
    public String getMaxLevel() {
        return level;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getElement() {
        return element;
    }

    @Override
    public String getDirection() {
        return direction;
    }

    @Override
    public List<Event> getEvents() {
        return events;
    }


    public List<Item> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "Item {"
                + "level:" + level + ","
                + "path:" + path + ","
                + "element:" + element + ","
                + "direction:" + direction + ","
                + "events:" + events
                + "children:" + children
                + "}";
    }
}
