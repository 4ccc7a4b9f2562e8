// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

// Reads and writes its sections through SnakeYAML (block style, two-space indent).
public class YamlConfiguration extends FileConfiguration {

	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		return map.isEmpty() ? "" : new Yaml(options).dump(toMap(this));
	}

	public void loadFromString(String contents) throws InvalidConfigurationException {
		Object input;
		try {
			// A plain Yaml parses the text, so comments are dropped and a mapping with the "=="
			// key becomes a section; Bukkit keeps comments and rebuilds such mappings through
			// ConfigurationSerialization.
			input = new Yaml().load(contents);
		} catch (YAMLException e) {
			throw new InvalidConfigurationException("Invalid YAML", e);
		}
		if (input != null && !(input instanceof Map)) {
			throw new InvalidConfigurationException("Top level is not a Map.", null);
		}
		map.clear();
		if (input != null) fill(this, (Map<?, ?>) input);
	}

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file);
		} catch (NoSuchFileException ignored) {
		} catch (IOException | InvalidConfigurationException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
		}
		return config;
	}

	private static void fill(ConfigurationSection section, Map<?, ?> values) {
		for (Map.Entry<?, ?> e : values.entrySet()) {
			if (e.getValue() instanceof Map<?, ?> m) fill(section.createSection(String.valueOf(e.getKey())), m);
			else section.set(String.valueOf(e.getKey()), e.getValue());
		}
	}

	private static Map<String, Object> toMap(MemorySection section) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (String key : section.getKeys(false)) {
			Object value = section.get(key);
			out.put(key, value instanceof MemorySection s ? toMap(s) : value);
		}
		return out;
	}
}
