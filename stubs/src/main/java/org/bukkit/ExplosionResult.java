// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

public enum ExplosionResult {
    KEEP,
    DESTROY,
    DESTROY_WITH_DECAY,
    TRIGGER_BLOCK
}
