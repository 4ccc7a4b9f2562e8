// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private boolean cancel;
	protected Entity clickedEntity;
	private final EquipmentSlot hand;

	public PlayerInteractEntityEvent(Player who, Entity clickedEntity) {
		this(who, clickedEntity, EquipmentSlot.HAND);
	}

	public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
		super(who);
		this.clickedEntity = clickedEntity;
		this.hand = hand;
	}

	public Entity getRightClicked() {
		return clickedEntity;
	}

	public EquipmentSlot getHand() {
		return hand;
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
