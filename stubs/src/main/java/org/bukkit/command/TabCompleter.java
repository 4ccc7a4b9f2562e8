// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
