/*
 * Re-sends the resource pack URL held in PlayerListener.resourcePackUrl to the player who runs the
 * command. It does so at once, or, with the argument "delay", through CrashScheduler 20 ticks
 * later.
 */
package com.meltador.crashcore.commands;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.player.PlayerListener;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReloadResourcepackCommand implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!sender.hasPermission("crashcore.command.reloadresourcepack")) {
			sender.sendMessage("§cYou don't have permission");
			return true;
		}
		// The permission check runs first, so a sender lacking permission gets that message
		// whether or not it is a player.
		if (sender instanceof Player) {
			if (PlayerListener.resourcePackUrl != null) {
				if (args.length == 1 && args[0].equalsIgnoreCase("delay")) {
					// Only this delayed path sends a "Loading..." reply; the immediate path sends
					// the pack with no message.
					CrashScheduler.runTaskLater(Main.INSTANCE, () -> {
						((Player) sender).setResourcePack(PlayerListener.resourcePackUrl);
					}, 20L);
					sender.sendMessage("§aLoading...");
				} else {
					((Player) sender).setResourcePack(PlayerListener.resourcePackUrl);
				}
			} else {
				sender.sendMessage("§cNo Resource Pack");
			}
		} else {
			sender.sendMessage("§cYou must be a player");
		}
		return true;
	}

}
