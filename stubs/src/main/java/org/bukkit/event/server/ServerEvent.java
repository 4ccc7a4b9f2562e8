// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
	public ServerEvent() {
	}

	public ServerEvent(boolean isAsync) {
		super(isAsync);
	}
}
