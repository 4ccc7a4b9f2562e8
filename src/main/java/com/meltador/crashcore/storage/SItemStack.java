/*
 * Stores an ItemStack as the map produced by SerializationManager so it can go through Java
 * serialization; getItemStack rebuilds an item from that map on every call.
 */
package com.meltador.crashcore.storage;

import java.io.Serializable;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class SItemStack implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private Map<String, Object> itemstack;
	
	public SItemStack(ItemStack itemstack) {
		this.itemstack = SerializationManager.serialize(itemstack);
	}
	
	public ItemStack getItemStack() {
		return SerializationManager.deserialize(itemstack);
	}
	
}
