/*
 * Registers a request handler under the key "debuginformation" that, whenever a matching packet
 * arrives, builds a snapshot of the server's runtime state and sends it back as an info packet
 * under the same key. Most entries are the current size of a static collection in the core or
 * addon modules, so the report shows what those registries hold at the moment the packet is
 * handled. Sections for the addons are appended only when the addon's name is listed in
 * ConnectionClientHandler.addons. load() must have run before any request can be answered.
 */
package com.meltador.crashcore.debug;

import com.meltador.crashblock.breaking.BreakingManager;
import com.meltador.crashblock.data.NormalBlocks;
import com.meltador.crashblock.marker.Markers;
import com.meltador.crashblock.multi.MultiBlocks;
import com.meltador.crashblock.world.WorldManager;
import com.meltador.crashblock.world.WorldScripts;
import com.meltador.crashcommand.data.Commands;
import com.meltador.crashcore.Main;
import com.meltador.crashcore.config.CustomConfigManager;
import com.meltador.crashcore.console.ConsoleFilter;
import com.meltador.crashcore.discord.DiscordBotManager;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.Scripts;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.pkg.PackageManager;
import com.meltador.crashcore.player.PlayerDatas;
import com.meltador.crashcore.player.PlayerList;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.interaction.InteractionListener;
import com.meltador.crashcore.script.inv.InventoryListener;
import com.meltador.crashcore.script.player.PlayerListener;
import com.meltador.crashcore.user.UserDatas;
import com.meltador.crashcore.utilities.gui.GuiCentral;
import com.meltador.crashitem.ItemListener;
import com.meltador.crashitem.data.Items;
import com.meltador.crashitem.data.emote.Emotes;
import com.meltador.crashitem.data.gui.Guis;
import com.meltador.crashitem.data.loottable.LootTables;
import com.meltador.crashitem.data.vanilla.VanillaItems;
import com.meltador.crashmob.data.Mobs;
import com.meltador.crashmob.models.MobModels;
import com.meltador.crashmob.vehicle.VehicleManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.time.Instant;

import org.bukkit.Bukkit;

public class DebugManager {

	/**
	 * Does no reporting itself: it only installs the listener, and all the work happens later
	 * inside onPacket each time a request arrives.
	 */
	public static void load() {

		// The map key and the name given to the listener are the same string that the reply is
		// sent under at the end, so the requester can match the reply to its request.
		ConnectionClientHandler.requestPacketListeners.put("debuginformation", new RequestPacketListener("debuginformation") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject json = new JsonObject();
				// Each element is a plain "Label: value" string, and the order follows the add
				// calls below, so a reader that parses by position depends on this sequence.
				JsonArray elements = new JsonArray();

				// Instant.toString gives ISO-8601 in UTC, so timestamps from servers in different
				// time zones can be compared directly.
				elements.add("Current Time: " + Instant.now().toString());
				elements.add("MC Version: " + Main.getMinecraftVersion());
				elements.add("Software: " + Bukkit.getName() + " " + Bukkit.getVersion() + " " + Bukkit.getBukkitVersion());
				elements.add("Custom Configs Data: " + CustomConfigManager.configs.size());
				elements.add("Custom Configs Instances: " + CustomConfigManager.instances.size());
				// Flattens every instance's files map into one stream and counts it; for example,
				// two instances holding 3 and 4 files report 7, and no instances report 0.
				elements.add("Custom Configs Files: " + CustomConfigManager.instances.values().stream().flatMap(instance -> instance.files.values().stream()).count());
				elements.add("Console Messages: " + ConsoleFilter.messages.size());
				elements.add("New Console Messages: " + ConsoleFilter.newMessages.size());
				elements.add("Discord commands: " + DiscordBotManager.data.commands.size());
				elements.add("Discord callbacks: " + DiscordBotManager.callbacks.size());

				elements.add("Model Editor models: " + ModelEditor.models.size());
				elements.add("Model Editor entities: " + ModelEditor.entities.size());
				elements.add("Model Editor bbModels: " + ModelEditor.bbModels.size());
				elements.add("Model Editor compiled scripts: " + Scripts.compiledScripts.size());
				// Adds up the starting nodes of all compiled scripts; for example, scripts with 2
				// and 5 starting nodes report 7 listeners, and an empty map reports 0.
				elements.add("Model Editor script listeners: " + Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());

				elements.add("Server ID: " + ConnectionClientHandler.serverID);
				elements.add("Network ID: " + ConnectionClientHandler.networkID);
				// The reduce joins names with ", ", so ["crashitems", "crashmob"] gives
				// "crashitems, crashmob", a single addon appears on its own, and an empty
				// collection falls back to "None".
				elements.add("Addons: " + ConnectionClientHandler.addons.stream().reduce((first, next) -> first + ", " + next).orElse("None"));
				elements.add("Addons To Update: " + ConnectionClientHandler.addonsToUpdate.stream().reduce((first, next) -> first + ", " + next).orElse("None"));
				elements.add("Info Packet Listeners size: " + ConnectionClientHandler.infoPacketListeners.size());
				// Once load has run, this count includes the debug listener itself.
				elements.add("Request Packet Listeners size: " + ConnectionClientHandler.requestPacketListeners.size());
				
				elements.add("Particle Editor particles: " + ParticleEditor.particles.size());
				elements.add("Packages: " + PackageManager.serverPackage.size());
				elements.add("Loaded Player Datas: " + PlayerDatas.getLoadedPlayerDatas());
				elements.add("Player List: " + PlayerList.names.size());
				// Two counts separated by a space: regular functions first, then special
				// functions.
				elements.add("Script Functions: " + FunctionsManager.functions.size() + " " + FunctionsManager.specialFunctions.size());
				// Four space-separated counts in a fixed order (serverData, brokenBlocks,
				// cooldownTasks, playerBreaker); the label does not name them, so consumers must
				// split them by position.
				elements.add("Script Specific Cache Instances: " + FunctionsManager.serverData.size() + " " + FunctionsManager.brokenBlocks.size() + " " + FunctionsManager.cooldownTasks.size() + " " + FunctionsManager.playerBreaker.size());
				elements.add("Custom Event: " + CustomNodes.customevent.size());
				elements.add("Custom Nodes: " + CustomNodes.nodes.size());
				
				elements.add("Script Interaction Left Click Listeners: " + InteractionListener.leftClicksListener.size());
				elements.add("Script Interaction Right Click Listeners: " + InteractionListener.rightClicksListener.size());
				elements.add("Script Inventory Click Listeners: " + InventoryListener.clickslistener.size());
				elements.add("Script Inventory Close Listeners: " + InventoryListener.closelistener.size());
				elements.add("Script Player Chat Listeners: " + PlayerListener.chatlistener.size());
				elements.add("Script Player Jump Listeners: " + PlayerListener.jumplistener.size());
				// The first number counts the shift-on listeners and the second counts the
				// shift-off listeners.
				elements.add("Script Player Shift Listeners: " + PlayerListener.shiftlisteneron.size() + " " + PlayerListener.shiftlisteneroff.size());
				
				elements.add("Loaded User Datas: " + UserDatas.users.size());
				elements.add("Gui Button Listener: " + GuiCentral.getButtonListSize());
				elements.add("Gui Closer Listener: " + GuiCentral.getCloserListSize());
				
				// Each addon block is added only when its exact lowercase name is in the addons
				// collection, so the number of entries in a report varies with the installed
				// addons.
				if (ConnectionClientHandler.addons.contains("crashitems")) {
					elements.add("CrashItems - Item Listener: " + ItemListener.players.size() + " " + ItemListener.players.size());
					elements.add("CrashItems - Items: " + Items.items.size());
					// The name is fully qualified because several modules each define a class
					// called Scripts, and the imported one refers to the model editor's version.
					elements.add("CrashItems - Items compiled scripts: " + com.meltador.crashitem.data.Scripts.compiledScripts.size());
					elements.add("CrashItems - Items script listeners: " + com.meltador.crashitem.data.Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
					elements.add("CrashItems - Emotes: " + Emotes.emotes.size());
					elements.add("CrashItems - Guis: " + Guis.guis.size());
					elements.add("CrashItems - Guis compiled scripts: " + com.meltador.crashitem.data.gui.Scripts.compiledScripts.size());
					elements.add("CrashItems - Guis script listeners: " + com.meltador.crashitem.data.gui.Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
					elements.add("CrashItems - LootTables: " + LootTables.lootTables.size());
					elements.add("CrashItems - Vanilla Items: " + VanillaItems.items.size());
				}

				if (ConnectionClientHandler.addons.contains("crashblock")) {
					// The count is read through the service object's brokenBlocks collection, not
					// through a field on BreakingManager itself.
					elements.add("CrashBlock - Broken Blocks Service: " + BreakingManager.brokenBlocksService.brokenBlocks.size());
					elements.add("CrashBlock - Blocks: " + NormalBlocks.blocks.size());
					elements.add("CrashBlock - Placed Blocks: " + NormalBlocks.placedBlocks.size());
					elements.add("CrashBlock - Blocks compiled scripts: " + com.meltador.crashblock.data.Scripts.compiledScripts.size());
					elements.add("CrashBlock - Blocks script listeners: " + com.meltador.crashblock.data.Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
					elements.add("CrashBlock - Markers: " + Markers.markers.size());
					// The value is the size of MultiBlocks.placedBlocks, so it counts multi blocks
					// that have been placed, not multi block definitions.
					elements.add("CrashBlock - Multi Blocks: " + MultiBlocks.placedBlocks.size());
					elements.add("CrashBlock - World Generator: " + WorldManager.generators.size());
					elements.add("CrashBlock - World Generator compiled scripts: " + WorldScripts.compiledScripts.size());
					elements.add("CrashBlock - World Generator script listeners: " + WorldScripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
				}
				
				if (ConnectionClientHandler.addons.contains("crashcommand")) {
					elements.add("CrashCommand - Commands: " + Commands.commands.size());
					elements.add("CrashCommand - Commands compiled scripts: " + com.meltador.crashcommand.data.Scripts.compiledScripts.size());
					elements.add("CrashCommand - Commands script listeners: " + com.meltador.crashcommand.data.Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
				}

				if (ConnectionClientHandler.addons.contains("crashmob")) {
					elements.add("CrashMob - Mobs: " + Mobs.mobs.size());
					elements.add("CrashMob - Mobs compiled scripts: " + com.meltador.crashmob.data.Scripts.compiledScripts.size());
					elements.add("CrashMob - Mobs script listeners: " + com.meltador.crashmob.data.Scripts.compiledScripts.values().stream().mapToInt(script -> script.startingNodes.size()).sum());
					elements.add("CrashMob - Mob Models: " + MobModels.models.size());
					elements.add("CrashMob - Vehicles: " + VehicleManager.vehicles.size());
				}

				// The consumer reads the whole list from the "entries" key; no other keys are set
				// on the reply.
				json.add("entries", elements);
				ConnectionClientHandler.sendInfoPacket("debuginformation", json);
			}
		});
	}
}
