/*
 * Reads the direct children of a YAML section into a key-to-string map and keeps only string
 * values; for section "msgs" holding a: hi and b: 3 it returns {a=hi}.
 */
package com.meltador.crashcore.config;

import java.util.HashMap;

import org.bukkit.configuration.file.FileConfiguration;

public class CustomConfigUtils {

	public static HashMap<String, String> getMapList(FileConfiguration file, String path){
		HashMap<String, String> result = new HashMap<String, String>();
	    for (String key : file.getConfigurationSection(path).getKeys(false)) {
	        Object object = file.get(path + "." + key);
	        if (object instanceof String) {
	            result.put(key, (String) object);
	        }
	    }
	    return result;
	}
	
}
