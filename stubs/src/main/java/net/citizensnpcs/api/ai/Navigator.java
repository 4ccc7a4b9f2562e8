// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.ai;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface Navigator {

    void setPaused(boolean paused);

    /** The point being walked to (an entity target's current location), or null when not navigating. */
    Location getTargetAsLocation();

    NavigatorParameters getLocalParameters();

    /** Walks to the location; null cancels. */
    void setTarget(Location target);

    /** Follows the entity, attacking it when aggressive; null cancels. */
    void setTarget(Entity target, boolean aggressive);

    /** The entity being followed, or null. */
    EntityTarget getEntityTarget();
}
