// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
	private static final HandlerList handlers = new HandlerList();

	public InventoryCloseEvent(InventoryView transaction) {
		super(transaction);
	}

	public final HumanEntity getPlayer() {
		return transaction.getPlayer();
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
