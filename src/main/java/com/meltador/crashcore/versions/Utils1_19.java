package com.meltador.crashcore.versions;

import org.bukkit.attribute.Attribute;

/**
 * 1.19.x: item displays show the item turned half a turn from later versions, so models turn
 * it back. Attributes are the enum constants with the GENERIC_ prefix.
 */
public class Utils1_19 implements IUtils {

    @Override
    public double getDisplayAngleOffset() {
        return Math.PI;
    }

    @Override
    public Attribute getAttribute(String name) {
        try {
            return Attribute.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
