// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin.yml: name, main, version, depend, softdepend and commands are read. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("plugin.yml needs name and main");
        }
        name = String.valueOf(map.get("name")).replace(' ', '_');
        main = String.valueOf(map.get("main"));
        // A missing version becomes an empty string here; Bukkit throws
        // InvalidDescriptionException instead.
        version = String.valueOf(map.getOrDefault("version", ""));
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        // A commands value that is not a map is skipped, and a non-null entry that is not a map
        // becomes an empty map; Bukkit throws InvalidDescriptionException for both.
        if (map.get("commands") instanceof Map) {
            ((Map<String, Object>) map.get("commands")).forEach((k, v) ->
                    commands.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
    }

    private static List<String> names(Object o) {
        List<String> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object e : (List<?>) o) list.add(String.valueOf(e).replace(' ', '_'));
        } else if (o != null) {
            list.add(String.valueOf(o).replace(' ', '_'));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
