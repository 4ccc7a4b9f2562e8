package com.meltador.crashcore.user;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.HashMap;

public class UserDatas {

	public static HashMap<String, UserData> users = new HashMap<String, UserData>();

	public static UserData getUserData(String id) {
		UserData p = users.get(id);
		if (p == null) {
			File folder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
			File data = new File(folder, id + ".dat");
			if (data.exists()) {
				try {
					p = (UserData) SLAPI.load(data);
				} catch (Exception e) {
					e.printStackTrace();
					data.renameTo(new File(folder, id + ".dat.corrupt"));
					p = new UserData(id);
				}
			} else {
				p = new UserData(id);
			}
			users.put(id, p);
		}
		return p;
	}

	public static boolean isRegistered(String id) {
		if (users.containsKey(id)) {
			return true;
		}

		// check if saved user data exists
		File folder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
		File data = new File(folder, id + ".dat");
		if (data.exists()) {
			return true;
		}

		return false;
	}

}
