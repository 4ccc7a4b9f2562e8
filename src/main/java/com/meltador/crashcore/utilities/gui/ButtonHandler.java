/*
 * Click callback for one GUI button, paired with the item that shows it so the handler can reach
 * that item.
 */
package com.meltador.crashcore.utilities.gui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public abstract class ButtonHandler {
	
	public abstract void onClick(InventoryClickEvent event);

	private ItemStack item;
	
	public ItemStack getItem() {
		return item;
	}
	
	public void setItem(ItemStack item) {
		this.item = item;
	}
}
