package com.meltador.crashcore.utilities.gui;

import com.meltador.crashcore.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Buttons are tagged with a random id under "buttonguimaker" and fillers with 0 under
 * "blankguimaker". GuiListener dispatches clicks by these tags.
 */
public class SimpleGui {
	private Inventory inv;
	
	private List<Integer> buttonIds = new ArrayList<Integer>();
	
	public SimpleGui(int size, String title) {
		inv = Bukkit.createInventory(null, size, title);
	}
	
	/**
	 * Fill gui with ItemStack
	 * @param item the ItemStack that fill the gui
	 */
	public void fill(ItemStack item) {
		// Tags the caller's item and overwrites every slot, so call this before adding buttons or
		// items.
		ItemMeta meta = item.getItemMeta();
		NamespacedKey key = new NamespacedKey(Main.INSTANCE, "blankguimaker");
		meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 0);
		item.setItemMeta(meta);
		for (int i = 0;i < inv.getSize();i++) {
			inv.setItem(i, item); // add all itemstack to inventory
		}
	}
	
	/**
	 * get the inventory
	 * @return inventory of the GUI
	 */
	public Inventory getInventory() {
		return inv;
	}
	
	/**
	 * add a button to the gui
	 * @param slot the place of the item in the gui
	 * @param item the item that act like a button
	 * @param buttonHandler the method that run if you play click on the item
	 */
	public void addButton(int slot, ItemStack item, ButtonHandler buttonHandler) {
		Random random = new Random();
		
		// The id is non-negative and below Integer.MAX_VALUE. The loop retries until the id is
		// unused across all GUIs.
		int id = random.nextInt(Integer.MAX_VALUE); // generate a random integer
		
		// if integer is already present we generate another integer
		while (GuiCentral.buttonList.containsKey(id)) {
			id = random.nextInt(Integer.MAX_VALUE);
		}
		
		ItemMeta meta = item.getItemMeta(); // get the metadata of the item
		NamespacedKey key = new NamespacedKey(Main.INSTANCE, "buttonguimaker");
		// Tagging changes the caller's item. Reusing one item for two buttons leaves the first
		// button with the second id.
		meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, id); // set a id for the item so we know that if the item is a button
		item.setItemMeta(meta); // set the metadata to the item
		
		inv.setItem(slot, item); // add the item to the inventory at the correct place
		GuiCentral.buttonList.put(id, buttonHandler); // add a button on the list with the integer as id
		buttonHandler.setItem(item); // add the item into the button class
		
		// The ids are kept so that close() can unregister them.
		buttonIds.add(id); // add the integer to the list in the SimpleGui class
	}
	
	/**
	 * add a item to the gui
	 * @param slot the place of the item in the gui
	 * @param item the item that needed to show to the player
	 */
	public void addItem(int slot, ItemStack item) {
		ItemMeta meta = item.getItemMeta(); // get the metadata of the item
		NamespacedKey key = new NamespacedKey(Main.INSTANCE, "blankguimaker");
		meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, 0); // set a id for the item so we know that if the item is a blank item
		item.setItemMeta(meta); // set the metadata to the item
		inv.setItem(slot, item); // add the item to the inventory at the correct place
	}
	
	/**
	 * you need to call this to clean the entity that contains on the item and clean the GuiCentral
	 * if you don't use then the server will lagg
	 */
	public void close() {
		// Iterates over a copy because closing removes viewers from the live list.
		for (HumanEntity p : new ArrayList<HumanEntity>(inv.getViewers())) {
			p.closeInventory(); // close the inventory for all player
		}
		
		for (Integer id : buttonIds) {
			// Close handlers are not removed here. The close events raised just above remove them.
			GuiCentral.buttonList.remove(id); // removing all item from GuiCentral
		}
		
		inv.clear(); // clear the inventory content
	}
	
	/**
	 * Set new title to the gui
	 * @param title the new title of the gui
	 */
	public void setTitle(String title) {
		// Buttons keep working after the swap because their ids travel with the item data.
		ItemStack[] content = inv.getContents().clone(); // get all the content of the gui
		List<HumanEntity> humans = new ArrayList<HumanEntity>(inv.getViewers()); // get all players that opened the inventory
		
		// A handler set earlier with setCloseHandler moves to the new inventory.
		CloseHandler closeHandler = GuiCentral.closerList.remove(inv);
		inv = Bukkit.createInventory(null, inv.getSize(), title); // create the new inventory with new title
		inv.setContents(content); // set the content of the old gui into the new one
		if (closeHandler != null) GuiCentral.closerList.put(inv, closeHandler);
		
		for (HumanEntity p : humans) {
			// Opening the new inventory closes each viewer's old view, which raises a close event
			// for the old inventory; its handler has moved, so it does not run.
			p.openInventory(inv); // reopen the inventory for all players
		}
	}
	
	/**
	 * add a handler when the gui is closed
	 * @param closeHandler this method will be called when an entity close the inventory (if multiple entity open the inventory then it will call this method for each inventory open / close)
	 */
	public void setCloseHandler(CloseHandler closeHandler) {
		// Keyed by the current inventory. Calling this again replaces the previous handler.
		GuiCentral.closerList.put(inv, closeHandler);
	}
	
}
