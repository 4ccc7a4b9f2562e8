/*
 * Keeps the server's packages in a static map keyed by UUID and registers the panel packet
 * listeners that list, create, inspect, edit, delete, publish and install them. load() first reads
 * each saved file from the data folder, upgrading older saved classes step by step to
 * PackageData5, and only then registers the listeners. Each listener reads or changes the shared
 * map and replies through ConnectionClientHandler.sendInfoPacket, building panel links from its
 * networkID and serverID. toggleElements adds an id to one of a package's content lists or removes
 * it, which is how the "add" action works.
 */
package com.meltador.crashcore.pkg;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PackageManager {

	/**
	 * Every listener below looks packages up here, and the create and delete actions add and
	 * remove entries, so panel replies reflect this map rather than the files on disk.
	 */
	public static HashMap<UUID, Package> serverPackage = new HashMap<>();

	public static void load() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "serverpackages");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Each file is loaded on its own; an exception for one file is printed and the loop moves
		// on. An object of none of the known types leaves data null, so the put throws and that
		// file is skipped by the same catch.
		for (File file : folder.listFiles()) {
			try {
				PackageData5 data = null;
				Object obj = SLAPI.load(file);
				// older saved formats are upgraded step by step to the current one
				if (obj instanceof PackageData5) {
					data = (PackageData5) obj;
				} else if (obj instanceof PackageData4) {
					data = ((PackageData4) obj).toV5();
				} else if (obj instanceof PackageData3) {
					data = ((PackageData3) obj).toV4().toV5();
				} else if (obj instanceof PackageData2) {
					data = ((PackageData2) obj).toV3().toV4().toV5();
				} else if (obj instanceof PackageData) {
					data = ((PackageData) obj).toV2().toV3().toV4().toV5();
				}
				// The wrapped package is keyed by the uuid stored inside the data, not by the file
				// name.
				serverPackage.put(data.uuid, new Package(data, true));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This folder is only created here; nothing else in load() reads it.
		folder = new File(Main.INSTANCE.getDataFolder(), "purchasedpackages");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// Answers a listing request with the whole set on one page, which is why page and maxpage
		// are both fixed at 1.
		ConnectionClientHandler.requestPacketListeners.put("serverpackages", new RequestPacketListener("serverpackages") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				JsonObject json = new JsonObject();
				json.addProperty("type", "update");
				json.addProperty("page", 1);
				json.addProperty("maxpage", 1);
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				JsonArray elements = new JsonArray();
				//goes through each server package, sorted by title, and adds its info and link to the elements array
				List<Package> list = new ArrayList<>(serverPackage.values());
				// Sorting a copy by title gives the panel a stable order; HashMap iteration order
				// alone would not.
				list.sort((a, b) -> a.data.title.compareTo(b.data.title));
				for (Package item : list) {
					JsonObject element = new JsonObject();
					element.addProperty("id", item.data.uuid.toString());

					// For example, networkID 4, serverID 9 and package uuid u give
					// "/crashpanel/network/4/serverdata/9/serverpackage/u".
					element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" + ConnectionClientHandler.serverID + "/serverpackage/" + item.data.uuid.toString());

					element.addProperty("title", item.data.title);
					element.addProperty("createdby", item.data.createdBy.toString());
					element.addProperty("createdon", item.data.createdOn);
					element.addProperty("description", item.data.description);
					elements.add(element);
				}
				json.add("elements", elements);
				ConnectionClientHandler.sendInfoPacket("serverpackages", json);
			}
		});

		ConnectionClientHandler.infoPacketListeners.put("serverpackages", new InfoPacketListener("serverpackages") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				// create new package with data

				Package pkg = new Package(true);
				// A new package gets only a creator and a timestamp; title, description and
				// contents come from whatever Package(true) sets, and later "setting" and "add"
				// actions fill them in.
				pkg.data.createdBy = UUID.fromString(data.get("userid").getAsString());
				pkg.data.createdOn = Instant.now().getEpochSecond();
				// The package is saved before it enters the map, so a package that other listeners
				// can find already has a file.
				pkg.save();

				serverPackage.put(pkg.data.uuid, pkg);
				// make a redirect response back to the panel so the user gets redirected to the new package's page
				JsonObject json = new JsonObject();
				json.addProperty("type", "redirect");
				json.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" + ConnectionClientHandler.serverID + "/serverpackage/" + pkg.data.uuid.toString());
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				ConnectionClientHandler.sendInfoPacket("serverpackages", json);
			}
		});

		ConnectionClientHandler.requestPacketListeners.put("serverpackageinfo", new RequestPacketListener("serverpackageinfo") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// An id that is not a UUID, or one with no matching package, ends the handler
				// without sending any reply.
				JsonObject data = packet.get("info").getAsJsonObject();
				UUID uuid;
				try {
					uuid = UUID.fromString(data.get("id").getAsString());
				} catch (IllegalArgumentException e) {
					// couldn't convert id to uuid
					return;
				}
				Package pkg = serverPackage.get(uuid);
				if (pkg != null) {
					JsonObject json = new JsonObject();
					json.addProperty("key", pkg.data.uuid.toString());
					json.addProperty("title", pkg.data.title);
					json.addProperty("description", pkg.data.description);
					json.addProperty("createdby", pkg.data.createdBy.toString());
					json.addProperty("createdon", pkg.data.createdOn);

					JsonArray elements = new JsonArray();
					pkg.getObjects(elements);
					json.add("elements", elements);
					//sending data back to panel
					ConnectionClientHandler.sendInfoPacket("serverpackageinfo", json);
				}
				//package not found
			}
		});

		/*
		 * {
		 *   type="add|delete|publish|setting",
		 *   id="<package uuid>",
		 *   objecttype=""
		 *   objectid="0"
		 * }
		 */
		ConnectionClientHandler.infoPacketListeners.put("serverpackageinfo", new InfoPacketListener("serverpackageinfo") {
			// Handles edits from the package page. The "type" field chooses the action, and after
			// most actions the updated package info is sent back so the page can refresh.
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				UUID uuid;
				try {
					uuid = UUID.fromString(data.get("id").getAsString());
				} catch (IllegalArgumentException e) {
					// couldn't convert id to uuid
					return;
				}
				Package pkg = serverPackage.get(uuid);
				if (pkg != null) {
					// Publishing sets this to false, so no package info is sent from here after a
					// publish. Every other type, including an unknown one, sends the current info.
					boolean handled = true;
					switch (data.get("type").getAsString()) {
					case "delete":
						// The entry is removed from the map before pkg.remove(). The info reply
						// that follows is built from the removed package object.
						serverPackage.remove(uuid);
						pkg.remove();
						break;
					case "setting":
						pkg.data.title = data.get("title").getAsString();
						pkg.data.description = data.get("description").getAsString();
						pkg.save();
						break;
					case "publish":
						String pass = data.get("pass").getAsString();
						PackagePublisher.publish(pkg, pass);
						handled = false;
						break;
					case "add":
						// Sound ids are used as raw strings. The other types parse the id as an
						// int or a UUID, and a bad id throws NumberFormatException or
						// IllegalArgumentException; both are caught below. For example, objecttype
						// "block" with objectid "12" adds 12 to blocks, and sending the same
						// request again removes it.
						String objectid = data.get("objectid").getAsString();
						try {
							switch (data.get("objecttype").getAsString()) {
							case "block":
								toggleElements(pkg.data.blocks, Integer.parseInt(objectid));
								break;
							case "emote":
								toggleElements(pkg.data.emotes, Integer.parseInt(objectid));
								break;
							case "item":
								toggleElements(pkg.data.items, Integer.parseInt(objectid));
								break;
							case "armor":
								toggleElements(pkg.data.armors, Integer.parseInt(objectid));
								break;
							case "command":
								toggleElements(pkg.data.commands, Integer.parseInt(objectid));
								break;
							case "gui":
								toggleElements(pkg.data.guis, Integer.parseInt(objectid));
								break;
							case "custommodel":
								toggleElements(pkg.data.customModels, UUID.fromString(objectid));
								break;
							case "customparticles":
								toggleElements(pkg.data.customParticles, UUID.fromString(objectid));
								break;
							case "customnodes":
								toggleElements(pkg.data.customNodes, UUID.fromString(objectid));
								break;
							case "listeners":
								toggleElements(pkg.data.customListeners, UUID.fromString(objectid));
								break;
							case "worldgenerator":
								toggleElements(pkg.data.worldGenerators, UUID.fromString(objectid));
								break;
							case "sound":
								toggleElements(pkg.data.sounds, objectid);
								break;
							case "loottable":
								toggleElements(pkg.data.lootTables, UUID.fromString(objectid));
								break;
							case "mob":
								toggleElements(pkg.data.mobs, Integer.parseInt(objectid));
								break;
							}
						} catch (IllegalArgumentException e) {
							// couldn't convert object id; nothing is saved but the package info is still sent
							break;
						}
						// An objecttype that matches no case changes nothing but still reaches
						// this save.
						pkg.save();
						break;
					default:
						break;

					}
					if (handled) {
						JsonObject json = new JsonObject();
						json.addProperty("key", pkg.data.uuid.toString());
						// The image path is built only from the package uuid.
						json.addProperty("image", "/packageimgs/" + pkg.data.uuid.toString() + ".png");
						json.addProperty("title", pkg.data.title);
						json.addProperty("description", pkg.data.description);
						json.addProperty("createdby", pkg.data.createdBy.toString());
						json.addProperty("createdon", pkg.data.createdOn);

						JsonArray elements = new JsonArray();
						pkg.getObjects(elements);
						json.add("elements", elements);
						//sending package info back to panel
						ConnectionClientHandler.sendInfoPacket("serverpackageinfo", json);
					}

				}
			}
		});

		/*
		 * {
		 * "info": {
		 * "id": "<package uuid>",
		 * ...
		 * },
		 * "pass": "<pass>"
		 * }
		 */
		ConnectionClientHandler.infoPacketListeners.put("marketplaceinfo", new InfoPacketListener("marketplaceinfo") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// The marketplace payload nests another "info" object inside the packet's info.
				// The pass is read from the outer one.
				JsonObject data = packet.get("info").getAsJsonObject();
				JsonObject info = data.get("info").getAsJsonObject();
				// Unlike the handlers above, a malformed id is not caught here, so the exception
				// leaves the handler.
				UUID key = UUID.fromString(info.get("id").getAsString());
				Package pkg = serverPackage.get(key);
				if (pkg == null) {
					//check the data is valid and a package that can be downloaded
					String check = PackagePublisher.checkPackage(info);
					if (check != null) {
						// "§c" is the Bukkit colour code that shows the console message in red.
						Bukkit.getConsoleSender().sendMessage("§c" + check);
						JsonObject warning = new JsonObject();
						warning.addProperty("key", key.toString());
						warning.addProperty("type", "warning");
						warning.addProperty("pass", data.get("pass").getAsString());
						warning.addProperty("data", check);
						ConnectionClientHandler.sendInfoPacket("marketplaceinfo", warning);
						return;
					}

					PackagePublisher.installPackage(info, data.get("pass").getAsString());
				} else {
					// An installed package with the same uuid blocks the install, because
					// installing it would replace an existing map entry.
					Bukkit.getConsoleSender().sendMessage("§cYou already have a package with this ID. Remove that package (" + pkg.data.title + ").");
					JsonObject warning = new JsonObject();
					warning.addProperty("key", key.toString());
					warning.addProperty("type", "warning");
					warning.addProperty("pass", data.get("pass").getAsString());
					warning.addProperty("data", "You already have a package with this ID. Remove that package.");
					ConnectionClientHandler.sendInfoPacket("marketplaceinfo", warning);
				}
			}
		});
	}

	/**
	 * Because T is erased, remove(element) resolves to remove(Object) even for Integer lists, so
	 * it removes by value, not by index. For example, [3, 5] toggled with 5 becomes [3], and
	 * toggled with 7 becomes [3, 5, 7]. Only the first equal entry is removed.
	 */
	public static <T> void toggleElements(List<T> list, T element) {
		if (list.contains(element)) {
			list.remove(element);
		}
		else {
			list.add(element);
		}
	}
}
