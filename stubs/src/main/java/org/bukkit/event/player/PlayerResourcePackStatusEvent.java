// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
	private static final HandlerList handlers = new HandlerList();
	private final UUID id;
	private final Status status;

	public PlayerResourcePackStatusEvent(Player who, UUID id, Status resourcePackStatus) {
		super(who);
		this.id = id;
		status = resourcePackStatus;
	}

	public UUID getID() {
		return id;
	}

	public Status getStatus() {
		return status;
	}

	public enum Status {
		SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
