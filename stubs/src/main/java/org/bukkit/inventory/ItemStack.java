// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

// Type, amount and a private meta; the meta is handed out and taken in as copies, made by the server's ItemFactory.
public class ItemStack implements Cloneable, ConfigurationSerializable {
	private Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
		if (meta != null) meta = Bukkit.getItemFactory().asMetaFor(meta, type);
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getMaxStackSize() {
		return type.getMaxStackSize();
	}

	public ItemMeta getItemMeta() {
		return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
	}

	public boolean hasItemMeta() {
		return !Bukkit.getItemFactory().equals(meta, null);
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		if (itemMeta == null) {
			meta = null;
			return true;
		}
		// Nothing checks whether the meta suits the type, so this stub always returns true, unlike
		// Bukkit, which returns false when the item factory says the meta does not apply.
		meta = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
		if (meta == itemMeta) meta = itemMeta.clone();
		return true;
	}

	public void addUnsafeEnchantment(Enchantment ench, int level) {
		if (meta == null) meta = Bukkit.getItemFactory().getItemMeta(type);
		if (meta != null) meta.addEnchant(ench, level, true);
	}

	public int getEnchantmentLevel(Enchantment ench) {
		return meta == null ? 0 : meta.getEnchantLevel(ench);
	}

	public int removeEnchantment(Enchantment ench) {
		int level = getEnchantmentLevel(ench);
		if (level != 0) meta.removeEnchant(ench);
		return level;
	}

	public boolean isSimilar(ItemStack stack) {
		if (stack == null) return false;
		if (stack == this) return true;
		return type == stack.type && hasItemMeta() == stack.hasItemMeta() && (!hasItemMeta() || Bukkit.getItemFactory().equals(meta, stack.meta));
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack));
	}

	@Override
	public int hashCode() {
		// Hashes only type and amount, unlike Bukkit, which also folds in durability and the meta.
		return 31 * (type == null ? 0 : type.hashCode()) + amount;
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack stack = (ItemStack) super.clone();
			if (meta != null) stack.meta = meta.clone();
			return stack;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() {
		return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
	}

	/**
	 * Writes no data-version entry, unlike Bukkit, which adds one ahead of the type.
	 */
	public Map<String, Object> serialize() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("type", type.name());
		if (amount != 1) result.put("amount", amount);
		if (hasItemMeta()) result.put("meta", getItemMeta());
		return result;
	}

	/**
	 * Reads only type, amount and meta; Bukkit also reads the data version and a damage entry.
	 */
	public static ItemStack deserialize(Map<String, Object> args) {
		Object amount = args.get("amount");
		ItemStack result = new ItemStack(Material.getMaterial((String) args.get("type")), amount == null ? 1 : ((Number) amount).intValue());
		if (args.get("meta") instanceof ItemMeta meta) result.setItemMeta(meta);
		return result;
	}
}
