/*
 * One change of a diff item, read from a JSON object: its level, description and effect.
 */
package com.talnolio.liverebel.api.impl.diff;

import com.talnolio.liverebel.api.diff.Event;
import com.talnolio.liverebel.api.diff.Level;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

/**
 * Immutable view of one event object: each field is read once in the constructor, and no setter
 * exists.
 */
class EventImpl implements Event {
    final Level level;
    final String description;
    final String effect;

    public EventImpl(JSONObject obj) {
        String name = (String) obj.get("level");
        // A missing "level" key gives a null level, but a name that matches no Level constant
        // makes valueOf throw IllegalArgumentException, so the whole object fails to build.
        level = name == null ? null : Level.valueOf(name);
        description = (String) obj.get("description");
        effect = (String) obj.get("effect");
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getEffect() {
        return effect;
    }

    @Override
    public String toString() {
        // For a level named INFO with description "x" and effect "y", this gives "Event
        // {level:INFO,description:x,effect:y}"; null fields print as "null".
        return "Event {"
                + "level:" + level + ","
                + "description:" + description + ","
                + "effect:" + effect
                + "}";
    }
}
