/*
 * Named animation that lasts 40 ticks by default and holds one timeline element per animated part;
 * getElement returns the first element whose id matches, or null when none does.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Animation implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public int tickDurations;
    public List<AnimationElement> elements;

    public Animation(String id) {
        this.id = id;
        this.tickDurations = 40;
        elements = new ArrayList<>();
    }

    public AnimationElement getElement(String id) {
        for (AnimationElement ae : elements) {
            if (ae.id.equals(id)) {
                return ae;
            }
        }

        return null;
    }
}
