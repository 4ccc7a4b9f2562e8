/*
 * Keeps process-wide registries of known players: each uuid's last name, a recency list, a
 * playtime map, and the uuids sorted by name. Each collection has its own save and load pair that
 * serializes it to playerlist/<name>.dat through SLAPI. A load replaces the static field, keeps
 * the previous value if reading throws, and falls back to an empty collection if the read yields
 * null. addName depends on names and alphabetic agreeing, so both should be loaded before names
 * are added.
 */
package com.meltador.crashcore.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
	/**
	 * Provides the sort keys for alphabetic. Every uuid in alphabetic needs an entry here, or the
	 * comparison in addName throws on a null name.
	 */
	public static HashMap<UUID, String> names = new HashMap<UUID, String>();
	public static List<UUID> recent = new ArrayList<UUID>();
	public static HashMap<UUID, Integer> playtime = new HashMap<UUID, Integer>();
	
	public static List<UUID> alphabetic = new ArrayList<UUID>();
	
	public static void addName(UUID uuid, String name) {
		String oldName = names.get(uuid);
		// When the name is unchanged, nothing is reordered or written to disk. A null name throws
		// here.
		if(!name.equals(oldName)) {
			names.put(uuid, name);
			// Removing the uuid first means it appears only once after reinsertion.
			alphabetic.remove(uuid);
			
			// Scans for the first entry whose name sorts after the new one and inserts before it,
			// so equal names go after existing ones. Example: with [Alex, Steve], "Bob" passes
			// Alex and stops at Steve (i=1), giving [Alex, Bob, Steve]. String.compareTo is
			// case-sensitive, so "Zed" sorts before "alex".
			int i = 0;
			for(; i < alphabetic.size(); i++) {
				if(name.compareTo(names.get(alphabetic.get(i))) < 0) {
					break;
				}
			}
			
			alphabetic.add(i, uuid);
			// Each name change rewrites both files in full.
			saveNames();
			saveAlphabetic();
		}
	}
	
	public static void saveNames() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			SLAPI.save(names, new File(folder, "names.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadNames() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			// The cast is unchecked: whatever the file holds is assigned without a type check at
			// this point.
			names = (HashMap<UUID, String>) SLAPI.load(new File(folder, "names.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(names == null) {
			names = new HashMap<UUID, String>();
		}
	}
	
	public static void saveRecent() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			SLAPI.save(recent, new File(folder, "recent.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadRecent() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		// Works like loadNames, for the recency list.
		try {
			recent = (List<UUID>) SLAPI.load(new File(folder, "recent.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(recent == null) {
			recent = new ArrayList<UUID>();
		}
	}
	
	public static void savePlaytime() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			SLAPI.save(playtime, new File(folder, "playtime.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadPlaytime() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			playtime = (HashMap<UUID, Integer>) SLAPI.load(new File(folder, "playtime.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(playtime == null) {
			playtime = new HashMap<UUID, Integer>();
		}
	}
	
	public static void saveAlphabetic() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			SLAPI.save(alphabetic, new File(folder, "alphabetic.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadAlphabetic() {
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
		
		try {
			alphabetic = (List<UUID>) SLAPI.load(new File(folder, "alphabetic.dat"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(alphabetic == null) {
			alphabetic = new ArrayList<UUID>();
		}
	}
	
	/**
	 * Sorts entries by ascending value. Collections.sort is stable, so ties keep the input map's
	 * iteration order. A null value throws during comparison.
	 */
	public static HashMap<UUID, Integer> sortByValue(Map<UUID, Integer> unsortMap) {
		List<Map.Entry<UUID, Integer>> list = new LinkedList<Map.Entry<UUID, Integer>>(unsortMap.entrySet());
		
		Collections.sort(list, new Comparator<Map.Entry<UUID, Integer>>() {
			@Override
			public int compare(Map.Entry<UUID, Integer> o1, Map.Entry<UUID, Integer> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		// A LinkedHashMap keeps insertion order, so iteration yields the smallest value first even
		// though the declared type is HashMap.
		HashMap<UUID, Integer> sortedMap = new LinkedHashMap<UUID, Integer>();
		for(Map.Entry<UUID, Integer> entry : list) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
}
