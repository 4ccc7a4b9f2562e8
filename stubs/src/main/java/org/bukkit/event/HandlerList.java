// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event;

// One per event class (shared by subclasses that don't declare their own); the server keys its listeners by it.
public class HandlerList {
}
