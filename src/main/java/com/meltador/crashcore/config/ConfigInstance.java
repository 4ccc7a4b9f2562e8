/*
 * Manages the YAML files under customconfigs/<uuid> in the plugin's data folder for one UUID.
 * Loaded configurations are kept in the files map, keyed by file name without ".yml". loadFiles
 * fills that map from disk, loadSingleFile reads through it, saveSingleFile writes to disk without
 * touching it, and deleteSingleFile evicts an entry and deletes its file. Every per-file path goes
 * through resolveConfigFile, which rejects names that resolve outside the folder.
 */
package com.meltador.crashcore.config;

import com.meltador.crashcore.Main;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigInstance {
	
	public UUID uuid;
	/**
	 * Configs keyed by name; within this class only deleteSingleFile removes entries.
	 */
	public HashMap<String,FileConfiguration> files;
	
	public ConfigInstance(UUID uuid) {
		this.files = new HashMap<>();
		this.uuid = uuid;
	}

	public void loadFiles() {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, uuid.toString());
		// A missing folder leaves the map unchanged; this method creates no per-UUID folder.
		if (!uuidFolder.exists() || !uuidFolder.isDirectory()) {
			return;
		}
		
		// The filter ignores case, so "Shop.YML" is included and stored under "Shop" once its last
		// four characters are cut.
		File[] ymlFiles = uuidFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
		if (ymlFiles == null) {
			return;
		}
		
		for (File file : ymlFiles) {
			if (!file.isFile()) {
				continue;
			}
			
			try {
				FileConfiguration config = YamlConfiguration.loadConfiguration(file);
				String fileName = file.getName();
				String configName = fileName.substring(0, fileName.length() - 4);
				
				files.put(configName, config);
			} catch (Exception e) {
				// A file that fails to load is printed and skipped, and the remaining files still
				// load.
				e.printStackTrace();
			}
		}
	}
	
	public FileConfiguration loadSingleFile(String configName) {
		// A cached entry is returned without checking the disk, so later edits to the file are not
		// seen through this call.
		FileConfiguration config = files.get(configName);
		if (config != null) {
			return config;
		}
		
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, uuid.toString());
		
		File configFile = resolveConfigFile(uuidFolder, configName);
		if (configFile == null) {
			return null;
		}
		// A name with no file on disk yields a new empty config that is cached but not written
		// until saveSingleFile is called.
		if (!configFile.exists() || !configFile.isFile()) {
			config = new YamlConfiguration();
			files.put(configName, config);
			return config;
	    }
		
	    try {
	        config = YamlConfiguration.loadConfiguration(configFile);
	        files.put(configName, config);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	    
	    return config;
	}
	
	public void saveSingleFile(String newName, FileConfiguration config) {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		File uuidFolder = new File(configsFolder, uuid.toString());
		if (!uuidFolder.exists()) {
			uuidFolder.mkdirs();
		}
		
		// This method does not update files, so a config saved under a new name is cached only
		// after a later load.
		File configFile = resolveConfigFile(uuidFolder, newName);
		if (configFile == null) {
			return;
		}
		
		// config must be a YamlConfiguration, since the cast throws ClassCastException for any
		// other FileConfiguration type.
		try {
			((YamlConfiguration) config).save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteSingleFile(String configName) {
		File configsFolder = new File(Main.INSTANCE.getDataFolder(), "customconfigs");
		if (!configsFolder.exists()) {
			configsFolder.mkdirs();
		}
		
		// The cache entry is removed even when resolveConfigFile then rejects the name and no file
		// is deleted.
		files.remove(configName);

		File uuidFolder = new File(configsFolder, uuid.toString());
		
		File configFile = resolveConfigFile(uuidFolder, configName);
		if (configFile == null) {
			return;
		}
		
		configFile.delete();
	}
	
	private static File resolveConfigFile(File folder, String name) {
		File file = new File(folder, name + ".yml");
		try {
			// Canonical paths resolve ".." and symbolic links, so a name like "../other" lands
			// outside the folder and yields null; an IOException while resolving also yields null.
			if (!file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
	
	// Deep copy by serializing to YAML text and parsing it back
	public static YamlConfiguration optimizedClone(YamlConfiguration original) {
        YamlConfiguration clone = new YamlConfiguration();
        try {
            String data = original.saveToString();
            clone.loadFromString(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the error is only printed and the clone is still returned.
        return clone;
    }

}
