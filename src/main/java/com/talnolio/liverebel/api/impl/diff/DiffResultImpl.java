/*
 * Turns a diff result JSON object into a maximum level and a tree of ItemImpl nodes, then prints
 * that tree as indented text. The constructor builds every item at once, getCompatibility derives
 * its answer from the stored level, and print walks the items depth-first, recursing into children
 * with a longer prefix.
 */
package com.talnolio.liverebel.api.impl.diff;

import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.diff.Event;
import com.talnolio.liverebel.api.diff.Item;
import com.talnolio.liverebel.api.diff.Level;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiffResultImpl implements DiffResult {
    
    final Level maxLevel;
    final List<Item> items;

    @SuppressWarnings("unchecked")
    public DiffResultImpl(JSONObject obj) {
        String name = (String) obj.get("maxLevel");
        // An absent maxLevel stays null, which makes getCompatibility return null; an unknown name
        // makes Level.valueOf throw IllegalArgumentException.
        maxLevel = name == null ? null : Level.valueOf(name);
        
        // The items list is required: if the key is missing, array.size() throws
        // NullPointerException.
        List<JSONObject> array = (List<JSONObject>) obj.get("items");
        items = new ArrayList<Item>(array.size());
        for (JSONObject o : array) {
            items.add(new ItemImpl(o));
        }
    }
    
    public Level getMaxLevel() {
        return maxLevel;
    }
    
    @Override
    public String getCompatibility() {
        return maxLevel == null ? null : maxLevel.getCompatibility();
    }

    @Override
    public List<Item> getItems() {
        return items;
    }
    

    @Override
    public String toString() {
        return "Item {"
                + "maxLevel:" + maxLevel + ","
                + "items:" + items
                + "}";
    }

    @Override
    public void print(PrintStream out) {
        out.print("Compatibility: ");
        out.println(getCompatibility());
        out.println();
        print(items, out);
        
    }
    
    private static void print(List<Item> items, PrintStream out) {
        print(items, "", out);
    }
    
    /**
     * Each nesting level adds two spaces to the prefix, so a grandchild line starts with four
     * spaces. An item line shows direction then path, falling back to element when path is null;
     * each event line shows level, description and effect, with a null effect printed as empty
     * text.
     */
    private static void print(List<Item> items, String prefix, PrintStream out) {
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            
            if (item.getPath() != null) {
                out.format("%s%s\t%s%n", prefix, item.getDirection(), item.getPath());
            }
            else {
                out.format("%s%s\t%s%n", prefix, item.getDirection(), item.getElement());
            }
            
            List<Event> events = item.getEvents();
            if (events != null) {
                for (Event event : events) {
                    out.format("%s - %s\t%s\t%s%n", prefix, event.getLevel(), event.getDescription(), toString(event.getEffect()));
                }
            }

            List<Item> children = item.getChildren();
            if (children != null) {
                out.println();
                print(children, prefix + "  ", out);
            }

            // The blank line only separates siblings, so none follows the last item at a level.
            if (it.hasNext()) {
                out.println();
            }
        }
    }
    
    private static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
    
}
