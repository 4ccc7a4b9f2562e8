/*
 * Pairs a custom config's serialized ConfigData with operations on its raw YAML files in
 * customconfigs/<uuid>/. It lists files as JSON and reads and writes file text directly. save
 * writes the ConfigData to customconfigs/<uuid>.dat and creates the matching folder; remove
 * deletes both and drops the entry from CustomConfigManager.configs. File names pass through
 * resolveConfigFile, which rejects any name that resolves outside the folder.
 */
package com.meltador.crashcore.config;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CustomConfig {
	
	public ConfigData data;
	/**
	 * Neither constructor assigns this field.
	 */
	public ConfigInstance instance;
	
	/**
	 * Creates metadata for a new config named "New Config"; nothing is written until save is
	 * called.
	 */
	public CustomConfig(UUID uuid) {
		data = new ConfigData();
		data.uuid = uuid;
		data.name = "New Config";
	}
	
	public CustomConfig(ConfigData data) {
		this.data = data;
	}
	
	/**
	 * Format used for each file's modification date in getFilesName.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	
	public JsonArray getFilesName() {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, data.uuid.toString());
		// An absent folder yields an empty array rather than null.
		if (!uuidFolder.exists() || !uuidFolder.isDirectory()) {
			return new JsonArray();
		}
		
		File[] ymlFiles = uuidFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
		if (ymlFiles == null) {
			return new JsonArray();
		}
		
		JsonArray array = new JsonArray();
		
		for (File file : ymlFiles) {
			if (!file.isFile()) {
				continue;
			}
			
			try {
				String fileName = file.getName();
				// Cuts the four characters of the extension, so "prices.yml" is listed as
				// "prices".
				String configName = fileName.substring(0, fileName.length() - 4);

				JsonObject obj = new JsonObject();
				obj.addProperty("name", configName);
				// lastModified is milliseconds since the epoch, rendered here as year/month/day.
				obj.addProperty("date", sdf.format(new Date(file.lastModified())));
				array.add(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return array;
	}
	
	public String getFileContent(String fileid) {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, data.uuid.toString());
		if (!uuidFolder.exists()) {
			uuidFolder.mkdirs();
		}
		
		File configFile = resolveConfigFile(uuidFolder, fileid);
		
		// A rejected name and any read error, including a missing file, both return an empty
		// string.
		String content = "";
		if (configFile == null) {
			return content;
		}
		
		try {
			content = Files.readString(configFile.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return content;
	}
	
	public void setFile(String fileid, String newfileid, String content) {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, data.uuid.toString());
		if (!uuidFolder.exists()) {
			uuidFolder.mkdirs();
		}
		
		File configFile = resolveConfigFile(uuidFolder, fileid);
		File newConfigFile = resolveConfigFile(uuidFolder, newfileid);
		if (configFile == null || newConfigFile == null) {
			return;
		}
		// A changed name acts as a rename: setFile("a", "b", text) deletes a.yml and writes b.yml.
		// An empty fileid means a new file, so nothing is deleted.
		if (!fileid.equals(newfileid)) {
			if (!fileid.equals("")) {
				// The old file is deleted before the write, so a failed write leaves neither file.
				configFile.delete();
			}
			configFile = newConfigFile;
		}
		
		try {
			// writeString creates the target or truncates and overwrites an existing one.
			Files.writeString(configFile.toPath(), content);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void removeFile(String fileid) {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, data.uuid.toString());
		if (!uuidFolder.exists()) {
			uuidFolder.mkdirs();
		}
		
		File configFile = resolveConfigFile(uuidFolder, fileid);
		if (configFile == null) {
			return;
		}
		
		configFile.delete();
	}
	
	private static File resolveConfigFile(File folder, String name) {
		File file = new File(folder, name + ".yml");
		try {
			if (!file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
	
	public void save() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		try {
			// The .dat file is written before the folder is made, so if saving throws, the folder
			// is not created.
			SLAPI.save(data, new File(folder, data.uuid.toString() + ".dat"));
			(new File(folder, data.uuid.toString())).mkdir();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void remove() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		
		try {
			(new File(folder, data.uuid.toString() + ".dat")).delete();
			// deleteDirectory removes the folder and every YAML file in it; the result of the .dat
			// delete is not checked.
			FileUtils.deleteDirectory(new File(folder, data.uuid.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The manager entry is removed even when the file deletions above fail.
		CustomConfigManager.configs.remove(data.uuid);
	}

}
