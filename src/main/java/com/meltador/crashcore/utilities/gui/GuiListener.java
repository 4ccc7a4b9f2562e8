/*
 * Routes inventory clicks and closes to the shared registries: clicked items carrying a button id
 * run that button's handler, marked blank items are only blocked, and a closed inventory's close
 * handler runs once and is dropped.
 */
package com.meltador.crashcore.utilities.gui;

import com.meltador.crashcore.Main;

import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiListener implements Listener {

	@EventHandler
	public void onInteract(InventoryClickEvent e) {
        Inventory inv = e.getClickedInventory();
        if (e.getCurrentItem() == null) return;
        if (e.getCurrentItem().getItemMeta() == null) return;
        if (inv == null) return;
        // Only clicks inside the top inventory count, so items in the player's own inventory below
        // are left alone even if they carry the markers.
        if (!e.getInventory().equals(inv)) return;
		
		ItemMeta meta = e.getCurrentItem().getItemMeta();
		NamespacedKey buttonKey = new NamespacedKey(Main.INSTANCE,  "buttonguimaker");
		
		if (meta.getPersistentDataContainer().has(buttonKey, PersistentDataType.INTEGER)) {
			// Cancelling before the handler runs stops the button item from being taken out of the
			// GUI.
			e.setCancelled(true);
			
			int buttonId = meta.getPersistentDataContainer().get(buttonKey, PersistentDataType.INTEGER);
			
			GuiCentral.buttonList.get(buttonId).onClick(e);
			return;
		}

		NamespacedKey blankKey = new NamespacedKey(Main.INSTANCE,  "blankguimaker");
		
		if (meta.getPersistentDataContainer().has(blankKey, PersistentDataType.INTEGER)) {
			e.setCancelled(true);
			
			return;
		}
		
		
	}
	
	@EventHandler
	public void onCloseInventory(InventoryCloseEvent e) {
		if (GuiCentral.closerList.containsKey(e.getInventory())) {
			GuiCentral.closerList.remove(e.getInventory()).onClose(e);
		}
		
	}
}
