/*
 * Builds one item stack through chained setters that each return the same builder; build returns
 * the held stack itself, so later setter calls still change it.
 */
package com.meltador.crashcore.utilities;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStackBuilder {
	private ItemStack itemstack;

    public static ItemStackBuilder Builder(Material material) {
        return new ItemStackBuilder(material);
    }
	
	public ItemStackBuilder(Material material) {
        itemstack = new ItemStack(material);
	}
	
	public ItemStackBuilder setAmount(int amount) {
		itemstack.setAmount(amount);
		return this;
	}

	public ItemStackBuilder setDisplayName(String name) {
		// Meta changes only take effect once written back with setItemMeta, so each meta setter
		// fetches, edits and stores the meta in that order.
		ItemMeta meta = itemstack.getItemMeta();
		meta.setDisplayName(name);
		itemstack.setItemMeta(meta);
		return this;
	}
	
	public ItemStackBuilder setLore(String... names) {
		ItemMeta meta = itemstack.getItemMeta();
		meta.setLore(Arrays.asList(names));
		itemstack.setItemMeta(meta);
		return this;
	}

    public ItemStackBuilder setCustomModelData(int data) {
        ItemMeta meta = itemstack.getItemMeta();
        meta.setCustomModelData(data);
        itemstack.setItemMeta(meta);
        return this;
    }

	public ItemStack build() {
		return itemstack;
	}
	
}
