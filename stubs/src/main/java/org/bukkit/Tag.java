// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

// A named set of keyed values (e.g. the item tag "minecraft:logs"), handed out by Bukkit.getTag(s).
public interface Tag<T extends Keyed> extends Keyed {
    boolean isTagged(T item);
}
