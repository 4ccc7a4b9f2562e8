/*
 * Caches UserData by ID, loading from userdatas/<id>.dat on first request or creating an empty
 * record when no file exists.
 */
package com.meltador.crashcore.user;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;

public class UserDatas {

	public static HashMap<String, UserData> users = new HashMap<String, UserData>();

	public static UserData getUserData(String id) {
		UserData user = users.get(id);
		if (user == null) {
			File folder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
			File file = new File(folder, id + ".dat");
			if (file.exists()) {
				try {
					user = (UserData) SLAPI.load(file);
				} catch (Exception e) {
					e.printStackTrace();
					// Moving the unreadable file aside leaves the fresh empty record cached, and
					// its next save then writes a new <id>.dat.
					file.renameTo(new File(folder, id + ".dat.corrupt"));
					user = new UserData(id);
				}
			} else {
				user = new UserData(id);
			}
			users.put(id, user);
		}
		return user;
	}

	/**
	 * Checks the cache and then the saved file without loading or caching anything.
	 */
	public static boolean isRegistered(String id) {
		if (users.containsKey(id)) {
			return true;
		}

		// check if saved user data exists
		File folder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
		File file = new File(folder, id + ".dat");
		if (file.exists()) {
			return true;
		}

		return false;
	}

}
