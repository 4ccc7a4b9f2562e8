/*
 * Handles a one-argument connect command. It checks permission, then refuses if a channel is
 * already active, or if a stored token exists and debug mode is off. Otherwise it accepts a token
 * of three "&&"-separated parts, saves it to token.dat and starts ConnectionClientHandler.login.
 */
package com.meltador.crashcore.commands;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CrashConnectCommand implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!sender.hasPermission("crashcore.command.crashconnect")) {
			sender.sendMessage("§cYou don't have permission");
			return true;
		}
		
		if (args.length == 1) {
			if (ConnectionClientHandler.channelActivated) {
				sender.sendMessage("§cServer already connected");
				return true;
			}
			File tokenFile = new File(Main.INSTANCE.getDataFolder(), "token.dat");
			if (tokenFile.exists() == true) {
				if (!Main.getDebug()) {
					sender.sendMessage("§cThe server already has a key but cannot connect. Contact support.");
					return true;
				}
			}
			
			// Split drops trailing empty parts, so "a&&b&&c" passes while "a&&b&&" yields two
			// parts and is rejected.
			if (args[0].contains("&&") && args[0].split("&&").length == 3) {
				Main.token = args[0];
				try {
					// A failed save is only printed, and login still runs with the token held in
					// Main.token.
					SLAPI.save(Main.token, tokenFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sender.sendMessage("§aConnecting...");
				ConnectionClientHandler.login();
			} else {
				sender.sendMessage("§cInvalid token");
			}
			return true;
		}
		// Returning false for any other argument count lets Bukkit show the command's usage text.
		return false;
	}

}
