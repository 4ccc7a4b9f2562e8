package com.meltador.crashcore.net;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The panel connection's state and its inbound handler. Every packet, both ways, is one JSON object
 * a line: {"type": ..., "kind": "request" | "info", "info": {...}}. The login is the only type
 * handled here; the others go to the listener of their kind and type, on the main thread.
 */
public class ConnectionClientHandler extends SimpleChannelInboundHandler<String> {

	public static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	// Filled by the managers' load() on the main thread and read by the connection's thread
	public static Map<String, RequestPacketListener> requestPacketListeners = new ConcurrentHashMap<>();
	public static Map<String, InfoPacketListener> infoPacketListeners = new ConcurrentHashMap<>();

	public static Set<String> addons = ConcurrentHashMap.newKeySet();
	// Entries "id%%%name"
	public static Set<String> addonsToUpdate = ConcurrentHashMap.newKeySet();

	public static String serverID;
	public static String networkID;
	public static String proRequestID;

	// True once connected and logged in, false when the channel closes
	public static volatile boolean channelActivated = false;

	private static volatile Channel channel;

	static {
		PanelListeners.load();
	}

	/**
	 * Sends an info packet while logged in; does nothing otherwise. Safe from any thread.
	 */
	public static void sendInfoPacket(String type, JsonObject info) {
		if (channelActivated) {
			send(type, "info", info);
		}
	}

	public static void sendAddonPacket(String name) {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		sendInfoPacket("addon", json);
	}

	public static void sendAddonToUpdate() {
		JsonArray array = new JsonArray();
		addonsToUpdate.forEach(array::add);
		JsonObject json = new JsonObject();
		json.add("addons", array);
		sendInfoPacket("addonstoupdate", json);
	}

	/**
	 * Sends the login with Main.token on the open channel. Without one, the connection thread is
	 * woken to connect now, and it logs in as soon as the channel is open.
	 */
	public static void login() {
		Channel ch = channel;
		if (ch == null || !ch.isActive()) {
			ConnectionClient.connectNow();
			return;
		}
		JsonObject json = new JsonObject();
		json.addProperty("token", Main.token);
		send("login", "request", json);
	}

	private static void send(String type, String kind, JsonObject info) {
		Channel ch = channel;
		if (ch == null) return;
		JsonObject packet = new JsonObject();
		packet.addProperty("type", type);
		packet.addProperty("kind", kind);
		packet.add("info", info);
		// Written to text here, so the caller may change its object afterwards
		ch.writeAndFlush(gson.toJson(packet));
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		channel = ctx.channel();
		if (Main.token != null) {
			login();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if (channel == ctx.channel()) {
			channel = null;
		}
		if (channelActivated) {
			channelActivated = false;
			Main.INSTANCE.getLogger().warning("Connection to the panel lost");
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String line) {
		JsonObject packet;
		String type;
		String kind;
		try {
			packet = gson.fromJson(line, JsonObject.class);
			type = packet.get("type").getAsString();
			kind = packet.get("kind").getAsString();
		} catch (Exception e) {
			Main.INSTANCE.getLogger().warning("Unreadable packet from the panel: " + line);
			return;
		}

		if (type.equals("login")) {
			onLogin(ctx, packet.getAsJsonObject("info"));
			return;
		}

		// The listeners use the Bukkit API and run scripts, so they run on the main thread
		if (kind.equals("request") && requestPacketListeners.containsKey(type)) {
			RequestPacketListener listener = requestPacketListeners.get(type);
			dispatch(type, () -> listener.onPacket(ctx, packet));
		} else if (kind.equals("info") && infoPacketListeners.containsKey(type)) {
			InfoPacketListener listener = infoPacketListeners.get(type);
			dispatch(type, () -> listener.onPacket(ctx, packet));
		} else {
			Main.INSTANCE.getLogger().warning("Unknown packet from the panel: " + kind + " " + type);
		}
	}

	private static void dispatch(String type, Runnable listener) {
		CrashScheduler.runTask(Main.INSTANCE, () -> {
			try {
				listener.run();
			} catch (Exception e) {
				Main.INSTANCE.getLogger().log(Level.WARNING, "The panel's packet " + type + " failed", e);
			}
		});
	}

	// The panel's answer to the login: {"accepted": true, "serverid", "networkid", "prorequestid", "upgrade"}
	// or {"accepted": false, "reason"}
	private static void onLogin(ChannelHandlerContext ctx, JsonObject info) {
		if (info.get("accepted").getAsBoolean()) {
			serverID = string(info, "serverid");
			networkID = string(info, "networkid");
			proRequestID = string(info, "prorequestid");
			Main.upgrade = string(info, "upgrade");
			channelActivated = true;
			Main.INSTANCE.getLogger().info("Connected to the panel (network " + networkID + ", server " + serverID + ")");
			// The bridges announce themselves before any connection, so all is sent again on every login
			for (String addon : addons) {
				sendAddonPacket(addon);
			}
			sendAddonToUpdate();
		} else {
			Main.INSTANCE.getLogger().warning("The panel refused the login: " + string(info, "reason"));
			// The connection thread connects and tries again in a few seconds
			ctx.close();
		}
	}

	private static String string(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		Main.INSTANCE.getLogger().warning("Panel connection error: " + cause);
		ctx.close();
	}
}
