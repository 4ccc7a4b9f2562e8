// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private boolean cancel;
	private String kickReason;
	private String leaveMessage;

	public PlayerKickEvent(Player playerKicked, String kickReason, String leaveMessage) {
		super(playerKicked);
		this.kickReason = kickReason;
		this.leaveMessage = leaveMessage;
	}

	public String getReason() {
		return kickReason;
	}

	public String getLeaveMessage() {
		return leaveMessage;
	}

	public boolean isCancelled() {
		return cancel;
	}

	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
