/*
 * Connects Bukkit player events to per-player records and outgoing info packets. Chat is stored in
 * PlayerData's messages and sent as a "playermessages" packet. Joins, quits, world changes,
 * deaths, game-mode changes, kicks, teleports and commands go through log(), which appends to
 * PlayerData's log, saves it, and sends a "playerlog" packet. On join, the LOWEST-priority
 * handlers offer the resource pack, apply stored properties, and update PlayerList before the
 * MONITOR handler logs the join.
 */
package com.meltador.crashcore.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class PlayerListener implements Listener {
	@EventHandler
	public void onCommand(ServerCommandEvent e) {
		// Only console commands that start with "/crashconnect" lose their leading slash, so the
		// server dispatches them as crashconnect. All other commands pass through unchanged.
		if(e.getCommand().startsWith("/crashconnect")) {
			e.setCommand(e.getCommand().substring(1));
		}
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onChat(AsyncPlayerChatEvent e) {
		UUID uuid = e.getPlayer().getUniqueId();

		// The timestamp is taken once, so the stored entry and the packet carry the same time.
		PlayerMessage mex = new PlayerMessage(e.getMessage(), LocalDateTime.now(ZoneOffset.UTC));

		// Chat arrives off the main thread; the player's record is kept and saved on it. Every chat
		// line rewrites the player's whole file.
		CrashScheduler.runTask(Main.INSTANCE, () -> {
			PlayerData data = PlayerDatas.getPlayerData(uuid);
			data.getMessages().getMessages().add(mex);
			data.save();
		});
		
		// Packet shape: key is the uuid, init is false, and data is a one-element array with dt in
		// epoch milliseconds and mx holding the text. Since the time was created in UTC,
		// converting it as UTC gives the true instant.
		JsonObject json = new JsonObject();
		json.addProperty("key", uuid.toString());
		json.addProperty("init", false);
		
		JsonArray datas = new JsonArray();
		JsonObject message = new JsonObject();
		message.addProperty("dt", mex.getDatetime().toInstant(ZoneOffset.UTC).toEpochMilli());
		message.addProperty("mx", mex.getMessage());
		datas.add(message);
		json.add("data", datas);

		ConnectionClientHandler.sendInfoPacket("playermessages", json);
	}
	
	public static boolean resourcePackChanged = false;
	public static String resourcePackUrl;
	/**
	 * The pack is offered on join only when a URL is set and this flag is true, which it is by
	 * default.
	 */
	public static boolean resourcePack = true;

	@EventHandler(priority=EventPriority.MONITOR)
	public void onJoinMonitor(PlayerJoinEvent e) {
		Player player = e.getPlayer();

		// MONITOR handlers run after LOWEST ones, so loadPlayerProperties has already cached the
		// record by the time this log entry is written.
		log(player.getUniqueId(), "Joined");
	}
	
	@EventHandler(priority=EventPriority.LOWEST)
	public void onJoin(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		
		if(resourcePackUrl != null && resourcePack) {
			player.setResourcePack(resourcePackUrl);
		}
	}
	
	@EventHandler
	public void onResourcePackStatus(PlayerResourcePackStatusEvent e) {
		Player player = e.getPlayer();

		// Only an explicit decline leads to a kick. Other statuses, such as a failed download, are
		// ignored.
		if(e.getStatus() == PlayerResourcePackStatusEvent.Status.DECLINED) {
			player.kickPlayer("Server requires a custom resource pack");
		}
	}

	@EventHandler(priority=EventPriority.LOWEST)
	public void loadPlayerProperties(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		UUID uuid = player.getUniqueId();

		// Checks the cache and the file before getPlayerData can create a blank record, so stored
		// properties are applied only to returning players.
		if(PlayerDatas.isRegistered(uuid)) {
			PlayerData data = PlayerDatas.getPlayerData(uuid);

			HashMap<String, PlayerProperty> properties = data.getProperties().getProperties();

			// Marking fly as unsetted makes it reapplied on every join. The key always exists
			// because the PlayerData constructor inserts it.
			properties.get("fly").setUnsetted(true);

			for(Map.Entry<String, PlayerProperty> property : properties.entrySet()) {
				// A property is applied only if it is flagged unsetted and listed in
				// onlineProperty, through the setter under the same key. The flag is then cleared
				// so it is not applied again until something sets it back.
				if(property.getValue().isUnsetted() && PlayerProperties.onlineProperty.contains(property.getKey())) {
					PlayerProperties.setters.get(property.getKey()).accept(uuid, property.getValue().getValueWithoutSync());
					property.getValue().setUnsetted(false);
				}
			}

			// Resets the last session's play time to 0 and sets a fixed 1970 timestamp. onQuit
			// later replaces that timestamp with the quit time.
			data.setLastPlayTime(0);
			data.setLastTimeOnline(LocalDateTime.of(1970, 1, 1, 0, 2));
		} else {
			// A new player's record is only created and cached here, so later handlers find it. No
			// properties are applied.
			PlayerDatas.getPlayerData(uuid);
		}

		PlayerList.addName(uuid, player.getName());
		
		// Removing and then re-adding moves the uuid to the end, so the list holds no duplicates
		// and ends with the most recent join.
		PlayerList.recent.remove(uuid);
		PlayerList.recent.add(uuid);
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent e) {
		UUID uuid = e.getPlayer().getUniqueId();
		PlayerData data = PlayerDatas.getPlayerData(uuid);

		// The quit time reaches disk only through a later save(). The log call below saves,
		// provided it gets past its online check.
		data.setLastTimeOnline(LocalDateTime.now(ZoneOffset.UTC));
		log(uuid, "Quitted");
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onChangedWorld(PlayerChangedWorldEvent e) {
		log(e.getPlayer().getUniqueId(), "World changed (" + e.getFrom().getName() + " -> " + e.getPlayer().getWorld().getName() + ")");
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onDeath(PlayerDeathEvent e) {
		log(e.getEntity().getUniqueId(), "Death (" + e.getDeathMessage() + ")");
	}

	@EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
	public void onGamemodeChange(PlayerGameModeChangeEvent e) {
		GameMode newGameMode = e.getNewGameMode();
		UUID uuid = e.getPlayer().getUniqueId();

		// The event fires before the change, so the player's current mode is the old one.
		// ignoreCancelled keeps cancelled changes out of both the log and the fly property.
		log(uuid, "Gamemode changed (" + e.getPlayer().getGameMode().name() + " -> " + newGameMode.name() + ")");

		// Survival and adventure store fly as "false". Every other mode, such as creative or
		// spectator, stores "true".
		if(newGameMode == GameMode.SURVIVAL || newGameMode == GameMode.ADVENTURE) {
			PlayerDatas.getPlayerData(uuid).getProperties().getProperties().get("fly").setValue(uuid, "false");
		} else {
			PlayerDatas.getPlayerData(uuid).getProperties().getProperties().get("fly").setValue(uuid, "true");
		}
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onKick(PlayerKickEvent e) {
		log(e.getPlayer().getUniqueId(), "Kicked");
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onTeleport(PlayerTeleportEvent e) {
		// Truncates toward zero to one decimal: 12.37 becomes 123.7, then 123, then 12.3. For
		// negatives, -12.37 becomes -12.3. Moves smaller than that step, and pure rotations,
		// produce no entry.
		double fromX = (int) (e.getFrom().getX() * 10) / (double) 10;
		double fromY = (int) (e.getFrom().getY() * 10) / (double) 10;
		double fromZ = (int) (e.getFrom().getZ() * 10) / (double) 10;
		double toX = (int) (e.getTo().getX() * 10) / (double) 10;
		double toY = (int) (e.getTo().getY() * 10) / (double) 10;
		double toZ = (int) (e.getTo().getZ() * 10) / (double) 10;
		if(fromX != toX || fromY != toY || fromZ != toZ) {
			log(e.getPlayer().getUniqueId(), "Teleported (" + fromX + " " + fromY + " " + fromZ + " -> " + toX + " " + toY + " " + toZ + ")");
		}
	}

	@EventHandler(priority=EventPriority.MONITOR)
	public void onCommand(PlayerCommandPreprocessEvent e) {
		// The full command line, arguments included, goes into the log.
		log(e.getPlayer().getUniqueId(), e.getMessage());
	}

	public static void log(UUID uuid, String str) {
		// Players who are not online are skipped, so logging never loads or creates a record for
		// them.
		if(Bukkit.getPlayer(uuid) == null) {
			return;
		}

		PlayerData data = PlayerDatas.getPlayerData(uuid);
		PlayerMessage mex = new PlayerMessage(str, LocalDateTime.now(ZoneOffset.UTC));

		data.getLog().getMessages().add(mex);
		// Each entry rewrites the player's whole file, on whichever thread called log.
		data.save();
		
		// Uses the same packet shape as chat, sent on the "playerlog" channel.
		JsonObject json = new JsonObject();
		json.addProperty("key", uuid.toString());
		json.addProperty("init", false);
		
		JsonArray datas = new JsonArray();
		JsonObject message = new JsonObject();
		message.addProperty("dt", mex.getDatetime().toInstant(ZoneOffset.UTC).toEpochMilli());
		message.addProperty("mx", mex.getMessage());
		datas.add(message);
		json.add("data", datas);

		ConnectionClientHandler.sendInfoPacket("playerlog", json);
	}
}
