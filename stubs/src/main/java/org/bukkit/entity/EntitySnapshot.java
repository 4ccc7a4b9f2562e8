// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface EntitySnapshot {
    EntityType getEntityType();

    Entity createEntity(Location to);
}
