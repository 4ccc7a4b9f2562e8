// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Makes the PluginCommands of a plug-in's plugin.yml "commands" section. */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            if (e.getKey().contains(":")) {
                plugin.getLogger().severe("Could not load command " + e.getKey() + ": ':' is not allowed in a name");
                continue;
            }
            Map<String, Object> d = e.getValue();
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            if (d.get("description") != null) c.setDescription(String.valueOf(d.get("description")));
            if (d.get("usage") != null) c.setUsage(String.valueOf(d.get("usage")));
            if (d.get("permission") != null) c.setPermission(String.valueOf(d.get("permission")));
            if (d.get("permission-message") != null) c.setPermissionMessage(String.valueOf(d.get("permission-message")));
            List<String> aliases = new ArrayList<>();
            Object a = d.get("aliases");
            if (a instanceof List) {
                // Aliases are kept even when they contain ':'; Bukkit logs such aliases as illegal
                // and leaves them out.
                for (Object o : (List<?>) a) aliases.add(String.valueOf(o));
            } else if (a != null) {
                aliases.add(String.valueOf(a));
            }
            c.setAliases(aliases);
            commands.add(c);
        }
        return commands;
    }
}
