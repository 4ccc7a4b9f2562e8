/*
 * Moves content packages between this server and a remote service as JSON. publish gathers every
 * entry a Package lists from the per-addon registries into one document and sends it. checkPackage
 * tests an incoming document against loaded addons and per-type count limits. installPackage
 * rebuilds the entries locally, records each old-to-new numeric id pair in a PackageIdsChange,
 * rewrites id and sound literals in the imported node scripts through changeIds, and reports the
 * mapping back. Every addon test reads the shared ConnectionClientHandler.addons set, so a section
 * is exported or imported only while its addon is loaded.
 */
package com.meltador.crashcore.pkg;

import com.meltador.crashblock.data.NormalBlock;
import com.meltador.crashblock.data.NormalBlocks;
import com.meltador.crashblock.world.WorldGenerator;
import com.meltador.crashblock.world.WorldManager;
import com.meltador.crashblock.world.WorldScripts;
import com.meltador.crashcommand.data.Command;
import com.meltador.crashcommand.data.Commands;
import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.editor.EditorGroup;
import com.meltador.crashcore.editor.EditorNode;
import com.meltador.crashcore.model.BBModelFile;
import com.meltador.crashcore.model.CustomModel;
import com.meltador.crashcore.model.CustomModelData;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.particles.CustomParticle;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.particles.ParticleEmitter;
import com.meltador.crashcore.particles.ParticlePropertyValue;
import com.meltador.crashcore.script.CustomEvent;
import com.meltador.crashcore.script.CustomNode;
import com.meltador.crashcore.script.CustomNodeData;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.utilities.gson.ParticlePropertyValueDeserializer;
import com.meltador.crashitem.data.FurnaceRecipe;
import com.meltador.crashitem.data.IRecipe;
import com.meltador.crashitem.data.Item;
import com.meltador.crashitem.data.Items;
import com.meltador.crashitem.data.Recipe;
import com.meltador.crashitem.data.Scripts;
import com.meltador.crashitem.data.StonecutterRecipe;
import com.meltador.crashitem.data.emote.Emote;
import com.meltador.crashitem.data.emote.Emotes;
import com.meltador.crashitem.data.gui.Gui;
import com.meltador.crashitem.data.gui.Guis;
import com.meltador.crashitem.data.loottable.LootTable;
import com.meltador.crashitem.data.loottable.LootTables;
import com.meltador.crashmob.data.Mob;
import com.meltador.crashmob.data.Mobs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.time.Instant;
import java.util.List;
import java.util.Map.Entry;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * Holds only static methods and no fields; all state it touches lives in the registries it reads
 * and writes.
 */
public class PackagePublisher {

	/**
	 * Builds the package document and sends it as a 'publish' packet, with the package uuid as key
	 * and pass alongside. Each referenced id is looked up in its registry, and ids whose entry is
	 * gone are skipped without notice, so the published lists can be shorter than the package's
	 * own lists. Every section key is added even when empty or when its addon is absent, which
	 * matters because installPackage reads several keys with get() and no has() test.
	 */
	public static void publish(Package pkg, String pass) {
		
		JsonObject json = new JsonObject();
		json.addProperty("id", pkg.data.uuid.toString());
		json.addProperty("title", pkg.data.title);
		json.addProperty("description", pkg.data.description);
		json.addProperty("createdby", pkg.data.createdBy.toString());
		
		JsonArray items = new JsonArray();
		JsonArray guis = new JsonArray();
		JsonArray emotes = new JsonArray();
		JsonArray armors = new JsonArray();
		JsonArray lootTables = new JsonArray();
		
		// Items, guis, emotes, armors and loot tables are exported only when the crashitems addon
		// is loaded; otherwise their arrays stay empty but are still added to the document below.
		if (ConnectionClientHandler.addons.contains("crashitems")) {
			for (int i = 0; i < pkg.data.items.size(); ++i) {
				
				Item item = Items.getItem(pkg.data.items.get(i), null);
				if (item == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", item.data.id);
				element.addProperty("name", item.data.name);
				element.addProperty("type", item.data.type.toString());
				element.addProperty("displayName", item.data.displayName);
				element.addProperty("lore", item.data.lore);
	            element.addProperty("enchantments", item.data.enchantments);
	            
	            JsonArray properties = new JsonArray();
	            for (String p : item.data.properties) properties.add(p);
	            element.add("properties", properties);
	            
	            // Only the item's first script is exported, and the importer likewise writes the
	            // script back into scripts.get(0) of the new item.
	            EditorFile file = Scripts.scripts.get(item.data.scripts.get(0));
	            element.add("script", file.serialize());

				JsonArray attributes = new JsonArray();
				// The attribute map is flattened to an array of k/v objects rather than a JSON
				// object; installPackage reads the same k/v shape back into the map.
				for (Entry<String, String> p : item.data.attributes.entrySet()) {
					JsonObject pair = new JsonObject();
					pair.addProperty("k", p.getKey());
					pair.addProperty("v", p.getValue());
					attributes.add(pair);
				}
				element.add("attributes", attributes);
	            
	            element.addProperty("textureType", item.data.textureType);
				
				JsonArray recipes = new JsonArray();
				// Each recipe carries its map key as 'index' so the importer can put it back under
				// the same UUID. The 'type' tag chooses crafting, cooking or stonecutter on
				// import; a recipe of any other IRecipe class is not written.
				for (Entry<UUID, IRecipe> entry : item.data.recipes.entrySet()) {
					IRecipe ir = entry.getValue();
					if (ir instanceof Recipe) {
						JsonObject obj = new JsonObject();
						Recipe recipe = (Recipe) ir;
						obj.addProperty("type", "crafting");
						obj.addProperty("index", entry.getKey().toString());
						// The nine grid slots become item1 to item9: l=0 is written as item1 and
						// l=8 as item9, matching the j+1 naming used when reading them back.
						for (int l = 0; l < 9; ++l) obj.addProperty("item" + (l + 1), recipe.items[l]);
						obj.addProperty("active", recipe.active);
						obj.addProperty("shapeless", recipe.shapeless);
						obj.addProperty("amount", recipe.amount);
						obj.addProperty("unlocks", recipe.unlocks);
						recipes.add(obj);
					}
					else if (ir instanceof FurnaceRecipe) {
						JsonObject obj = new JsonObject();
						FurnaceRecipe recipe = (FurnaceRecipe) ir;
						obj.addProperty("type", "cooking");
						obj.addProperty("index", entry.getKey().toString());
			            obj.addProperty("input", recipe.input);
			            obj.addProperty("active", recipe.active);
			            obj.addProperty("amount", recipe.amount);
			            obj.addProperty("time", recipe.time);
			            obj.addProperty("experience", recipe.experience);
			            obj.addProperty("smoker", recipe.smoker);
			            obj.addProperty("blasting", recipe.blasting);
			            obj.addProperty("campfire", recipe.campfire);
			            obj.addProperty("furnace", recipe.furnace);
			            obj.addProperty("unlocks", recipe.unlocks);
						recipes.add(obj);
					}
					else if (ir instanceof StonecutterRecipe) {
						JsonObject obj = new JsonObject();
						StonecutterRecipe recipe = (StonecutterRecipe) ir;
						obj.addProperty("type", "stonecutter");
						obj.addProperty("index", entry.getKey().toString());
			            obj.addProperty("input", recipe.input);
			            obj.addProperty("active", recipe.active);
			            obj.addProperty("amount", recipe.amount);
						recipes.add(obj);
					}
				}
				element.add("recipes", recipes);
				
				items.add(element);
			}
		
			// Guis are looked up straight in the Guis.guis map rather than through a getter, and a
			// null result is skipped like the other types.
			for (int i = 0; i < pkg.data.guis.size(); ++i) {
				
				Gui gui = Guis.guis.get(pkg.data.guis.get(i));
				if (gui == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", gui.data.id);
				element.addProperty("size", gui.data.size);
				
	            // Gui scripts come from the gui package's own Scripts registry, not the item one,
	            // using the same first-script pattern.
	            EditorFile file = com.meltador.crashitem.data.gui.Scripts.scripts.get(gui.data.scripts.get(0));
	            element.add("script", file.serialize());
				
	            element.add("elements", gui.getJsonElements());
	            
	            element.addProperty("disabletexture", gui.data.disabletexture);
				
				guis.add(element);
			}
		
			// Emotes export only id, name, width and height; on import they get a fresh local id
			// and this id goes into change.emotes.
			for (int i = 0; i < pkg.data.emotes.size(); ++i) {
				
				Emote emote = Emotes.getEmote(pkg.data.emotes.get(i), null);
				if (emote == null) continue;

				JsonObject element = new JsonObject();
				element.addProperty("id", emote.data.id);
				element.addProperty("name", emote.data.name);
				element.addProperty("width", emote.data.width);
				element.addProperty("height", emote.data.height);
				
				emotes.add(element);
			}
		
			// Armors are written as bare ids with no registry lookup, so every listed id appears;
			// on import each entry is read together with a 'newid' field.
			for (int i = 0; i < pkg.data.armors.size(); ++i) {
				JsonObject element = new JsonObject();
				element.addProperty("id", pkg.data.armors.get(i));
				armors.add(element);
			}
		
			for (int i = 0; i < pkg.data.lootTables.size(); ++i) {
				
				LootTable lootTable = LootTables.getLootTable(pkg.data.lootTables.get(i));
				if(lootTable == null) continue;

				JsonObject element = new JsonObject();
				element.addProperty("id", lootTable.data.id.toString());
				element.addProperty("name", lootTable.data.name);
				// getPools(false) builds the pool array, and installPackage hands the same array
				// shape to setPools.
				element.add("pools",lootTable.getPools(false));
				lootTables.add(element);
			}
		}
		json.add("items", items);
		json.add("guis", guis);
		json.add("emotes", emotes);
		json.add("armors", armors);
		json.add("lootTables", lootTables);
		
		JsonArray blocks = new JsonArray();
		JsonArray worldgenerators = new JsonArray();
		// Blocks and world generators are exported only when the crashblock addon is loaded.
		if (ConnectionClientHandler.addons.contains("crashblock")) {
			for (int i = 0; i < pkg.data.blocks.size(); ++i) {
				
				NormalBlock block = NormalBlocks.getNormalBlock(pkg.data.blocks.get(i), null);
				if (block == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", block.data.id);
				element.addProperty("name", block.data.name);
				element.addProperty("type", block.data.type.toString());
				element.addProperty("customDurability", block.data.customDurability);
				element.addProperty("durability", block.data.durability);
	            element.addProperty("customModel", block.data.customModel);
	            element.addProperty("customModelRotation", block.data.customModelRotation);
	            
	            EditorFile file = com.meltador.crashblock.data.Scripts.scripts.get(block.data.scripts.get(0));
	            element.add("script", file.serialize());
	            
				blocks.add(element);
			}
		
			// World generators are identified by UUID rather than a numeric id, and the importer
			// reuses that UUID.
			for (int i = 0; i < pkg.data.worldGenerators.size(); ++i) {
				
				WorldGenerator generator = WorldManager.getWorldGenerator(pkg.data.worldGenerators.get(i), null);
				if (generator == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", generator.data.uuid.toString());
				element.addProperty("name", generator.data.name);
				
				EditorFile file = WorldScripts.scripts.get(generator.data.scripts.get(0));
				element.add("script", file.serialize());
				
				worldgenerators.add(element);
			}
		}
		json.add("blocks", blocks);
		json.add("worldGenerators", worldgenerators);
		
		JsonArray commands = new JsonArray();
		// Commands are exported only with the crashcommand addon; their aliases become a plain
		// string array.
		if (ConnectionClientHandler.addons.contains("crashcommand")) {
			for (int i = 0; i < pkg.data.commands.size(); ++i) {
				
				Command command = Commands.getCommand(pkg.data.commands.get(i), null);
				if (command == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", command.data.id);
				element.addProperty("name", command.data.name);

	            JsonArray aliases = new JsonArray();
	            for (String p : command.data.aliases) aliases.add(p);
	            element.add("aliases", aliases);
	            
	            EditorFile file = com.meltador.crashcommand.data.Scripts.scripts.get(command.data.scripts.get(0));
	            element.add("script", file.serialize());
	            
				commands.add(element);
			}
		}
		json.add("commands", commands);
		
		JsonArray mobs = new JsonArray();
		// Mobs are exported only with the crashmob addon; mob properties use the same k/v array
		// shape as item attributes.
		if (ConnectionClientHandler.addons.contains("crashmob")) {
			for (int i = 0; i < pkg.data.mobs.size(); ++i) {
				
				Mob mob = Mobs.getMob(pkg.data.mobs.get(i), null);
				if (mob == null) continue;
				
				JsonObject element = new JsonObject();
				element.addProperty("id", mob.data.id);
				element.addProperty("name", mob.data.name);
				element.addProperty("type", mob.data.type.toString());

				JsonArray properties = new JsonArray();
				for (Entry<String, String> p : mob.data.properties.entrySet()) {
					JsonObject pair = new JsonObject();
					pair.addProperty("k", p.getKey());
					pair.addProperty("v", p.getValue());
					properties.add(pair);
				}
	            element.add("properties", properties);
	            
                EditorFile file = com.meltador.crashmob.data.Scripts.scripts.get(mob.data.scripts.get(0));
                element.add("script", file.serialize());
	            
				mobs.add(element);
			}
		}
		json.add("mobs", mobs);
		
		// Custom nodes, listeners, models, sounds and particles are exported whatever addons are
		// loaded.
		JsonArray customNodes = new JsonArray();
		for (int i = 0; i < pkg.data.customNodes.size(); ++i) {
			
			CustomNode node = CustomNodes.nodes.get(pkg.data.customNodes.get(i));
			if (node == null) continue;

			JsonObject element = new JsonObject();
			element.addProperty("id", node.data.uuid.toString());
			element.addProperty("name", node.data.name);

            JsonArray labels = new JsonArray();
            for (String p : node.data.labels) labels.add(p);
            element.add("labels", labels);

            JsonArray inputs = new JsonArray();
            for (String p : node.data.inputs) inputs.add(p);
            element.add("inputs", inputs);

            JsonArray outputs = new JsonArray();
            for (String p : node.data.outputs) outputs.add(p);
            element.add("outputs", outputs);

            // Custom node and listener scripts are stored on the data object itself, so they are
            // serialized directly rather than fetched from a Scripts registry.
            element.add("script", node.data.script.serialize());
			customNodes.add(element);
		}
		json.add("customNodes", customNodes);
		
		JsonArray customListeners = new JsonArray();
		for (int i = 0; i < pkg.data.customListeners.size(); ++i) {
			
			CustomEvent listener = CustomNodes.customevent.get(pkg.data.customListeners.get(i));
			if (listener == null) continue;
			
			JsonObject element = new JsonObject();
			element.addProperty("id", listener.data.uuid.toString());
			element.addProperty("name", listener.data.name);
            element.add("script", listener.data.script.serialize());
            customListeners.add(element);
		}
		json.add("customListeners", customListeners);
		
		JsonArray customModels = new JsonArray();
		for (int i = 0; i < pkg.data.customModels.size(); ++i) {
			
			CustomModel model = ModelEditor.models.get(pkg.data.customModels.get(i));
			if (model == null) continue;
			
			JsonObject element = new JsonObject();
			// The model data goes out whole through toJson; installPackage walks its 'models'
			// array to give each model file a local id.
			element.add("data", model.data.toJson());
            
			EditorFile file = com.meltador.crashcore.model.Scripts.scripts.get(model.data.scripts.get(0));
            element.add("script", file.serialize());
            
            customModels.add(element);
		}
		json.add("customModels", customModels);
		
		JsonArray sounds = new JsonArray();
		for (int i = 0; i < pkg.data.sounds.size(); ++i) {
			
			String sound = pkg.data.sounds.get(i);
			// A null entry in the sound list is skipped; each kept sound becomes an object holding
			// just its id.
			if (sound == null) continue;
			
			JsonObject element = new JsonObject();
			element.addProperty("id", sound);
            sounds.add(element);
		}
		json.add("sounds", sounds);

		JsonArray customParticles = new JsonArray();
		for (int i = 0; i < pkg.data.customParticles.size(); ++i) {
			CustomParticle particles = ParticleEditor.particles.get(pkg.data.customParticles.get(i));
			if (particles == null) continue;
			JsonObject element = new JsonObject();
			element.addProperty("id", particles.data.id.toString());
			element.addProperty("name", particles.data.name);
			element.addProperty("ticks", particles.data.ticks);
			// Emitters are turned into JSON with a default Gson; installPackage reads them back
			// with a Gson that has a ParticlePropertyValue deserializer registered.
			JsonArray emitters = (new Gson()).toJsonTree(particles.data.emitters).getAsJsonArray();
			element.add("emitters", emitters);
			customParticles.add(element);
		}
		json.add("customParticles", customParticles);

		
		// The envelope repeats the package uuid as key, marks the request as 'publish' and carries
		// pass next to the document under 'package'.
		JsonObject packet = new JsonObject();
		packet.addProperty("key", pkg.data.uuid.toString());
		packet.addProperty("type", "publish");
		packet.addProperty("pass", pass);
		packet.add("package", json);
		
		ConnectionClientHandler.sendInfoPacket("serverpackageinfo", packet);
	}
	
	/**
	 * Copies each float into a JsonArray in order; an empty input gives an empty array.
	 * toArray(JsonArray) performs the reverse.
	 */
	public static JsonArray toArray(float[] values) {
		JsonArray array = new JsonArray();
		for (int i = 0; i < values.length; ++i) array.add(values[i]);
		return array;
	}
	
	/**
	 * Returns the first reason the package cannot be installed, or null when every check passes.
	 * Checks run in a fixed order, item-addon types, blocks, commands, mobs, then custom models,
	 * and stop at the first failure. Count limits apply only while Main.upgrade is null, while the
	 * missing-addon refusals apply either way. items, guis, blocks, commands and mobs must exist
	 * in json, since they are read with get() and no has() test.
	 */
	public static String checkPackage(JsonObject json) {
		
		JsonArray items = json.get("items").getAsJsonArray();
		JsonArray guis = json.get("guis").getAsJsonArray();
		JsonArray emotes = json.has("emotes") ? json.get("emotes").getAsJsonArray() : new JsonArray();
		// Absent optional sections default to empty arrays and the armor total defaults to 0, so
		// older documents without them still pass these checks.
		int totalarmors = json.has("totalarmors") ? json.get("totalarmors").getAsInt() : 0;
		JsonArray lootTables = json.has("lootTables") ? json.get("lootTables").getAsJsonArray() : new JsonArray();
			
		if (ConnectionClientHandler.addons.contains("crashitems")) {
			if (Main.upgrade == null) {
				// The slot count is the overflow: with 10 items installed and 8 in the package, 18
				// exceeds 16 and the message asks to free 2 slots.
				if (Items.items.size() + items.size() > 16) {
					int slot = Items.items.size() + items.size() - 16;
					return "The 'items' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
				}
				if (Guis.guis.size() + guis.size() > 6) {
					int slot = Guis.guis.size() + guis.size() - 6;
					return "The 'guis' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
				}
				if (Emotes.emotes.size() + emotes.size() > 6) {
					int slot = Emotes.emotes.size() + emotes.size() - 6;
					return "The 'emotes' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
				}
				// The armor check uses the 'totalarmors' number from the document alone, with no
				// installed count added to it.
				if (totalarmors > 6) {
					int slot = totalarmors - 6;
					return "The 'armors' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
				}
				if (LootTables.lootTables.size() + lootTables.size() > 12) {
					int slot = LootTables.lootTables.size() + lootTables.size() - 12;
					return "The 'loot tables' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
				}
			}
		}
		else if (items.size() > 0 || guis.size() > 0 || emotes.size() > 0 || lootTables.size() > 0) {
			return "You need 'CrashItems' to install this package.";
		}
		
		JsonArray blocks = json.get("blocks").getAsJsonArray();
		
		if (ConnectionClientHandler.addons.contains("crashblock")) {
			// Block, command and mob limits follow the same overflow arithmetic with caps of 16, 8
			// and 12.
			if (Main.upgrade == null && NormalBlocks.blocks.size() + blocks.size() > 16) {
				int slot = NormalBlocks.blocks.size() + blocks.size() - 16;
				return "The 'blocks' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
			}
		}
		else if (blocks.size() > 0) {
			return "You need 'CrashBlock' to install this package.";
		}
		
		JsonArray commands = json.get("commands").getAsJsonArray();
		
		if (ConnectionClientHandler.addons.contains("crashcommand")) {
			if (Main.upgrade == null && Commands.commands.size() + commands.size() > 8) {
				int slot = Commands.commands.size() + commands.size() - 8;
				return "The 'commands' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
			}
		}
		else if (commands.size() > 0) {
			return "You need 'CrashCommand' to install this package.";
		}
		
		JsonArray mobs = json.get("mobs").getAsJsonArray();
		
		if (ConnectionClientHandler.addons.contains("crashmob")) {
			if (Main.upgrade == null && Mobs.mobs.size() + mobs.size() > 12) {
				int slot = Mobs.mobs.size() + mobs.size() - 12;
				return "The 'mobs' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
			}
		}
		else if (mobs.size() > 0) {
			return "You need 'CrashMob' to install this package.";
		}
		
		// Custom models need no addon, so only the count limit of 6 applies to them.
		if (Main.upgrade == null) {
			JsonArray customModels = json.has("customModels") ? json.get("customModels").getAsJsonArray() : new JsonArray();
			if (ModelEditor.models.size() + customModels.size() > 6) {
				int slot = ModelEditor.models.size() + customModels.size() - 6;
				return "The 'custom models' limit does not allow you to install this package. Free up '" + slot + "' slots or buy a subscription.";
			}
		}
		
		return null;
	}
	
	/**
	 * Installs in two passes. The first pass creates each entry, saves it and fills change with
	 * old-to-new id pairs; the second pass, after the package itself is saved, writes the item,
	 * gui, block, world generator, command and mob scripts through changeIds. A script of one type
	 * can name ids of another type created later in the first pass, so these scripts are written
	 * only once every map in change is filled. The full mapping is then sent back as a 'resource'
	 * packet.
	 */
	public static void installPackage(JsonObject json, String pass) {
		
		PackageIdsChange change = new PackageIdsChange();
		
		// The package keeps the source uuid, title, description and creator, but its creation time
		// is the moment of install.
		Package pkg = new Package(true);
		pkg.data.uuid = UUID.fromString(json.get("id").getAsString());
		pkg.data.title = json.get("title").getAsString();
		pkg.data.description = json.get("description").getAsString();
		pkg.data.createdBy = UUID.fromString(json.get("createdby").getAsString());
		pkg.data.createdOn = Instant.now().getEpochSecond();
		
		// items, guis, blocks, commands, mobs, customNodes and customListeners are required keys
		// here; a document lacking one makes get() return null and the install stops with an
		// exception.
		JsonArray items = json.get("items").getAsJsonArray();
		JsonArray guis = json.get("guis").getAsJsonArray();
		JsonArray emotes = json.has("emotes") ? json.get("emotes").getAsJsonArray() : new JsonArray();
		JsonArray armors = json.has("armors") ? json.get("armors").getAsJsonArray() : new JsonArray();
		JsonArray lootTables = json.has("lootTables") ? json.get("lootTables").getAsJsonArray() : new JsonArray();

		if (ConnectionClientHandler.addons.contains("crashitems")) {
			for (int i = 0; i < items.size(); ++i) {
				
				JsonObject element = items.get(i).getAsJsonObject();
				// The entry fetched for the current Items.idCounter becomes the local copy, and
				// its id is recorded at once against the document's id. Example: document item 3
				// landing on local id 17 stores 3 -> 17 in change.items.
				Item item = Items.getItem(Items.idCounter, pkg.data.createdBy);
				change.items.put(element.get("id").getAsInt(), item.data.id);
				
				item.data.name = element.get("name").getAsString();
				// Material.valueOf throws IllegalArgumentException for a name this server's
				// Material enum lacks, which stops the install here with earlier entries already
				// saved.
				item.data.type = Material.valueOf(element.get("type").getAsString());
				item.data.displayName = element.get("displayName").getAsString();
				item.data.lore = element.get("lore").getAsString();
				item.data.enchantments = element.get("enchantments").getAsString();

				JsonArray properties = element.get("properties").getAsJsonArray();
				for (int l = 0; l < properties.size(); ++l) item.data.properties.add(properties.get(l).getAsString());
				
				JsonArray attributes = element.get("attributes").getAsJsonArray();
				for (int l = 0; l < attributes.size(); ++l) {
					JsonObject pair = attributes.get(l).getAsJsonObject();
					item.data.attributes.put(pair.get("k").getAsString(), pair.get("v").getAsString());
				}
				item.data.textureType = element.get("textureType").getAsInt();

				// Recipes are optional per item, and a recipe whose type tag is not one of the
				// three known ones is dropped. The unlocks flag is optional for crafting and
				// cooking recipes and keeps the recipe's default when absent.
				if(element.has("recipes")) {
					JsonArray recipes = element.get("recipes").getAsJsonArray();
					for (int l = 0; l < recipes.size(); ++l) {
						
						JsonObject recipeObj = recipes.get(l).getAsJsonObject();
						String recipeType = recipeObj.get("type").getAsString();
						UUID recipeIndex = UUID.fromString(recipeObj.get("index").getAsString());
						
						if ("crafting".equals(recipeType)) {
							Recipe recipe = new Recipe();
							for (int j = 0; j < 9; ++j) recipe.items[j] = recipeObj.get("item" + (j + 1)).getAsString();
							recipe.active = recipeObj.get("active").getAsBoolean();
							recipe.shapeless = recipeObj.get("shapeless").getAsBoolean();
							recipe.amount = recipeObj.get("amount").getAsInt();
							if (recipeObj.has("unlocks")) recipe.unlocks = recipeObj.get("unlocks").getAsBoolean();
							item.data.recipes.put(recipeIndex, recipe);
						}
						else if ("cooking".equals(recipeType)) {
							FurnaceRecipe recipe = new FurnaceRecipe();
							recipe.input = recipeObj.get("input").getAsString();
							recipe.active = recipeObj.get("active").getAsBoolean();
							recipe.amount = recipeObj.get("amount").getAsInt();
							recipe.time = recipeObj.get("time").getAsInt();
							recipe.experience = recipeObj.get("experience").getAsFloat();
							recipe.smoker = recipeObj.get("smoker").getAsBoolean();
							recipe.blasting = recipeObj.get("blasting").getAsBoolean();
							recipe.campfire = recipeObj.get("campfire").getAsBoolean();
							recipe.furnace = recipeObj.get("furnace").getAsBoolean();
							if (recipeObj.has("unlocks")) recipe.unlocks = recipeObj.get("unlocks").getAsBoolean();
							item.data.recipes.put(recipeIndex, recipe);
						}
						else if ("stonecutter".equals(recipeType)) {
							StonecutterRecipe recipe = new StonecutterRecipe();
							recipe.input = recipeObj.get("input").getAsString();
							recipe.active = recipeObj.get("active").getAsBoolean();
							recipe.amount = recipeObj.get("amount").getAsInt();
							item.data.recipes.put(recipeIndex, recipe);
						}
					}
				}
				
				// The item's script is not written here; the second pass does that once every id
				// map is complete.
				item.save();
				pkg.data.items.add(item.data.id);
			}
			
			for (int i = 0; i < guis.size(); ++i) {
				
				JsonObject element = guis.get(i).getAsJsonObject();
				// Guis get their local id the same way as items, but Guis.getGui takes no creator
				// argument.
				Gui gui = Guis.getGui(Guis.idCounter);
				change.guis.put(element.get("id").getAsInt(), gui.data.id);

				gui.data.size = element.get("size").getAsInt();
				gui.data.disabletexture = element.get("disabletexture").getAsBoolean();
				
				gui.setJsonElements(element.get("elements").getAsJsonArray());
				
				gui.save();
				pkg.data.guis.add(gui.data.id);
			}
			
			for (int i = 0; i < emotes.size(); ++i) {
				
				JsonObject element = emotes.get(i).getAsJsonObject();
				Emote emote = Emotes.getEmote(Emotes.idCounter, pkg.data.createdBy);
				change.emotes.put(element.get("id").getAsInt(), emote.data.id);
				
				emote.data.name = element.get("name").getAsString();
				emote.data.height = element.get("height").getAsInt();
				emote.data.width = element.get("width").getAsInt();
				
				emote.save();
				pkg.data.emotes.add(emote.data.id);
			}
			
			// Armors get no new object here: the document already carries the new id in 'newid',
			// which is recorded against the old id and stored in the package.
			for (int i = 0; i < armors.size(); ++i) {
				JsonObject element = armors.get(i).getAsJsonObject();
				int newid = element.get("newid").getAsInt();
				change.armors.put(element.get("id").getAsInt(), newid);
				pkg.data.armors.add(newid);
			}
			
			for (int i = 0; i < lootTables.size(); ++i) {
				
				JsonObject element = lootTables.get(i).getAsJsonObject();
				// Loot tables, like world generators, custom nodes, listeners and particles, keep
				// the UUID from the document, so they need no entry in change.
				LootTable lootTable = new LootTable(UUID.fromString(element.get("id").getAsString()));
				LootTables.lootTables.put(lootTable.data.id, lootTable);
				
				lootTable.data.name = element.get("name").getAsString();
				lootTable.setPools(element.get("pools").getAsJsonArray());
				
				lootTable.save();
				pkg.data.lootTables.add(lootTable.data.id);
			}
		}
		
		JsonArray blocks = json.get("blocks").getAsJsonArray();
		JsonArray worldGenerators = json.has("worldGenerators") ? json.get("worldGenerators").getAsJsonArray() : new JsonArray();

		if (ConnectionClientHandler.addons.contains("crashblock")) {
			for (int i = 0; i < blocks.size(); ++i) {
				
				JsonObject element = blocks.get(i).getAsJsonObject();
				NormalBlock block = NormalBlocks.getNormalBlock(NormalBlocks.idCounter, pkg.data.createdBy);
				change.blocks.put(element.get("id").getAsInt(), block.data.id);
				
				block.data.name = element.get("name").getAsString();
				block.data.type = Material.valueOf(element.get("type").getAsString());
				block.data.customDurability = element.get("customDurability").getAsBoolean();
				block.data.durability = element.get("durability").getAsFloat();
				block.data.customModel = element.get("customModel").getAsBoolean();
				// customModelRotation is optional and keeps the block's default when absent.
				if (element.has("customModelRotation")) block.data.customModelRotation = element.get("customModelRotation").getAsFloat();
				
				block.save();
				pkg.data.blocks.add(block.data.id);
			}
			
			for (int i = 0; i < worldGenerators.size(); ++i) {
				
				JsonObject element = worldGenerators.get(i).getAsJsonObject();
				// The generator is registered in WorldManager.generators before the second pass,
				// which fetches it back by the same UUID to save its script.
				WorldGenerator generator = new WorldGenerator(UUID.fromString(element.get("id").getAsString()), pkg.data.createdBy);
				WorldManager.generators.put(generator.data.uuid, generator);
				
				generator.data.name = element.get("name").getAsString();
				
				generator.save();
				pkg.data.worldGenerators.add(generator.data.uuid);
			}
		}
		
		JsonArray commands = json.get("commands").getAsJsonArray();

		if (ConnectionClientHandler.addons.contains("crashcommand")) {
			for (int i = 0; i < commands.size(); ++i) {
				
				JsonObject element = commands.get(i).getAsJsonObject();
				Command command = Commands.getCommand(Commands.idCounter, pkg.data.createdBy);
				change.commands.put(element.get("id").getAsInt(), command.data.id);
				
				command.data.name = element.get("name").getAsString();
				
				JsonArray aliases = element.get("aliases").getAsJsonArray();
				for (int l = 0; l < aliases.size(); ++l) command.data.aliases.add(aliases.get(l).getAsString());
				
				command.save();
				pkg.data.commands.add(command.data.id);
			}
		}
		
		JsonArray mobs = json.get("mobs").getAsJsonArray();

		if (ConnectionClientHandler.addons.contains("crashmob")) {
			for (int i = 0; i < mobs.size(); ++i) {
				
				JsonObject element = mobs.get(i).getAsJsonObject();
				// Mobs get a fresh local id like items, and EntityType.valueOf throws for a type
				// name this server does not know.
				Mob mob = Mobs.getMob(Mobs.idCounter, pkg.data.createdBy);
				change.mobs.put(element.get("id").getAsInt(), mob.data.id);
				
				mob.data.name = element.get("name").getAsString();
				mob.data.type = EntityType.valueOf(element.get("type").getAsString());

				if(element.has("properties")) {
					JsonArray properties = element.get("properties").getAsJsonArray();
					for (int l = 0; l < properties.size(); ++l) {
						JsonObject pair = properties.get(l).getAsJsonObject();
						mob.data.properties.put(pair.get("k").getAsString(), pair.get("v").getAsString());
					}
				}

				mob.save();
				pkg.data.mobs.add(mob.data.id);
			}
		}
		
		// Sounds are not created locally; each entry maps 'id' to the supplied 'newid', and
		// change.sounds is what changeIds uses to rewrite sound names in scripts.
		JsonArray sounds = json.has("sounds") ? json.get("sounds").getAsJsonArray() : new JsonArray();
		for (int i = 0; i < sounds.size(); ++i) {
			JsonObject element = sounds.get(i).getAsJsonObject();
			String id = element.get("id").getAsString();
			String newid = element.get("newid").getAsString();
			change.sounds.put(id, newid);
			pkg.data.sounds.add(newid);
		}
		
		JsonArray customNodes = json.get("customNodes").getAsJsonArray();
		for (int i = 0; i < customNodes.size(); ++i) {
			
			JsonObject element = customNodes.get(i).getAsJsonObject();
			
			CustomNodeData data = new CustomNodeData();
			data.name = element.get("name").getAsString();

			JsonArray labels = element.get("labels").getAsJsonArray();
			data.labels = new String[labels.size()];
			for (int l = 0; l < labels.size(); ++l) data.labels[l] = labels.get(l).getAsString();

			JsonArray inputs = element.get("inputs").getAsJsonArray();
			data.inputs = new String[inputs.size()];
			for (int l = 0; l < inputs.size(); ++l) data.inputs[l] = inputs.get(l).getAsString();

			JsonArray outputs = element.get("outputs").getAsJsonArray();
			data.outputs = new String[outputs.size()];
			for (int l = 0; l < outputs.size(); ++l) data.outputs[l] = outputs.get(l).getAsString();

			data.createdOn = Instant.now().getEpochSecond();
			data.modifiedOn = Instant.now().getEpochSecond();
			data.createdBy = pkg.data.createdBy;
			data.modifiedBy = data.createdBy;
			// Node and listener scripts are rewritten already in the first pass; this works
			// because changeIds reads only the item, gui, mob, block, armor and sound maps, all
			// filled above.
			data.script = changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change);
			data.uuid = UUID.fromString(element.get("id").getAsString());
			
			CustomNode n = new CustomNode(data);
			n.save();
			CustomNodes.nodes.put(data.uuid, n);
			
			pkg.data.customNodes.add(data.uuid);
		}
		
		JsonArray customListeners = json.get("customListeners").getAsJsonArray();
		for (int i = 0; i < customListeners.size(); ++i) {
			
			JsonObject element = customListeners.get(i).getAsJsonObject();
			
			CustomEvent listener = new CustomEvent(UUID.fromString(element.get("id").getAsString()));
			listener.data.name = element.get("name").getAsString();
			listener.data.script = changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change);
			// The listener is put in CustomNodes.customevent before save, whereas a custom node is
			// saved first and registered afterwards.
			CustomNodes.customevent.put(listener.data.uuid, listener);
			listener.save();
			
			pkg.data.customListeners.add(listener.data.uuid);
		}
		
		JsonArray customModels = json.has("customModels") ? json.get("customModels").getAsJsonArray() : new JsonArray();
		JsonArray customModelsBBIds = new JsonArray();
		// For each model, bbmodel files keep their UUID, are rebuilt with change applied to their
		// content, and have their ids collected for the resource packet; any other file type with
		// an id gets a fresh number from ModelEditor.idCounter.
		for (int i = 0; i < customModels.size(); ++i) {
			
			JsonObject element = customModels.get(i).getAsJsonObject();
			JsonObject data = element.get("data").getAsJsonObject();
			if (data.has("models")) {
				JsonArray modelsArray = data.getAsJsonArray("models");
				for (int j = 0; j < modelsArray.size(); ++j) {
					JsonObject modelFileJson = modelsArray.get(j).getAsJsonObject();
					if (modelFileJson.has("type")) {
						if ("bbmodel".equals(modelFileJson.get("type").getAsString())) {
							if (modelFileJson.has("id")) {
								UUID modelId = UUID.fromString(modelFileJson.get("id").getAsString());
								customModelsBBIds.add(modelId.toString());
								BBModelFile bbModelFile = new BBModelFile(modelId);
								bbModelFile.deserializeContentAndChange(modelFileJson.get("content").getAsJsonArray(), change);
								bbModelFile.save();
								ModelEditor.bbModels.put(modelId, bbModelFile);
							}
						} else {
							if (modelFileJson.has("id")) {
								int modelid = Integer.parseInt(modelFileJson.get("id").getAsString());
								// Worked example: a file id of "5" becomes key 2000005; with
								// idCounter at 2000010 the pair 2000005 -> 2000010 is stored, the
								// JSON id is rewritten in place to "10", and the counter moves to
								// 2000011. Because data is edited in place,
								// CustomModelData.fromJson below reads the new ids.
								change.models.put(modelid + 2000000, ModelEditor.idCounter);
								modelFileJson.addProperty("id", "" + (ModelEditor.idCounter - 2000000));
								ModelEditor.idCounter = ModelEditor.idCounter + 1;
							}
						}
					}
				}
			}
			// saveIDCounter runs once per model, after all of that model's files have taken their
			// numbers.
			ModelEditor.saveIDCounter();
			
			CustomModel model = new CustomModel(CustomModelData.fromJson(data));
			// updateModelId receives change, whose models map now includes this model's files.
			model.updateModelId(change);
			
			// The model's first script is written with ids rewritten; the maps changeIds reads are
			// already complete at this point.
			com.meltador.crashcore.model.Scripts.save(model.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			
			model.save();
			ModelEditor.models.put(model.data.uuid, model);
			
			pkg.data.customModels.add(model.data.uuid);
		}
		
		// The registered deserializer handles each ParticlePropertyValue inside the emitter list,
		// and the TypeToken supplies the generic List<ParticleEmitter> type that a plain Class
		// cannot express.
		GsonBuilder customParticlesGsonBuilder = new GsonBuilder();
		customParticlesGsonBuilder.registerTypeAdapter(ParticlePropertyValue.class, new ParticlePropertyValueDeserializer());
		Gson customParticlesGson = customParticlesGsonBuilder.create();
		JsonArray customParticles = json.has("customParticles") ? json.get("customParticles").getAsJsonArray() : new JsonArray();
		for (int i = 0; i < customParticles.size(); ++i) {
			JsonObject element = customParticles.get(i).getAsJsonObject();
			CustomParticle particles = new CustomParticle(UUID.fromString(element.get("id").getAsString()));
			particles.data.name = element.get("name").getAsString();
			particles.data.ticks = element.get("ticks").getAsInt();
			JsonArray emitters = element.get("emitters").getAsJsonArray();
			particles.data.emitters = customParticlesGson.fromJson(emitters, (new TypeToken<List<ParticleEmitter>>(){}).getType());
			ParticleEditor.particles.put(particles.data.id, particles);
			particles.save();
			pkg.data.customParticles.add(particles.data.id);
		}
		
		// The package is saved and put in PackageManager.serverPackage only after every entry
		// exists, and before the script pass.
		pkg.save();
		PackageManager.serverPackage.put(pkg.data.uuid, pkg);

		if (ConnectionClientHandler.addons.contains("crashitems")) {
			for (int i = 0; i < items.size(); ++i) {
				JsonObject element = items.get(i).getAsJsonObject();
				// The local id is found by the document's old id in change.items; every item in
				// this array got an entry in the first pass under the same addon condition.
				int id = change.items.get(element.get("id").getAsInt());
				Item item = Items.getItem(id, null);
				com.meltador.crashitem.data.Scripts.save(item.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
			for (int i = 0; i < guis.size(); ++i) {
				JsonObject element = guis.get(i).getAsJsonObject();
				int id = change.guis.get(element.get("id").getAsInt());
				Gui gui = Guis.getGui(id);
				com.meltador.crashitem.data.gui.Scripts.save(gui.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
		}

		if (ConnectionClientHandler.addons.contains("crashblock")) {
			for (int i = 0; i < blocks.size(); ++i) {
				JsonObject element = blocks.get(i).getAsJsonObject();
				int id = change.blocks.get(element.get("id").getAsInt());
				NormalBlock block = NormalBlocks.getNormalBlock(id, null);
				com.meltador.crashblock.data.Scripts.save(block.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
			for (int i = 0; i < worldGenerators.size(); ++i) {
				JsonObject element = worldGenerators.get(i).getAsJsonObject();
				// World generators are fetched by their unchanged UUID instead of through a change
				// map.
				WorldGenerator worldGenerator = WorldManager.getWorldGenerator(UUID.fromString(element.get("id").getAsString()), null);
				WorldScripts.save(worldGenerator.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
		}

		if (ConnectionClientHandler.addons.contains("crashcommand")) {
			for (int i = 0; i < commands.size(); ++i) {
				JsonObject element = commands.get(i).getAsJsonObject();
				int id = change.commands.get(element.get("id").getAsInt());
				Command command = Commands.getCommand(id, null);
				com.meltador.crashcommand.data.Scripts.save(command.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
		}

		if (ConnectionClientHandler.addons.contains("crashmob")) {
			for (int i = 0; i < mobs.size(); ++i) {
				JsonObject element = mobs.get(i).getAsJsonObject();
				int id = change.mobs.get(element.get("id").getAsInt());
				Mob mob = Mobs.getMob(id, null);
				com.meltador.crashmob.data.Scripts.save(mob.data.scripts.get(0), changeIds(EditorFile2.deserialize(element.get("script").getAsJsonObject()), change));
			}
		}

		// The reply reuses the package uuid as key and pass, but is typed 'resource' and sent on
		// the 'marketplaceinfo' channel.
		JsonObject packet = new JsonObject();
		packet.addProperty("key", pkg.data.uuid.toString());
		packet.addProperty("type", "resource");
		packet.addProperty("pass", pass);
		
		JsonObject data = new JsonObject();
		
		JsonArray itemIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.items.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			Item item = Items.items.get(entry.getValue());
			// Only items with a nonzero textureType get 'type' and 'base'. base is item/generated
			// by default, item/handheld for type 2, and a per-item path for type 3, so item id 40
			// gives crashplugin:item/40/model.
			if (item != null && item.data.textureType != 0) {
				pair.addProperty("type", item.data.type.toString().toLowerCase());
				String model = "minecraft:item/generated";
				switch (item.data.textureType) {
					case 2:
						model = "minecraft:item/handheld";
						break;
					case 3:
						model = "crashplugin:item/" + item.data.id + "/model";
						break;
				}
				pair.addProperty("base", model);
			}
			itemIds.add(pair);
		}
		data.add("items", itemIds);
		
		JsonArray guiIds = new JsonArray();
		// Guis, emotes, armors, blocks and mobs are reported as the plain k/v pairs from change,
		// old id as k and local id as v.
		for (Entry<Integer, Integer> entry : change.guis.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			guiIds.add(pair);
		}
		data.add("guis", guiIds);
		
		JsonArray emoteIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.emotes.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			emoteIds.add(pair);
		}
		data.add("emotes", emoteIds);
		
		JsonArray armorIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.armors.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			armorIds.add(pair);
		}
		data.add("armors", armorIds);
		
		JsonArray blockIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.blocks.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			blockIds.add(pair);
		}
		data.add("blocks", blockIds);
		
		JsonArray mobIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.mobs.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			mobIds.add(pair);
		}
		data.add("mobs", mobIds);
		
		JsonArray modelIds = new JsonArray();
		for (Entry<Integer, Integer> entry : change.models.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			modelIds.add(pair);
		}
		data.add("models", modelIds);
		// UUIDs of every bbmodel file imported above, in import order.
		data.add("custommodelsbbids", customModelsBBIds); 
		
		JsonArray soundIds = new JsonArray();
		// Sound pairs carry string names on both sides rather than numbers.
		for (Entry<String, String> entry : change.sounds.entrySet()) {
			JsonObject pair = new JsonObject();
			pair.addProperty("k", entry.getKey());
			pair.addProperty("v", entry.getValue());
			soundIds.add(pair);
		}
		data.add("sounds", soundIds);

		JsonArray particlesIds = new JsonArray();
		// Particles keep their document UUIDs, so only those ids are listed, with no k/v pair.
		for (int i = 0; i < customParticles.size(); ++i) {
			JsonObject element = customParticles.get(i).getAsJsonObject();
			JsonObject pair = new JsonObject();
			pair.addProperty("id", element.get("id").getAsString());
			particlesIds.add(pair);
		}
		data.add("customParticles", particlesIds);
			 
		packet.add("data", data);
		ConnectionClientHandler.sendInfoPacket("marketplaceinfo", packet);
	}
	
	/**
	 * Reads each element as a float into a new array of the same length; a non-numeric element
	 * makes getAsFloat throw.
	 */
	public static float[] toArray(JsonArray array) {
		float[] values = new float[array.size()];
		for (int i = 0; i < values.length; ++i) values[i] = array.get(i).getAsFloat();
		return values;
	}
	
	// An id that the package does not remap keeps its old value.
	private static String remap(java.util.Map<Integer, Integer> ids, String old) {
		// The old value is parsed as a double and then truncated, so "7" and "7.0" both look up 7;
		// text that is not a number makes Double.valueOf throw NumberFormatException.
		Integer id = ids.get(Double.valueOf(old).intValue());
		return id == null ? old : String.valueOf(id);
	}

	/**
	 * Rewrites the script in place and returns the same object. For each listed node type it
	 * follows one fixed input slot: when that slot connects to a constant node, newnumber for ids
	 * or newtext for sound names, the constant's first input holds the literal, which is replaced
	 * through the matching map. playsound and worldplaysound hold the sound name inline at slot 1
	 * or 2 instead. Connections to any other node type are left untouched.
	 */
	private static EditorFile2 changeIds(EditorFile2 file, PackageIdsChange change) {
		
		for (EditorNode node : file.nodes.values()) {
			
			if (node.type.equals("newcrashitem")) {
				// Slot 0 of newcrashitem carries the item id; the cast expects this slot to be a
				// connection, not inline data.
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.items, data.data);
				}
			}
			else if (node.type.equals("custominventory")) {
				// Both gui node types take the gui id from slot 1 rather than slot 0.
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.guis, data.data);
				}
			}
			else if (node.type.equals("custominventorydata")) {
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.guis, data.data);
				}
			}
			else if (node.type.equals("spawncrashmob")) {
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.mobs, data.data);
				}
			}
			else if (node.type.equals("setcrashblock")) {
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.blocks, data.data);
				}
			}
			else if (node.type.equals("setcustomarmor")) {
				// Armor ids go through change.armors, which holds the 'newid' values supplied in
				// the document.
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
				if (input.type.equals("newnumber")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = remap(change.armors, data.data);
				}
			}
			else if (node.type.equals("playsound2")) {
				// Sound names are text, so they go through change.sounds with getOrDefault rather
				// than remap, and an unmapped name stays as it is.
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
				if (input.type.equals("newtext")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = change.sounds.getOrDefault(data.data, data.data);
				}
			}
			else if (node.type.equals("playsound")) {
				// Here slot 1 holds the sound text inline, so it is rewritten without following a
				// connection.
				EditorNode.InputData data = (EditorNode.InputData) node.inputs[1];
				data.data = change.sounds.getOrDefault(data.data, data.data);
			}
			else if (node.type.equals("worldplaysound2")) {
				// The world sound variants keep the sound at slot 2.
				EditorNode input = file.nodes.get(((EditorNode.InputConnection) node.inputs[2]).nodeID);
				if (input.type.equals("newtext")) {
					EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
					data.data = change.sounds.getOrDefault(data.data, data.data);
				}
			}
			else if (node.type.equals("worldplaysound")) {
				EditorNode.InputData data = (EditorNode.InputData) node.inputs[2];
				data.data = change.sounds.getOrDefault(data.data, data.data);
			}
		}
		
		// Nodes inside groups get the same rewrites as the top-level nodes. The connected input
		// node is looked up in the group's own node map.
		for (EditorGroup group : file.groups.values()) {
			for (EditorNode node : group.file.nodes.values()) {
				if (node.type.equals("newcrashitem")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.items, data.data);
					}
				}
				else if (node.type.equals("custominventory")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.guis, data.data);
					}
				}
				else if (node.type.equals("custominventorydata")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.guis, data.data);
					}
				}
				else if (node.type.equals("spawncrashmob")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.mobs, data.data);
					}
				}
				else if (node.type.equals("setcrashblock")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.blocks, data.data);
					}
				}
				else if (node.type.equals("setcustomarmor")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[0]).nodeID);
					if (input.type.equals("newnumber")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = remap(change.armors, data.data);
					}
				}
				else if (node.type.equals("playsound2")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[1]).nodeID);
					if (input.type.equals("newtext")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = change.sounds.getOrDefault(data.data, data.data);
					}
				}
				else if (node.type.equals("playsound")) {
					EditorNode.InputData data = (EditorNode.InputData) node.inputs[1];
					data.data = change.sounds.getOrDefault(data.data, data.data);
				}
				else if (node.type.equals("worldplaysound2")) {
					EditorNode input = group.file.nodes.get(((EditorNode.InputConnection) node.inputs[2]).nodeID);
					if (input.type.equals("newtext")) {
						EditorNode.InputData data = (EditorNode.InputData) input.inputs[0];
						data.data = change.sounds.getOrDefault(data.data, data.data);
					}
				}
				else if (node.type.equals("worldplaysound")) {
					EditorNode.InputData data = (EditorNode.InputData) node.inputs[2];
					data.data = change.sounds.getOrDefault(data.data, data.data);
				}
			}
		}
		
		// The returned object is the argument itself, so callers get back the same file they
		// passed in, now rewritten.
		return file;
	}
}
