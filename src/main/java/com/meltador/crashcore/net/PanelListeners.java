/*
 * Registers the panel's handlers for the plug-in's player, console, resource-pack and add-on data
 * in ConnectionClientHandler's two listener maps. Each request handler reads the current state and
 * answers with an info packet through sendInfoPacket, which sends nothing unless logged in. Each
 * info handler changes state and, for player properties, answers with the refreshed player info.
 * Player requests name the player by UUID under "key", and an unregistered player gets no answer.
 * Any exception a handler throws, such as from a malformed UUID or a missing field, stops it
 * before it answers and is logged by the handler's dispatch.
 */
package com.meltador.crashcore.net;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.console.ConsoleFilter;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.player.PlayerData;
import com.meltador.crashcore.player.PlayerDatas;
import com.meltador.crashcore.player.PlayerList;
import com.meltador.crashcore.player.PlayerListener;
import com.meltador.crashcore.player.PlayerMessage;
import com.meltador.crashcore.player.PlayerProperties;
import com.meltador.crashcore.player.PlayerProperty;
import com.meltador.crashcore.player.PlayerPropertyInfo;
import com.meltador.crashcore.storage.PluginDownloader;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The panel's reads of what the plug-in keeps for it (console, player log, messages, list and
 * info; the replies use the types of the pushes, with "init": true), its setting of player
 * properties and of the resource pack, and its add-on update. Registered when
 * ConnectionClientHandler loads.
 */
class PanelListeners {

	/**
	 * Called once from ConnectionClientHandler's static initializer, before any packet can arrive.
	 * put replaces a listener already stored under the same type.
	 */
	static void load() {
		ConnectionClientHandler.requestPacketListeners.put("console", new RequestPacketListener("console") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// The answer has the shape {init: true, data: [{dt, mx}, ...]} and holds the whole
				// kept console history.
				JsonObject json = new JsonObject();
				json.addProperty("init", true);
				json.add("data", messages(ConsoleFilter.messages));
				ConnectionClientHandler.sendInfoPacket("console", json);
			}
		});
		ConnectionClientHandler.requestPacketListeners.put("playerlog", new RequestPacketListener("playerlog") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// A malformed key makes UUID.fromString throw here, so no answer is sent for it.
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("key").getAsString());
				if (!PlayerDatas.isRegistered(uuid)) return;
				sendMessages("playerlog", uuid, PlayerDatas.getPlayerData(uuid).getLog().getMessages());
			}
		});
		ConnectionClientHandler.requestPacketListeners.put("playermessages", new RequestPacketListener("playermessages") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("key").getAsString());
				if (!PlayerDatas.isRegistered(uuid)) return;
				sendMessages("playermessages", uuid, PlayerDatas.getPlayerData(uuid).getMessages().getMessages());
			}
		});
		ConnectionClientHandler.requestPacketListeners.put("playerlist", new RequestPacketListener("playerlist") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// The order is echoed in the answer so the panel can tell which list it received.
				String order = packet.get("info").getAsJsonObject().get("order").getAsString();
				List<UUID> uuids;
				// Latest join first, longest play time first, names A to Z
				if (order.equals("recent")) {
					uuids = new ArrayList<>(PlayerList.recent);
					Collections.reverse(uuids);
				} else if (order.equals("playtime")) {
					uuids = new ArrayList<>(PlayerList.sortByValue(PlayerList.playtime).keySet());
					Collections.reverse(uuids);
				} else if (order.equals("alphabetic")) {
					uuids = new ArrayList<>(PlayerList.alphabetic);
				} else {
					// Thrown before anything is sent, so an unknown order gets no answer.
					throw new IllegalArgumentException("Unknown player order: " + order);
				}

				JsonArray array = new JsonArray();
				for (UUID uuid : uuids) {
					JsonObject player = new JsonObject();
					player.addProperty("name", PlayerList.names.get(uuid));
					player.addProperty("uuid", uuid.toString());
					// Seconds, as PlayerList keeps it
					player.addProperty("playtime", PlayerList.playtime.getOrDefault(uuid, 0));
					array.add(player);
				}
				JsonObject json = new JsonObject();
				json.addProperty("order", order);
				json.add("data", array);
				ConnectionClientHandler.sendInfoPacket("playerlist", json);
			}
		});
		ConnectionClientHandler.requestPacketListeners.put("playerinfo", new RequestPacketListener("playerinfo") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("key").getAsString());
				if (!PlayerDatas.isRegistered(uuid)) return;
				sendPlayerInfo(uuid);
			}
		});
		// This shares the type "playerinfo" with the request above, but it sits in the info map,
		// so the two do not replace each other.
		ConnectionClientHandler.infoPacketListeners.put("playerinfo", new InfoPacketListener("playerinfo") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject info = packet.get("info").getAsJsonObject();
				UUID uuid = UUID.fromString(info.get("key").getAsString());
				if (!PlayerDatas.isRegistered(uuid)) return;
				PlayerData data = PlayerDatas.getPlayerData(uuid);
				// A property id that this player does not have is ignored, with no answer.
				PlayerProperty property = data.getProperties().getProperties().get(info.get("property").getAsString());
				if (property == null) return;
				// The value is read as a string whatever its JSON type, so a toggle sent as true
				// arrives as "true".
				property.setValue(uuid, info.get("value").getAsString());
				// The player data is saved before the answer is scheduled.
				data.save();
				// Some setters (game mode, the kick of a ban) run as a task: the answer comes after them
				CrashScheduler.runTask(Main.INSTANCE, () -> sendPlayerInfo(uuid));
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("resourcepack", new InfoPacketListener("resourcepack") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject info = packet.get("info").getAsJsonObject();
				// Both fields are read before anything is written, so a packet missing either one
				// changes nothing.
				String url = info.get("url").getAsString();
				boolean force = info.get("force").getAsBoolean();
				// Main reads both files back at start
				try {
					// A failed write is only printed, and the fields below are still set. The
					// running server then uses the new pack, but it is not kept for the next
					// start.
					Files.writeString(new File(Main.INSTANCE.getDataFolder(), "resourcepack.txt").toPath(), url);
					SLAPI.save(force, new File(Main.INSTANCE.getDataFolder(), "pack.dat"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlayerListener.resourcePackUrl = url;
				PlayerListener.resourcePack = force;
				// The flag is set last, after the URL and the force setting it refers to.
				PlayerListener.resourcePackChanged = true;
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("addonupdate", new InfoPacketListener("addonupdate") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// The add-on is fetched by the id the panel sends. No answer is sent from here.
				PluginDownloader.downloadPlugin(packet.get("info").getAsJsonObject().get("id").getAsString());
			}
		});
	}

	/**
	 * dt treats the stored local date-time as UTC and sends it as epoch milliseconds. For example,
	 * 1970-01-01T00:00:01 gives 1000.
	 */
	private static JsonArray messages(List<PlayerMessage> list) {
		JsonArray array = new JsonArray();
		// A copy: chat and console lines are added from other threads
		for (PlayerMessage mex : new ArrayList<>(list)) {
			JsonObject message = new JsonObject();
			message.addProperty("dt", mex.getDatetime().toInstant(ZoneOffset.UTC).toEpochMilli());
			message.addProperty("mx", mex.getMessage());
			array.add(message);
		}
		return array;
	}

	/**
	 * The answer has the shape {key, init: true, data}, under the same type as the request, so the
	 * panel handles it like a push.
	 */
	private static void sendMessages(String type, UUID uuid, List<PlayerMessage> list) {
		JsonObject json = new JsonObject();
		json.addProperty("key", uuid.toString());
		json.addProperty("init", true);
		json.add("data", messages(list));
		ConnectionClientHandler.sendInfoPacket(type, json);
	}

	/**
	 * Both callers check PlayerDatas.isRegistered first, so data is found here.
	 */
	private static void sendPlayerInfo(UUID uuid) {
		PlayerData data = PlayerDatas.getPlayerData(uuid);
		JsonObject json = new JsonObject();
		json.addProperty("key", uuid.toString());
		json.addProperty("name", PlayerList.names.get(uuid));
		json.addProperty("lastonline", data.getLastTimeOnlineFormatted());
		json.addProperty("lastplaytime", data.getLastPlayTimeFormatted());
		json.addProperty("totalplaytime", data.getTotalPlayTimeFormatted());

		JsonArray properties = new JsonArray();
		// The properties are listed in the order of PlayerProperties.priorities, one entry per id.
		// Each entry joins the player's own value with the shared name and type from
		// propertyInfos.
		for (String id : PlayerProperties.priorities) {
			PlayerProperty property = data.getProperties().getProperties().get(id);
			PlayerPropertyInfo info = PlayerProperties.propertyInfos.get(property.getInfoId());
			JsonObject obj = new JsonObject();
			obj.addProperty("id", id);
			obj.addProperty("name", info.getName());
			// 0 a toggle, 1 a text
			obj.addProperty("type", info.getType());
			obj.addProperty("value", property.getValue(uuid));
			properties.add(obj);
		}
		json.add("properties", properties);
		ConnectionClientHandler.sendInfoPacket("playerinfo", json);
	}
}
