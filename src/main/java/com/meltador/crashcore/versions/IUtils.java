package com.meltador.crashcore.versions;

import org.bukkit.attribute.Attribute;

/**
 * What differs between server versions; Main.onEnable picks the implementation.
 */
public interface IUtils {

    /**
     * A turn about Y, in radians, applied to the display entities of models.
     */
    double getDisplayAngleOffset();

    /**
     * The attribute of a name as scripts write it, e.g. "generic_max_health"; null when unknown.
     */
    Attribute getAttribute(String name);
}
