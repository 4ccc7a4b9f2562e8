// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.ai.speech.SpeechController;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface NPC {

    /** Spawns the NPC's entity at the location; false if it is already spawned. */
    boolean spawn(Location location);

    /** Despawns the NPC and removes it from its registry. */
    void destroy();

    /** The spawned entity, or null. */
    Entity getEntity();

    Navigator getNavigator();

    SpeechController getDefaultSpeechController();
}
