// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public interface CitizensPlugin {

    NPCRegistry getNPCRegistry();
}
