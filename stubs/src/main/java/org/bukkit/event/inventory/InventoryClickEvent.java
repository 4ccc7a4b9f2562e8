// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
	private static final HandlerList handlers = new HandlerList();
	private final InventoryType.SlotType slotType;
	private final int rawSlot;
	private final ClickType click;
	private final InventoryAction action;

	public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
		super(view);
		slotType = type;
		rawSlot = slot;
		this.click = click;
		this.action = action;
	}

	// Raw slots count through the top inventory, then the player's: its 27 storage slots (9..35), then the hotbar (0..8).
	public Inventory getClickedInventory() {
		if (rawSlot < 0) return null;
		return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
	}

	/**
	 * With a 27-slot top inventory, raw slot 30 gives 3 + 9 = 12 and raw slot 54 gives 0. Bukkit
	 * instead takes the view's convertSlot, which also maps armor and crafting slots.
	 */
	public int getSlot() {
		int slot = rawSlot - getView().getTopInventory().getSize();
		if (slot < 0) return rawSlot;
		return slot >= 27 ? slot - 27 : slot + 9;
	}

	public int getRawSlot() {
		return rawSlot;
	}

	public ItemStack getCurrentItem() {
		return slotType == InventoryType.SlotType.OUTSIDE ? null : getClickedInventory().getItem(getSlot());
	}

	public InventoryType.SlotType getSlotType() {
		return slotType;
	}

	public ClickType getClick() {
		return click;
	}

	public InventoryAction getAction() {
		return action;
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
