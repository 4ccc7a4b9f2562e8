package com.meltador.crashcore.script.interaction;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Called when a player hits the Interaction entity it is registered for; item is the main hand item.
 */
public abstract class LeftClickListener {
	public abstract void onClick(Player player, ItemStack item);
}
