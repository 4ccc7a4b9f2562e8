// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem;

import org.bukkit.NamespacedKey;

/** The add-on's main class, reduced to the key its items keep their tags under (one newline-separated string). */
public class Main {

    public static final NamespacedKey TAG_KEY = new NamespacedKey("crashitem", "tags");
}
