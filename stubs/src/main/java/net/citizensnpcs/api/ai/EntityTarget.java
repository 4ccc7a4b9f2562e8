// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.ai;

import org.bukkit.entity.Entity;

public interface EntityTarget {

    Entity getTarget();

    boolean isAggressive();
}
