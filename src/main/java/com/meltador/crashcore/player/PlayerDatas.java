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
		PlayerData p = datas.get(uuid);
		if(p == null) {
			File folder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
			File data = new File(folder, uuid.toString() + ".dat");
			if(data.exists()) {
				try {
					p = (PlayerData) SLAPI.load(data);
				} catch(Exception e) {
					e.printStackTrace();
					data.renameTo(new File(folder, uuid.toString() + ".dat.corrupt"));
					p = new PlayerData(uuid);
				}
			} else {
				p = new PlayerData(uuid);
			}
			datas.put(uuid, p);
		}
		return p;
	}
	
	/**
	 * True if the record is cached or its file exists. The file is not loaded.
	 */
	public static boolean isRegistered(UUID uuid) {
		if(datas.containsKey(uuid)) {
			return true;
		}
		
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
		File data = new File(folder, uuid.toString() + ".dat");
		if(data.exists()) {
			return true;
		}
		return false;
	}
}
