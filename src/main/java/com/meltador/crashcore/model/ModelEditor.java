/*
 * Loads saved custom models, model entities and bbmodel files from the plugin data folder into
 * shared static maps, and restores two persisted counters. It then registers the network listeners
 * that list, create, edit and delete models, bbmodel uploads and model scripts, and starts three
 * repeating tasks. The tasks advance entity animations, save dirty entities off the main thread,
 * and fire script tick actions. The counters must be saved whenever they change, and load must run
 * before any listener or task can use the maps.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.ModelEntity.ModelEntityAnimationData;
import com.meltador.crashcore.model.ModelEntity.ModelEntityData;
import com.meltador.crashcore.model.data.ModelFile;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.script.CompiledScript.Data;
import com.meltador.crashcore.script.CompiledScript.Node;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

/**
 * Holds only static state and is driven entirely by load, so the maps and counters are shared by
 * every listener and scheduled task it registers.
 */
public class ModelEditor {

	/**
	 * Next numeric model id handed out to the editor; it is persisted to modelcomponent.dat after
	 * every increment so ids are not reused across restarts.
	 */
	public static Integer idCounter = 2000000;
	/**
	 * The pending UUID that the list packet offers as its create link; the modeleditor request
	 * creates a model only for this exact UUID and then rerolls it.
	 */
	public static UUID uuidCounter = UUID.randomUUID();
	public static ConcurrentHashMap<UUID, CustomModel> models = new ConcurrentHashMap<>();
	public static ConcurrentHashMap<UUID, ModelEntity> entities = new ConcurrentHashMap<>();
	/**
	 * A plain HashMap, unlike the two maps above, keyed by each bbmodel file's own id.
	 */
	public static HashMap<UUID, BBModelFile> bbModels = new HashMap<>();
	public static NamespacedKey INTERACTION = new NamespacedKey(Main.INSTANCE, "modelinteraction");
	public static NamespacedKey MODEL = new NamespacedKey(Main.INSTANCE, "custommodelid");
	public static NamespacedKey COLLISION = new NamespacedKey(Main.INSTANCE, "modelcollision");
	public static ModelUtils_1_19_4 modelUtils = new ModelUtils_1_19_4();
	
	/**
	 * Each data folder is created when missing before listFiles is called on it. Any file that
	 * fails to load is printed and skipped, so one bad file does not stop the rest.
	 */
	public static void load() {
		//Models
		File folder = new File(Main.INSTANCE.getDataFolder(), "models");
		if(!folder.exists()) folder.mkdirs();
		File file = new File(Main.INSTANCE.getDataFolder(), "modelcomponent.dat");
		// When the counter file is missing, the current default is written straight away so the
		// next start reads the same value; a failed read keeps the default.
		if(file.exists()) {
			try {
				idCounter = (Integer) SLAPI.load(file);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			saveIDCounter();
		}
		file = new File(Main.INSTANCE.getDataFolder(), "modeluuid.dat");
		if(file.exists()) {
			try {
				uuidCounter = (UUID) SLAPI.load(file);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			saveUUIDCounter();
		}
		// Every file in the folder is expected to deserialize to a CustomModelData and is keyed by
		// its stored uuid, so a duplicate uuid keeps the last file read.
		for(File f : folder.listFiles()) {
			try {
				CustomModelData data = (CustomModelData) SLAPI.load(f);
				models.put(data.uuid, new CustomModel(data));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		//Model entities
		folder = new File(Main.INSTANCE.getDataFolder(), "modelentities");
		if(!folder.exists()) folder.mkdirs();
		for(File f : folder.listFiles()) {
			try {
				ModelEntityData data = (ModelEntityData) SLAPI.load(f);
				entities.put(data.uuid, new ModelEntity(data));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		//BBModels
		folder = new File(Main.INSTANCE.getDataFolder(), "bbmodels");
		if(!folder.exists()) folder.mkdirs();
		for(File f : folder.listFiles()) {
			try {
				BBModelFile data = (BBModelFile) SLAPI.load(f);
				bbModels.put(data.id, data);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		//Register packet listeners
		ConnectionClientHandler.requestPacketListeners.put("custommodelslist", new RequestPacketListener("custommodelslist") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// Replies with a single page whose elements are the models whose name contains the
				// search text, compared case-insensitively; an empty search text matches every
				// model.
				JsonObject value = packet.get("info").getAsJsonObject();
				JsonObject collection = new JsonObject();
				
				collection.addProperty("page", 1);
				collection.addProperty("maxpage", 1);
				collection.addProperty("sessionid", value.get("sessionid").getAsInt());
				// The create link carries the current uuidCounter, which the modeleditor request
				// below turns into a new model.
				collection.addProperty("createlink", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/model/" + ConnectionClientHandler.serverID + "?file=" + uuidCounter);
				JsonArray array = new JsonArray();
				String text = value.get("text").getAsString();
				
				for(CustomModel model : models.values()) {
					if(model.data.name.toLowerCase().contains(text.toLowerCase())) {
						JsonObject obj = new JsonObject();
						obj.addProperty("image", "/images/invsee/items/stone.png");
						obj.addProperty("name", model.data.name);
						obj.addProperty("id", model.data.uuid.toString());
						obj.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/model/" + ConnectionClientHandler.serverID + "?file=" + model.data.uuid.toString());
						array.add(obj);
					}
				}
				
				collection.add("elements", array);
				ConnectionClientHandler.sendInfoPacket("custommodelslist", collection);
			}
		});
		ConnectionClientHandler.requestPacketListeners.put("modeleditor", new RequestPacketListener("modeleditor") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				UUID uuid;
				try {
					uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("id").getAsString());
				} catch (IllegalArgumentException e) {
					return;
				}
				String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
				CustomModel model = models.get(uuid);
				// A new model is made only when the id is unknown and equals the pending
				// uuidCounter, and only if an upgrade is present or fewer than six models exist.
				// It is saved and registered, and the counter is then replaced and persisted so
				// the same link cannot create a second model.
				if(model == null && uuid.equals(uuidCounter)) {
					if(Main.upgrade != null || models.size() < 6) {
						model = new CustomModel(uuid);
						model.save();
						models.put(uuid, model);
						uuidCounter = UUID.randomUUID();
						saveUUIDCounter();
					}
				}
				
				// Nothing is sent back for an unknown id that is not the pending one, or when the
				// limit blocks creation.
				if(model != null) {
					JsonObject json = new JsonObject();
					json.addProperty("name", model.data.name);
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("id", model.data.uuid.toString());
					model.data.toJson();
					json.add("data", model.data.toJson());
					json.addProperty("sessionid", sessionid);
					json.addProperty("datatype", "data");
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
				}
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("modeleditor", new InfoPacketListener("modeleditor") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				// Any packet whose id is not a loaded model is ignored. The type field picks the
				// action, and types that match no branch do nothing.
				JsonObject info = packet.get("info").getAsJsonObject().get("data").getAsJsonObject();
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("id").getAsString());
				CustomModel model = models.get(uuid);
				if(model == null) return;
				String type = info.get("type").getAsString();
				// Only tells the editor which file to delete; the model data on the server is not
				// changed here.
				if(type.equals("deletemodel")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "deletefiles");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					JsonArray array = new JsonArray();
					array.add(info.get("modelid").getAsString());
					json.add("files", array);
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
				} else if(type.equals("newmodeljson")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "newmodeljson");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					// The editor receives the counter offset from its base value before the
					// increment, for example 2000005 gives file id 5.
					json.addProperty("fileid", idCounter - 2000000);
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
					idCounter++;
					saveIDCounter();
				} else if(type.equals("changename")) {
					model.data.name = info.get("name").getAsString();
					model.save();
				} else if(type.equals("update")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					CustomModelData newData = CustomModelData.fromJson(info);
					model.data.outline = newData.outline;
					model.data.models = newData.models;
					model.data.animations = newData.animations;
					model.save();
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "save_feedback");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
				} else if(type.equals("deleteall")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					// The isUnused checks below look at every model still in the models map. A
					// file still referenced by another model stays, while unreferenced bbmodel
					// files are removed from the map and from storage.
					model.remove();
					JsonArray jsonIds = new JsonArray();
					JsonArray bbIds = new JsonArray();
					JsonArray bbModelIds = new JsonArray();
					// Non-bbmodel files go into the jsons list by id, and bbmodel files report
					// both their own id and the model ids they held.
					for(ModelFile f : model.data.models) {
						if(isUnused(f)) {
							if(f.type.equals("bbmodel")) {
								UUID id = UUID.fromString(f.id);
								if(bbModels.containsKey(id)) {
									BBModelFile bbmodel = bbModels.remove(id);
									bbmodel.getIds(bbModelIds);
									bbmodel.remove();
									bbIds.add(bbmodel.id.toString());
								}
							} else jsonIds.add(f.id);
						}
					}
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "deleteall");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					json.add("jsons", jsonIds);
					json.add("bbs", bbIds);
					json.add("bbmodels", bbModelIds);
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
				} else if(type.equals("uploadbbmodel")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					UUID bbid = UUID.fromString(info.get("id").getAsString());
					// The ids already held by an existing bbmodel with the same id are collected
					// so the new upload can reuse them in order.
					JsonArray ids = new JsonArray();//Array to hold onto model ids for future re-use
					if(bbModels.containsKey(bbid)) {
						BBModelFile bb = bbModels.get(bbid);
						bb.getIds(ids);
					}
					//Optimize JSON before saving
					BBModelFile.optimizeJson(info);
					// For example, with 3 old ids and 5 new models, models 0 to 2 get the old ids,
					// and models 3 and 4 get idCounter and idCounter+1, which are also appended to
					// ids.
					JsonArray models = info.getAsJsonArray("models");
					//First add reused ids
					for(int i = 0; i < Math.min(models.size(), ids.size()); i++) models.get(i).getAsJsonObject().addProperty("model_id", ids.get(i).getAsInt());
					// When there are fewer new models than old ids, this loop does not run, and
					// the surplus old ids remain in ids.
					for(int i = ids.size(); i < models.size(); i++) {
						models.get(i).getAsJsonObject().addProperty("model_id", idCounter);
						ids.add(idCounter);
						idCounter++;
					}
					// The JSON is parsed only after every model entry has its model_id, so the
					// stored file carries the assigned ids; the new file then replaces any earlier
					// one with the same id in the map.
					BBModelFile bbmodel = BBModelFile.fromJson(info);
					bbmodel.save();
					bbModels.put(bbmodel.id, bbmodel);
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "newmodelbbmodel");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					json.add("models", info.getAsJsonArray("models"));
					json.add("bbfile", bbmodel.toJson());
					json.add("textures", info.getAsJsonArray("textures"));
					// The full id list, reused ids included, is sent back under deleteids.
					json.add("deleteids", ids);
					json.addProperty("bbid", bbmodel.id.toString());
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
					saveIDCounter();
				} else if(type.equals("deletebbmodel")) {
					String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
					UUID bbid = UUID.fromString(info.get("id").getAsString());
					JsonArray ids = new JsonArray();
					if(bbModels.containsKey(bbid)) {
						BBModelFile bbmodel = bbModels.remove(bbid);
						bbmodel.getIds(ids);
						bbmodel.remove();
					}
					JsonObject json = new JsonObject();
					json.addProperty("datatype", "newmodelbbmodel");
					json.addProperty("key", model.data.uuid.toString());
					json.addProperty("sessionid", sessionid);
					json.add("models", new JsonArray());
					json.add("textures", new JsonArray());
					json.add("deleteids", ids);
					json.addProperty("bbid", bbid.toString());
					ConnectionClientHandler.sendInfoPacket("modeleditor", json);
					saveIDCounter();
				}
			}
		});
		// Serves a script only when it exists and some model lists its UUID among its scripts; the
		// first matching model supplies the file name and info id.
		ConnectionClientHandler.requestPacketListeners.put("editormodels", new RequestPacketListener("editormodels") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				String packetid = packet.get("info").getAsJsonObject().get("id").getAsString();
				UUID uuid;
				try {
					uuid = UUID.fromString(packetid);
				} catch (IllegalArgumentException e) {
					return;
				}
				EditorFile file = Scripts.scripts.get(uuid);
				if(file != null) {
					CustomModel model = null;
					for(CustomModel m : models.values()) {
						if(m.data.scripts.contains(uuid)) {
							model = m;
							break;
						}
					}
					if(model == null) return;
					JsonObject json = file.serialize();
					json.addProperty("key", packetid);
					json.addProperty("filename", model.data.name);
					json.addProperty("infoid", model.data.uuid.toString());
					CustomNodes.addCustomNodes(json);
					ConnectionClientHandler.sendInfoPacket("editormodels", json);
				}
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("editormodels", new InfoPacketListener("editormodels") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject info = packet.get("info").getAsJsonObject();
				String packetid = info.get("id").getAsString();
				UUID uuid;
				try {
					uuid = UUID.fromString(packetid);
				} catch (IllegalArgumentException e) {
					return;
				}
				// The incoming script is saved only when a script with that UUID already exists,
				// so this path cannot create new scripts.
				EditorFile file = Scripts.scripts.get(uuid);
				if(file != null) {
					Scripts.save(uuid, EditorFile2.deserialize(info));
					EditorFile2.sendSavedSuccess("editormodels", packetid);
				}
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("custommodelmodeleditor", new InfoPacketListener("custommodelmodeleditor") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				JsonObject json = packet.get("info").getAsJsonObject();
				String action = json.get("action").getAsString();
				String sessionid = json.get("sessionid").getAsString();
				
				if(action.equals("add")) {
					JsonObject obj = new JsonObject();
					obj.addProperty("action", "add");
					// Unlike newmodeljson, this sends the raw counter value rather than its
					// offset, and then advances and persists the counter.
					obj.addProperty("fileid", idCounter);
					obj.addProperty("sessionid", sessionid);
					ConnectionClientHandler.sendInfoPacket("custommodelmodeleditor", obj);
					idCounter++;
					saveIDCounter();
				}
			}
		});
		
		// Runs every tick after a 40 tick delay. It only touches entities that are marked dirty or
		// have running animations, and then calls update once and clears the dirty flag.
		CrashScheduler.runTaskTimer(Main.INSTANCE, () -> {
			for(ModelEntity entity : entities.values()) {
				if(entity.dirty || entity.data.currentAnimations.size() > 0) {
					for(ModelEntityAnimationData anim : entity.data.currentAnimations) {
						anim.counter++;
						// The counter rises on every pass, but tick only falls while positive. An
						// animation that starts at 3 is removed on the third pass, while one with
						// a negative tick is never removed by this step.
						if(anim.tick <= 0) continue;
						anim.tick--;
					}
					
					entity.data.currentAnimations.removeIf(anim -> anim.tick == 0);
					
					entity.update();
					entity.dirty = false;
				}
			}
		}, 40, 1);
		
		// Saves each entity that is still live and flagged for saving, then drops removed entities
		// from the map, so the update task stops seeing them.
		CrashScheduler.runTaskTimerAsynchronously(Main.INSTANCE, () -> {
			for(ModelEntity entity : entities.values()) {
				if(entity.removed || !entity.toSave) continue;
				entity.saveThreadSafe();
			}
			entities.entrySet().removeIf(e -> e.getValue().removed);
		}, 40, 1);
		
		//Register tick actions
		CrashScheduler.runTaskTimer(Main.INSTANCE, new Runnable() {
			// Counts ticks since the task started and is shared by every entity's tick actions.
			int timer = 0;
			@Override
			public void run() {
				for(ModelEntity entity : ModelEditor.entities.values()) {
					// Only the starting nodes of type model_tickaction are checked, and each one
					// is started with a fresh variable map and the entity as its argument.
					for(Node node : Scripts.getCompiledScript(entity.getScriptUUID()).startingNodes) {
						if(node.type.equals("model_tickaction")) {
							// The first input's number is truncated to whole ticks. A value of 20
							// fires when the timer is 0, 20, 40 and so on, while 0 never fires and
							// avoids a division by zero.
							int ticks = Double.valueOf(((Data)node.input[0]).data).intValue();
							if(ticks == 0 || timer % ticks != 0) continue;
							node.start(new HashMap<>(), new Object[] {entity});
						}
					}
				}
				timer++;
			}
		}, 40, 1);
	}
	
	/**
	 * Failures are only printed, so after a failed save the value in memory is ahead of the stored
	 * one.
	 */
	public static void saveIDCounter() {
		try {
			SLAPI.save(idCounter, new File(Main.INSTANCE.getDataFolder(), "modelcomponent.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveUUIDCounter() {
		try {
			SLAPI.save(uuidCounter, new File(Main.INSTANCE.getDataFolder(), "modeluuid.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// True when no remaining custom model still references this model file
	private static boolean isUnused(ModelFile model) {
		// Ids are compared as strings across all model files of every loaded model.
		for(CustomModel m : models.values()) {
			for(ModelFile mo : m.data.models) {
				if(mo.id.equals(model.id)) return false;
			}
		}
		return true;
	}
	
}
