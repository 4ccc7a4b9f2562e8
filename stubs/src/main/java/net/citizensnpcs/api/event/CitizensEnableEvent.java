// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired once Citizens has been enabled and its NPC registry is ready. */
public class CitizensEnableEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
