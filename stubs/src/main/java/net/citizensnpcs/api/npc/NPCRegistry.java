// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface NPCRegistry {

    NPC createNPC(EntityType type, String name);

    /** The NPC whose spawned entity this is, or null. */
    NPC getNPC(Entity entity);

    boolean isNPC(Entity entity);
}
