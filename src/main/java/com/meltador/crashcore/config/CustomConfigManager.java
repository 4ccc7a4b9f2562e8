/*
 * Keeps the custom config groups in memory and answers the panel's requests about them. load reads
 * every serialized group from the customconfigs data folder into configs. It then registers three
 * listeners with ConnectionClientHandler: a list search, a request for one group's details, and an
 * info channel that reads, writes, renames and deletes a group's yml files. Groups are keyed by
 * UUID, and instances caches one ConfigInstance per group; after each edit the handlers evict the
 * edited file from that cache. Files live under customconfigs/<group uuid>/<name>.yml, and
 * isInsideConfigFolder guards each file id the info listener reads, writes or deletes.
 */
package com.meltador.crashcore.config;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

public class CustomConfigManager {
	
	/**
	 * Filled by load and by the create path of the customconfiginfo request; a later file with the
	 * same uuid replaces an earlier one.
	 */
	public static HashMap<UUID, CustomConfig> configs = new HashMap<UUID, CustomConfig>();
	/**
	 * One ConfigInstance per group, created in this class only by getConfigFile; its files map is
	 * the cache that the updatefile and deletefile handlers evict.
	 */
	public static HashMap<UUID, ConfigInstance> instances = new HashMap<UUID, ConfigInstance>();

	/**
	 * The id sent as createlink in every list reply. Asking for info about exactly this id creates
	 * that group and rolls a new random id, so each link creates at most one group.
	 */
	public static UUID uuidCounter = UUID.randomUUID();
	
	/**
	 * Resolves both the group folder and the target with getCanonicalPath, which removes '..'
	 * steps, then checks that the target starts with the folder plus a separator. The separator
	 * stops a sibling folder whose name merely begins with the group's name from passing as a
	 * prefix. Example: fileId "../other/a" resolves outside the folder and gives false; an
	 * IOException also gives false.
	 */
	private static boolean isInsideConfigFolder(UUID groupUUID, String fileId) {
		File uuidFolder = new File(new File(Main.INSTANCE.getDataFolder(), "customconfigs"), groupUUID.toString());
		try {
			String base = uuidFolder.getCanonicalPath() + File.separator;
			return new File(uuidFolder, fileId + ".yml").getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns null for an unknown group or a file that can't be loaded (one outside the group's
	 * folder). Otherwise it reuses or creates the group's cached
	 * ConfigInstance and loads the named file through it.
	 */
	public static ConfigFile getConfigFile(UUID groupUUID, String customFile) {
		
		CustomConfig config = configs.get(groupUUID);
		
		if(config != null) {
			
			ConfigInstance instance = instances.get(groupUUID);
			
			// Created once per known group and kept, so later calls share its cache of loaded
			// files.
			if(instance == null) {
				instance = new ConfigInstance(groupUUID);
				instances.put(groupUUID, instance);
			}
			
			FileConfiguration fileConfiguration = instance.loadSingleFile(customFile);
			if(fileConfiguration == null) {
				return null;
			}
			
			return new ConfigFile(instance, customFile, fileConfiguration);
		
		}
		
		return null;
	}
	
	/**
	 * True only when customconfigs/<group>/<name>.yml is a regular file of a known group; a
	 * directory with that name, or an unknown group, gives false. Creates the customconfigs folder
	 * as a side effect.
	 */
	public static boolean configFileExists(UUID groupUUID, String customFile) {
		CustomConfig config = configs.get(groupUUID);
		if(config != null) {
			File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
			if(!configsFolder.exists()) configsFolder.mkdirs();
			File uuidFolder = new File(configsFolder, groupUUID.toString());
			File configFile = new File(uuidFolder, customFile+".yml");
			if(configFile.exists() && configFile.isFile()) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static void load() {
		
		File folder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		
		if(!folder.exists()) {
			
			folder.mkdirs();
			
		}
		
		// Only top-level regular files are read as serialized ConfigData, so the per-group
		// subfolders are skipped; a file that fails to load is printed and skipped without
		// stopping the rest.
		for(File file : folder.listFiles()) {
			try {
				if(file.isFile()) {
					ConfigData data = (ConfigData) SLAPI.load(file);
					configs.put(data.uuid, new CustomConfig(data));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		ConnectionClientHandler.requestPacketListeners.put("customconfigslist", new RequestPacketListener("customconfigslist") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				
				JsonObject data = packet.get("info").getAsJsonObject();
				
				JsonObject json = new JsonObject();
				
				json.addProperty("page", 1);
				json.addProperty("maxpage", 1);
				
				json.addProperty("sessionid", data.get("sessionid").getAsInt());
				json.addProperty("createlink", "/crashpanel/network/"+ConnectionClientHandler.networkID+"/serverdata/"+ConnectionClientHandler.serverID+"/customconfiginformation/"+uuidCounter);
				
				JsonArray elements = new JsonArray();
				
				String name = data.get("text").getAsString();
				
				// Matches names case-insensitively by substring, so an empty text returns every
				// group; all matches go in one page, hence page and maxpage are both 1.
				for(CustomConfig config : configs.values()) {

					if(config.data.name.toLowerCase().contains(name.toLowerCase())){
						
						JsonObject element = new JsonObject();
						
						element.addProperty("image", "/images/crashcommand/CommandBlock.webp");
						element.addProperty("name", config.data.name);
						element.addProperty("id", config.data.uuid.toString());
						element.addProperty("link", "/crashpanel/network/"+ConnectionClientHandler.networkID+"/serverdata/"+ConnectionClientHandler.serverID+"/customconfiginformation/"+config.data.uuid);

						elements.add(element);
					
					}
				}
				
				json.add("elements", elements);
				
				ConnectionClientHandler.sendInfoPacket("customconfigslist", json);
				
			}
		});
		
		ConnectionClientHandler.requestPacketListeners.put("customconfiginfo", new RequestPacketListener("customconfiginfo") {
			
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("id").getAsString());
				String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
				
				CustomConfig config = configs.get(uuid);
				
				// Requesting the pending "create" id creates a new config and rolls the id
				if(config == null) {
					if(uuid.equals(uuidCounter)) {
						config = new CustomConfig(uuid);
						config.save();
						configs.put(uuid, config);
						uuidCounter = UUID.randomUUID();
					}
				}
				
				// Any other unknown id leaves config null, and no reply is sent.
				if(config != null) {
				
					JsonObject json = new JsonObject();
				
					json.addProperty("datatype", "data");
					json.addProperty("name", config.data.name);
					json.addProperty("key", config.data.uuid.toString());
					json.addProperty("id", config.data.uuid.toString());
					
					JsonArray files = config.getFilesName();
					
					json.add("files", files);
					
					json.addProperty("sessionid", sessionid);
					
					ConnectionClientHandler.sendInfoPacket("customconfiginfo", json);
					
				}
				
			}
		});
		ConnectionClientHandler.infoPacketListeners.put("customconfiginfo", new InfoPacketListener("customconfiginfo") {
			@Override
			public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
				
				// The packet carries the group id, a sessionid echoed in replies, and a data
				// object whose type field picks the action; an unknown group or type does nothing.
				JsonObject data = packet.get("info").getAsJsonObject().get("data").getAsJsonObject();
				String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
				
				UUID uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("id").getAsString());
				
				CustomConfig config = configs.get(uuid);
				
				if(config != null) {
					
					String type = data.get("type").getAsString();
					
					if(type.equals("getfile")) {
						
						String id = data.get("fileid").getAsString();
						
						// A rejected file id ends the handler with no reply.
						if(!isInsideConfigFolder(uuid, id)) return;
						
						JsonObject json = new JsonObject();
						
						json.addProperty("datatype", "getfile");
						
						json.addProperty("key", config.data.uuid.toString());
						json.addProperty("id", config.data.uuid.toString());
						
						json.addProperty("fileid", id);
						json.addProperty("content", config.getFileContent(id));
						json.addProperty("sessionid", sessionid);
						
						ConnectionClientHandler.sendInfoPacket("customconfiginfo", json);
						
					}else if(type.equals("changename")) {
						
						// Renames and persists the group without sending a reply.
						config.data.name = data.get("name").getAsString();
						
						config.save();
						
					}else if(type.equals("updatefile")) {
						
						String id = data.get("fileid").getAsString();
						String newid = data.get("newfileid").getAsString();
						
						String content = data.get("content").getAsString();
						
						// Both the old and the new id must resolve inside the group folder before
						// anything is written.
						if(!isInsideConfigFolder(uuid, id) || !isInsideConfigFolder(uuid, newid)) return;
						
						config.setFile(id, newid, content);
						
						ConfigInstance instance = instances.get(uuid);
						
						// Drop cached copies so they are reloaded from disk
						if(instance != null) {
							instance.files.remove(id);
							instance.files.remove(newid);
						}
						
						JsonObject json = new JsonObject();
						
						json.addProperty("datatype", "updatesuccess");
						
						json.addProperty("key", config.data.uuid.toString());
						json.addProperty("id", config.data.uuid.toString());
						
						json.addProperty("fileid", newid);
						json.addProperty("sessionid", sessionid);
						
						ConnectionClientHandler.sendInfoPacket("customconfiginfo", json);
						
					}else if(type.equals("deletefile")) {
						
						String id = data.get("fileid").getAsString();
						
						if(!isInsideConfigFolder(uuid, id)) return;
						
						// The group's cached copy of the file is dropped after removal, as in
						// updatefile; no reply is sent.
						config.removeFile(id);
						
						ConfigInstance instance = instances.get(uuid);
						if(instance != null) instance.files.remove(id);
						
					}else if(type.equals("deleteall")) {
						
						// Acts through the group's own remove, and this handler sends no reply.
						config.remove();
						
					}
					
				}
				
			}
		});
		
	}
	
}
