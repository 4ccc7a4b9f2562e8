// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
	ItemMeta getItemMeta(Material material);

	boolean equals(ItemMeta meta1, ItemMeta meta2);

	ItemMeta asMetaFor(ItemMeta meta, Material material);
}
