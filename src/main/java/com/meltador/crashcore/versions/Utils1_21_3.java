package com.meltador.crashcore.versions;

import org.bukkit.attribute.Attribute;

/**
 * 1.21.3 and later: the attributes lost their GENERIC_ prefix ("generic_max_health" is now
 * "max_health").
 */
public class Utils1_21_3 extends Utils1_20 {

    @Override
    public Attribute getAttribute(String name) {
        return super.getAttribute(name.toUpperCase().replaceFirst("^GENERIC_", ""));
    }
}
