/*
 * Loads custom nodes and custom events from two directories in the plugin data folder into two
 * UUID-keyed maps. It then registers network listeners that let the editor client list, create,
 * delete, open and save both kinds, and rename events. Request listeners answer with list or
 * script JSON through sendInfoPacket. Info listeners change the maps and save the affected entry.
 * addCustomNodes injects every loaded custom node into an editor payload as a placeable module.
 * load also starts a repeating timer that starts tickaction nodes of custom events, and schedules
 * one startupaction event call.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.editor.EditorNode;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.script.interaction.InteractionListener;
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

import org.bukkit.NamespacedKey;

public class CustomNodes {
	/**
	 * Keyed by each entry's own data UUID. Filled from disk by load, then changed only by the
	 * listeners below.
	 */
	public static HashMap<UUID, CustomNode> nodes = new HashMap<>();
	public static HashMap<UUID, CustomEvent> customevent = new HashMap<>();
	
	public static NamespacedKey CUSTOMEVENTKEY = new NamespacedKey(Main.INSTANCE, "customlisteners");
	
	public static void load() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customnodes");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// A file that fails to load or cast only prints its stack trace, and the loop continues
		// with the next file, so one bad file does not block the others.
		for (File file : folder.listFiles()) {
			try {
				CustomNodeData data = (CustomNodeData)SLAPI.load(file);
				nodes.put(data.uuid, new CustomNode(data));
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		folder = new File(Main.INSTANCE.getDataFolder(), "customevents");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		for (File file : folder.listFiles()) {
			try {
				CustomEventData data = (CustomEventData)SLAPI.load(file);
				customevent.put(data.uuid, new CustomEvent(data));
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Replies with every custom node in a single page, so page and maxpage are fixed at 1. The
		// client's sessionid is echoed back so it can match the reply.
		ConnectionClientHandler.requestPacketListeners.put("customnodeslist", new RequestPacketListener("customnodeslist") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				JsonObject json = new JsonObject();
				json.addProperty("page", 1);
				json.addProperty("maxpage", 1);
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				
				JsonArray elements = new JsonArray();
				// Copies the values into a list so they can be sorted by name. String.compareTo is
				// case-sensitive, so uppercase names sort before lowercase ones.
				List<CustomNode> list = new ArrayList<>(nodes.values());
				list.sort((a, b) -> a.data.name.compareTo(b.data.name));
				
				for (CustomNode item : list) {
					JsonObject element = new JsonObject();
					element.addProperty("name", item.data.name);
					element.addProperty("id", item.data.uuid.toString());
					
					element.addProperty("createdon", item.data.createdOn);
					element.addProperty("createdby", item.data.createdBy.toString());
					element.addProperty("modifiedon", item.data.modifiedOn);
					element.addProperty("modifiedby", item.data.modifiedBy.toString());
					
					StringBuilder inputs = new StringBuilder();
					// labels holds all input labels first, then all output labels. labelIndex
					// therefore runs on into the outputs loop. For example, with inputs [number,
					// string], outputs [number] and labels [a, b, c], the inputs become "a
					// (number), b (string)" and the outputs become "c (number)".
					int labelIndex = 0;
					for (int l = 0; l < item.data.inputs.length; l++) {
						inputs.append(item.data.labels[labelIndex]);
						inputs.append(" (");
						inputs.append(item.data.inputs[l]);
						inputs.append(")");
						// A separator is appended only between entries, so the string has no
						// trailing comma.
						if (l != item.data.inputs.length-1) {
							inputs.append(", ");
						}
						
						labelIndex++;
					}
					element.addProperty("inputs", inputs.toString());
					
					StringBuilder outputs = new StringBuilder();
					for (int l = 0; l < item.data.outputs.length; l++) {
						outputs.append(item.data.labels[labelIndex]);
						outputs.append(" (");
						outputs.append(item.data.outputs[l]);
						outputs.append(")");
						if (l != item.data.outputs.length-1) {
							outputs.append(", ");
						}
						
						labelIndex++;
					}
					element.addProperty("outputs", outputs.toString());
					
					elements.add(element);
				}
				json.add("elements", elements);
				
				ConnectionClientHandler.sendInfoPacket("customnodeslist", json);
			}
		});
		
		ConnectionClientHandler.infoPacketListeners.put("customnodeslist", new InfoPacketListener("customnodeslist") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				String type = data.get("type").getAsString();
				// An unparsable id returns without a reply. An unknown id does nothing, because
				// remove is only called on a node that was actually in the map.
				if (type.equals("delete")) {
					String id = data.get("delete").getAsString();
					
					UUID uuid;
					try {
						uuid = UUID.fromString(id);
					}catch(IllegalArgumentException e) {
						return;
					}
					
					CustomNode node = nodes.remove(uuid);
					if (node != null) {
						node.remove();
					}
				} else if (type.equals("add")) {
					String name = data.get("name").getAsString();
					
					JsonArray inputsArray = data.get("inputs").getAsJsonArray();
					
					CustomNodeData node = new CustomNodeData();
					node.name = name;
					
					node.inputs = new String[inputsArray.size()];
					JsonArray outputsArray = data.get("outputs").getAsJsonArray();
					node.outputs = new String[outputsArray.size()];
					
					// Fills labels in the same inputs-then-outputs order that the list and editor
					// handlers rely on when they split labels at inputs.length.
					node.labels = new String[node.inputs.length + node.outputs.length];
					int labelIndex = 0;
					for (int i = 0; i < node.inputs.length; i++) {
						JsonObject obj = inputsArray.get(i).getAsJsonObject();
						node.inputs[i] = obj.get("type").getAsString();
						node.labels[labelIndex] = obj.get("label").getAsString();
						labelIndex++;
					}
					
					for (int i = 0; i < node.outputs.length; i++) {
						JsonObject obj = outputsArray.get(i).getAsJsonObject();
						node.outputs[i] = obj.get("type").getAsString();
						node.labels[labelIndex] = obj.get("label").getAsString();
						labelIndex++;
					}
					
					node.createdOn = Instant.now().getEpochSecond();
					node.modifiedOn = Instant.now().getEpochSecond();
					// The creating user is also recorded as the first modifier.
					node.createdBy = UUID.fromString(data.get("user").getAsString());
					node.modifiedBy = node.createdBy;
					
					node.script = new EditorFile();
					
					// A new script starts with a single input node, id 0, at the origin, with no
					// pins or exec links. Its pins are described at open time from the node's own
					// inputs.
					EditorNode inputNode = new EditorNode();
					inputNode.x = 0;
					inputNode.y = 0;
					inputNode.type = "input";
					inputNode.execOutput = new int[] {};
					inputNode.inputs = new EditorNode.Input[] {};
					inputNode.id = 0;
					
					node.script.nodes.put(0, inputNode);
					
					// The UUID is assigned before construction and save, and the map key is taken
					// from it.
					node.uuid = UUID.randomUUID();
					
					CustomNode n = new CustomNode(node);
					n.save();
					
					nodes.put(node.uuid, n);
				}
			}
		});
		
		ConnectionClientHandler.requestPacketListeners.put("editorcustomnodes", new RequestPacketListener("editorcustomnodes") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// An invalid id returns with no reply. An unknown one also sends nothing.
				String key = packet.get("info").getAsJsonObject().get("id").getAsString();
				
				UUID uuid;
				try {
					uuid = UUID.fromString(key);
				}catch(IllegalArgumentException e) {
					return;
				}
				
				CustomNode file = nodes.get(uuid);
				if (file != null) {
					JsonObject json = file.data.script.serialize();
					json.addProperty("key", key);
					json.addProperty("filename", file.data.name);
					json.addProperty("infoid", file.data.uuid.toString());
					
					// Describes two modules used only inside this node's own script. Input has an
					// exec output and exposes the node's inputs as output pins. Output has an exec
					// input and takes the node's outputs as input pins.
					JsonObject moduleinfos = new JsonObject();
					JsonArray outputLabels = new JsonArray();
					{
						JsonObject input = new JsonObject();
						input.addProperty("title", "Input");
						input.addProperty("header", "#1A5B2B");
						input.addProperty("hasExecInput", 0);
						input.addProperty("hasExecOutput", 1);
						
						JsonArray labels = new JsonArray();
						JsonArray types = new JsonArray();
						
						for (int i = 0; i < file.data.inputs.length; i++) {
							labels.add(file.data.labels[i]);
							// Input types are renamed into editor pin types. For example, intinput
							// becomes number and strinput becomes string.
							types.add(file.data.inputs[i].replace("intinput", "number").replace("strinput", "string"));
						}
						input.add("labels", labels);
						input.add("inputsType", new JsonArray());
						input.add("outputsType", types);
						
						moduleinfos.add("input", input);
						
						JsonObject output = new JsonObject();
						output.addProperty("title", "Output");
						output.addProperty("header", "#1A5B2B");
						output.addProperty("hasExecInput", 1);
						output.addProperty("hasExecOutput", 0);
						
						JsonArray outputTypes = new JsonArray();
						
						for (int i = 0; i < file.data.outputs.length; i++) {
							// Output labels start after the input labels. With 2 inputs, output i
							// uses labels[2 + i].
							outputLabels.add(file.data.labels[file.data.inputs.length + i]);
							outputTypes.add(file.data.outputs[i]);
						}
						output.add("labels", outputLabels);
						output.add("inputsType", outputTypes);
						output.add("outputsType", new JsonArray());
						
						moduleinfos.add("output", output);
					}
					json.add("moduleinfos", moduleinfos);
					
					JsonObject menuinfos = new JsonObject();
					{
						JsonObject category = new JsonObject();
						{
							JsonObject output = new JsonObject();
							output.addProperty("desc", "Indicates the end of the custom node. If it is not called, the custom node will not call any node after it. If it is called more than once, the custom node will call many times the nodes after it.");
							// Reuses the same outputLabels array as the output module's labels, so
							// the menu entry lists exactly those pins.
							output.add("input", outputLabels);
							output.add("output", new JsonArray());
							
							category.add("output", output);
						}
						// The key differs from the Custom Modules key that addCustomNodes uses, so
						// this category is kept when that method merges into menuinfos.
						menuinfos.add("Custom Module", category);
					}
					json.add("menuinfos", menuinfos);
					
					// Merges in every loaded custom node, including the one being edited, after
					// this method's own modules are set.
					addCustomNodes(json);
					
					ConnectionClientHandler.sendInfoPacket("editorcustomnodes", json);
				}
			}
		});
		
		ConnectionClientHandler.infoPacketListeners.put("editorcustomnodes", new InfoPacketListener("editorcustomnodes") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				String key = data.get("id").getAsString();
				UUID uuid;
				try {
					uuid = UUID.fromString(key);
				}catch(IllegalArgumentException e) {
					return;
				}
				
				CustomNode file = nodes.get(uuid);
				
				if (file != null) {
					// The editing user and time are recorded before the script is replaced and
					// saved, so the saved data includes them.
					file.data.modifiedBy = UUID.fromString(data.get("uuid").getAsString());
					file.data.modifiedOn = Instant.now().getEpochSecond();
					
					// The new script is assigned to the data first, so updateScript and save are
					// called with the edited script in place.
					file.data.script = EditorFile2.deserialize(data);
					file.updateScript();
					file.save();
					
					EditorFile2.sendSavedSuccess("editorcustomnodes", key);
				}
			}
		});
		
		ConnectionClientHandler.requestPacketListeners.put("customeventslist", new RequestPacketListener("customeventslist") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				JsonObject json = new JsonObject();
				json.addProperty("page", 1);
				json.addProperty("maxpage", 1);
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				
				JsonArray elements = new JsonArray();
				// Iterates the HashMap directly, so the list order is the map's order, not sorted
				// by name.
				for (CustomEvent item : customevent.values()) {
					JsonObject element = new JsonObject();
					element.addProperty("name", item.data.name);
					element.addProperty("id", item.data.uuid.toString());
					elements.add(element);
				}
				json.add("elements", elements);
				
				ConnectionClientHandler.sendInfoPacket("customeventslist", json);
			}
		});
		
		ConnectionClientHandler.infoPacketListeners.put("customeventslist", new InfoPacketListener("customeventslist") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				// A create request makes an unnamed event with a random UUID and saves it. Like
				// the rename and delete branches, it then falls through to send the refreshed
				// list.
				if (data.has("create")) {
					CustomEvent customEvent = new CustomEvent(UUID.randomUUID());
					customEvent.save();
					customevent.put(customEvent.data.uuid, customEvent);
				} else {
					UUID uuid;
					try {
						uuid = UUID.fromString(data.get("id").getAsString());
					}catch(IllegalArgumentException e) {
						return;
					}
					
					// name is checked before delete, so a packet that carries both only renames.
					if (data.has("name")) {
						CustomEvent item = customevent.get(uuid);
						if (item != null) {
							item.data.name = data.get("name").getAsString();
							item.save();
						}
					} else if (data.has("delete")) {
						CustomEvent item = customevent.remove(uuid);
						if (item != null) {
							item.remove();
						}
					}
				}
				
				// After any change, the full event list is sent back so the client sees the
				// result. Only an unparsable id skips this reply.
				JsonObject json = new JsonObject();
				json.addProperty("page", 1);
				json.addProperty("maxpage", 1);
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				
				JsonArray elements = new JsonArray();
				for (CustomEvent item : customevent.values()) {
					JsonObject element = new JsonObject();
					element.addProperty("name", item.data.name);
					element.addProperty("id", item.data.uuid.toString());
					elements.add(element);
				}
				json.add("elements", elements);
				
				ConnectionClientHandler.sendInfoPacket("customeventslist", json);
			}
		});
		
		ConnectionClientHandler.requestPacketListeners.put("editorcustomevents", new RequestPacketListener("editorcustomevents") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				String key = packet.get("info").getAsJsonObject().get("id").getAsString();
				
				UUID uuid;
				try {
					uuid = UUID.fromString(key);
				}catch(IllegalArgumentException e) {
					return;
				}
				
				CustomEvent file = customevent.get(uuid);
				if (file != null) {
					// Event scripts get no input or output modules, only the custom nodes merged
					// in by addCustomNodes.
					JsonObject json = file.data.script.serialize();
					json.addProperty("key", key);
					json.addProperty("filename", file.data.name);
					json.addProperty("infoid", file.data.uuid.toString());
					addCustomNodes(json);
					
					ConnectionClientHandler.sendInfoPacket("editorcustomevents", json);
				}
			}
		});
		
		ConnectionClientHandler.infoPacketListeners.put("editorcustomevents", new InfoPacketListener("editorcustomevents") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject data = packet.get("info").getAsJsonObject();
				
				String key = data.get("id").getAsString();
				UUID uuid;
				try {
					uuid = UUID.fromString(key);
				}catch(IllegalArgumentException e) {
					return;
				}
				
				CustomEvent file = customevent.get(uuid);
				
				if (file != null) {
					file.data.script = EditorFile2.deserialize(data);
					file.updateScript();
					file.save();
					
					EditorFile2.sendSavedSuccess("editorcustomevents", key);
				}
			}
		});
		
		// Runs every server tick after a 40-tick delay. timer counts runs and belongs to this
		// single Runnable instance.
		CrashScheduler.runTaskTimer(Main.INSTANCE, new Runnable() {
			int timer = 0;
			@Override
			public void run() {
				// Start each tick action once every "ticks" server ticks (every tick when 0)
				for (CustomEvent file : customevent.values()) {
					for (CompiledScript.Node node : file.getScript().startingNodes) {
						if (node.type.equals("tickaction")) {
							// The first input's data is converted to a Double and truncated to an
							// int, so 2.7 becomes 2. Zero is handled separately to avoid modulo by
							// zero. With ticks = 20, a node starts on runs 0, 20, 40 and so on.
							int ticks = Double.valueOf(((CompiledScript.Data)node.input[0]).data).intValue();
							if (ticks == 0 || timer % ticks == 0) {
								// Each start gets a fresh variable map and an empty argument
								// array, so runs share no state.
								node.start(new HashMap<>(), new Object[0]);
							}
						}
					}
		    		
		    	}
				timer++;
			}
		}, 40L, 1L);
		
		// Fires every startupaction event once, 5 ticks after load, with no arguments.
		CrashScheduler.runTaskLater(Main.INSTANCE, () -> InteractionListener.callEvent(new Object[] { }, "startupaction"), 5L);
	}
	
	/**
	 * Adds every loaded custom node to the payload as a module and a menu entry, both keyed by the
	 * node's UUID string. Existing moduleinfos and menuinfos objects are reused, so entries
	 * already present are kept. The module gets the full label list. The menu splits the labels at
	 * inputs.length into input and output names.
	 */
	public static void addCustomNodes(JsonObject json) {
		JsonObject moduleinfos = new JsonObject();
		JsonObject menuinfos = new JsonObject();
		JsonObject category = new JsonObject();
		
		if (json.has("moduleinfos")) {
			moduleinfos = json.get("moduleinfos").getAsJsonObject();
		}
		if (json.has("menuinfos")) {
			menuinfos = json.get("menuinfos").getAsJsonObject();
		}
		
		for (CustomNode node : nodes.values()) {
			JsonObject module = new JsonObject();
			module.addProperty("title", node.data.name);
			module.addProperty("header", "#1A5B2B");
			module.addProperty("hasExecInput", 1);
			module.addProperty("hasExecOutput", 1);
			
			JsonArray labels = new JsonArray();
			JsonArray inputs = new JsonArray();
			JsonArray outputs = new JsonArray();
			
			for (int i = 0; i < node.data.inputs.length; i++) {
				inputs.add(node.data.inputs[i]);
			}
			for (int i = 0; i < node.data.outputs.length; i++) {
				outputs.add(node.data.outputs[i]);
			}
			for (int i = 0; i < node.data.labels.length; i++) {
				labels.add(node.data.labels[i]);
			}
			
			module.add("labels", labels);
			module.add("inputsType", inputs);
			module.add("outputsType", outputs);
			
			moduleinfos.add(node.data.uuid.toString(), module);
			
			JsonObject menu = new JsonObject();
			menu.addProperty("desc", "Custom Node");
			
			JsonArray inputLabels = new JsonArray();
			JsonArray outputLabels = new JsonArray();
			
			for (int i = 0; i < node.data.inputs.length; i++) {
				inputLabels.add(node.data.labels[i]);
			}
			for (int i = 0; i < node.data.outputs.length; i++) {
				outputLabels.add(node.data.labels[node.data.inputs.length+i]);
			}
			
			menu.add("input", inputLabels);
			menu.add("output", outputLabels);
			
			category.add(node.data.uuid.toString(), menu);
		}
		
		// Adds the category only when at least one custom node exists, so an empty Custom Modules
		// menu is never sent.
		if (category.size() > 0) {
			menuinfos.add("Custom Modules", category);
		}
		json.add("moduleinfos", moduleinfos);
		
		json.add("menuinfos", menuinfos);
	}
}
