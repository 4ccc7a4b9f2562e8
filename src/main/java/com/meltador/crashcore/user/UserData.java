/*
 * Holds one user's permission set and PlayerLog under an ID, and persists itself through SLAPI to
 * userdatas/<ID>.dat in the plugin data folder.
 */
package com.meltador.crashcore.user;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.player.PlayerLog;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String ID;
	
	private HashSet<String> permissions = new HashSet<String>();
	private PlayerLog log = new PlayerLog();

	public UserData(String ID) {
		this.ID = ID;
	}
	
	/**
	 * Any save error is printed rather than thrown, so callers cannot tell whether the write
	 * succeeded.
	 */
	public void save() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
		try {
			SLAPI.save(this, new File(folder, ID + ".dat") );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getID() {
		return ID;
	}

	public HashSet<String> getPermissions() {
		return permissions;
	}

	public PlayerLog getLog() {
		return log;
	}


}
