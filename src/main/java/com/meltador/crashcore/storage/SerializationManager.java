/*
 * serialize walks the map from ItemStack.serialize() through flatten and flattenValue, and
 * deserialize walks a stored map back through rebuild and rebuildValue before handing it to
 * ItemStack.deserialize. The two walks mirror each other: each ConfigurationSerializable becomes a
 * map tagged with its alias, and on the way back any map carrying that tag is handed to
 * ConfigurationSerialization.deserializeObject. Children are rebuilt before their parent, so the
 * innermost objects exist first. Keys always come out as Strings.
 */
package com.meltador.crashcore.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;

/**
 * Turns an ItemStack into plain java.lang/java.util values that Java serialization can write.
 * Nested ConfigurationSerializable values (the item meta, colours...) become maps marked with
 * the "==" key and their alias, as Bukkit's YAML does, so deserialize can rebuild them.
 */
public class SerializationManager {

	public static HashMap<String, Object> serialize(ItemStack item) {
		return flatten(item.serialize());
	}

	public static ItemStack deserialize(Map<String, Object> map) {
		// The map is expected in the shape serialize produces; the top level is rebuilt as a plain
		// map because ItemStack.deserialize takes a map, not a tagged object.
		return ItemStack.deserialize(rebuild(map));
	}

	private static HashMap<String, Object> flatten(Map<?, ?> map) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// String.valueOf turns any non-String key into text, and a null key into "null".
			result.put(String.valueOf(entry.getKey()), flattenValue(entry.getValue()));
		}
		return result;
	}

	private static Object flattenValue(Object value) {
		// This check comes before the Map case so that a serializable object is always tagged,
		// even if it also happens to be a Map.
		if (value instanceof ConfigurationSerializable serializable) {
			HashMap<String, Object> result = flatten(serializable.serialize());
			// The "==" entry names the class, so rebuildValue can find it again.
			result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
			return result;
		}
		if (value instanceof Map<?, ?> map) {
			return flatten(map);
		}
		// Any Collection, a Set included, is stored as an ArrayList, which is why rebuildValue
		// only needs to handle List.
		if (value instanceof Collection<?> collection) {
			List<Object> result = new ArrayList<Object>();
			for (Object element : collection) {
				result.add(flattenValue(element));
			}
			return result;
		}
		// Strings, numbers, booleans and null pass through unchanged.
		return value;
	}

	private static Map<String, Object> rebuild(Map<?, ?> map) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			result.put(String.valueOf(entry.getKey()), rebuildValue(entry.getValue()));
		}
		return result;
	}

	private static Object rebuildValue(Object value) {
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> result = rebuild(map);
			// A map without "==", such as a plain map of names to numbers, stays a map.
			if (result.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
				return ConfigurationSerialization.deserializeObject(result);
			}
			return result;
		}
		if (value instanceof List<?> list) {
			List<Object> result = new ArrayList<Object>();
			for (Object element : list) {
				result.add(rebuildValue(element));
			}
			return result;
		}
		return value;
	}

}
