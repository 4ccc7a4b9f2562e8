/*
 * Callback that GuiListener runs once when a registered inventory closes.
 */
package com.meltador.crashcore.utilities.gui;

import org.bukkit.event.inventory.InventoryCloseEvent;

public abstract class CloseHandler {
	public abstract void onClose(InventoryCloseEvent event);
}
