// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Values by key in insertion order; a nested section is a MemorySection value, paths use '.'.
public class MemorySection implements ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();

	protected MemorySection() {
	}

	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			keys.add(e.getKey());
			if (deep && e.getValue() instanceof MemorySection s) {
				for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
			}
		}
		return keys;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	/**
	 * No defaults are consulted, so a missing path gives null, whereas Bukkit falls back to the
	 * root configuration's defaults.
	 */
	public Object get(String path) {
		if (path.isEmpty()) return this;
		int dot = path.indexOf('.');
		if (dot < 0) return map.get(path);
		return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1)) : null;
	}

	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null) map.remove(path);
			else map.put(path, value);
			return;
		}
		String head = path.substring(0, dot);
		if (!(map.get(head) instanceof MemorySection)) {
			if (value == null) return;
			createSection(head);
		}
		((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
	}

	public ConfigurationSection createSection(String path) {
		MemorySection section = new MemorySection();
		set(path, section);
		return section;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof ConfigurationSection s ? s : null;
	}

	public String getString(String path, String def) {
		Object val = get(path);
		return val != null ? val.toString() : def;
	}

	public double getDouble(String path, double def) {
		return get(path) instanceof Number n ? n.doubleValue() : def;
	}

	public boolean getBoolean(String path, boolean def) {
		return get(path) instanceof Boolean b ? b : def;
	}

	public List<String> getStringList(String path) {
		List<String> result = new ArrayList<>();
		if (get(path) instanceof List<?> list) {
			for (Object o : list) {
				if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
			}
		}
		return result;
	}
}
