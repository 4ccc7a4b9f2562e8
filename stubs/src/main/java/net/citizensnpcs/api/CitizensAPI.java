// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {

    private static CitizensPlugin implementation;

    private CitizensAPI() {
    }

    /** Set by the Citizens plug-in when enabled. */
    public static void setImplementation(CitizensPlugin plugin) {
        implementation = plugin;
    }

    public static NPCRegistry getNPCRegistry() {
        if (implementation == null) throw new IllegalStateException("Citizens is not enabled");
        return implementation.getNPCRegistry();
    }
}
