package com.meltador.crashcore.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * In-memory cache of PlayerData keyed by UUID. Entries are never removed here.
 */
public class PlayerDatas {
	private static HashMap<UUID, PlayerData> datas = new HashMap<UUID, PlayerData>();
	
	public static int getLoadedPlayerDatas() {
		return datas.size();
	}
	
	/**
	 * Loads lazily on first use. A missing or unreadable file yields a fresh PlayerData, which is
	 * cached but not written until save() is called; an unreadable file is first kept aside as
	 * <uuid>.dat.corrupt, so that save does not overwrite it.
	 */
	public static PlayerData getPlayerData(UUID uuid) {
		PlayerData data = datas.get(uuid);
		if(data == null) {
			File folder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
			File file = new File(folder, uuid.toString() + ".dat");
			if(file.exists()) {
				try {
					data = (PlayerData) SLAPI.load(file);
				} catch(Exception e) {
					e.printStackTrace();
					file.renameTo(new File(folder, uuid.toString() + ".dat.corrupt"));
					data = new PlayerData(uuid);
				}
			} else {
				data = new PlayerData(uuid);
			}
			datas.put(uuid, data);
		}
		return data;
	}
	
	/**
	 * True if the record is cached or its file exists. The file is not loaded.
	 */
	public static boolean isRegistered(UUID uuid) {
		if(datas.containsKey(uuid)) {
			return true;
		}
		
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
		File file = new File(folder, uuid.toString() + ".dat");
		if(file.exists()) {
			return true;
		}
		return false;
	}
}
