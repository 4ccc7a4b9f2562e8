/*
 * Keyframe at one tick mapping property names to their values; the map starts empty.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AnimationInstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public int tick;
    public Map<String, AnimationValue> properties;

    public AnimationInstant(int tick) {
        this.tick = tick;
        properties = new HashMap<>();
    }

}
