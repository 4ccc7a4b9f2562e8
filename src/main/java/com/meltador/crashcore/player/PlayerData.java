/*
 * Holds one player's persisted record: chat lines, an event log, last-online time, last and total
 * play time, and a snapshot of fifteen named properties. The constructor fills the properties by
 * calling the PlayerProperties getters with the player's uuid. save() writes the whole object
 * through SLAPI to playerdatas/<uuid>.dat under the plugin data folder, the same path PlayerDatas
 * reads from. Every field, including the nested message, log and property objects, is stored with
 * the object, so each of those types has to stay Serializable.
 */
package com.meltador.crashcore.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.UUID;

public class PlayerData implements Serializable {
	/**
	 * Kept at 1 so that objects written under this id still match when read back; changing it
	 * makes existing .dat files for this class fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final UUID uuid;

	private final PlayerMessages messages;

	private final PlayerLog log;

	private LocalDateTime lastTimeOnline;

	private long lastPlayTime;

	private long totalPlayTime;

	private final PlayerProperties properties;

	public PlayerData(UUID uuid) {
		this.uuid = uuid;

		messages = new PlayerMessages();

		log = new PlayerLog();

		// A fresh record takes its creation moment, in UTC, as the last time online until a caller
		// sets another value.
		this.lastTimeOnline = LocalDateTime.now(ZoneOffset.UTC);
		this.lastPlayTime = 0L;
		this.totalPlayTime = 0L;

		this.properties = new PlayerProperties();
		// Each property gets a fixed index, from 0 up to 14, and a starting value read through the
		// getter registered under the same key. Every key string here has to match an entry in
		// PlayerProperties.getters for construction to complete.
		properties.getProperties().put("displayname", new PlayerProperty(0, PlayerProperties.getters.get("displayname").apply(uuid)));
		properties.getProperties().put("health", new PlayerProperty(1, PlayerProperties.getters.get("health").apply(uuid)));
		properties.getProperties().put("maxhealth", new PlayerProperty(2, PlayerProperties.getters.get("maxhealth").apply(uuid)));
		properties.getProperties().put("hunger", new PlayerProperty(3, PlayerProperties.getters.get("hunger").apply(uuid)));
		properties.getProperties().put("saturation", new PlayerProperty(4, PlayerProperties.getters.get("saturation").apply(uuid)));
		properties.getProperties().put("fly", new PlayerProperty(5, PlayerProperties.getters.get("fly").apply(uuid)));
		properties.getProperties().put("absorption", new PlayerProperty(6, PlayerProperties.getters.get("absorption").apply(uuid)));
		properties.getProperties().put("walkspeed", new PlayerProperty(7, PlayerProperties.getters.get("walkspeed").apply(uuid)));
		properties.getProperties().put("flyspeed", new PlayerProperty(8, PlayerProperties.getters.get("flyspeed").apply(uuid)));
		properties.getProperties().put("experience", new PlayerProperty(9, PlayerProperties.getters.get("experience").apply(uuid)));
		properties.getProperties().put("opped", new PlayerProperty(10, PlayerProperties.getters.get("opped").apply(uuid)));
		properties.getProperties().put("banned", new PlayerProperty(11, PlayerProperties.getters.get("banned").apply(uuid)));
		properties.getProperties().put("visible", new PlayerProperty(12, PlayerProperties.getters.get("visible").apply(uuid)));
		properties.getProperties().put("gamemode", new PlayerProperty(13, PlayerProperties.getters.get("gamemode").apply(uuid)));
		properties.getProperties().put("whitelisted", new PlayerProperty(14, PlayerProperties.getters.get("whitelisted").apply(uuid)));
	}

	public PlayerMessages getMessages() {
		return messages;
	}

	public PlayerLog getLog() {
		return log;
	}
	
	public void save() {
		// The uuid in the file name ties this file to PlayerDatas.getPlayerData. Exceptions are
		// printed and swallowed, so callers get no signal when a write fails.
		File folder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
		
		try {
			SLAPI.save(this, new File(folder, uuid.toString() + ".dat"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LocalDateTime getLastTimeOnline() {
		return lastTimeOnline;
	}

	/**
	 * Shared, mutable pattern: two-digit hour and minute, then two-digit day and month and a
	 * four-digit year, in the form HH:mm dd/MM/yyyy.
	 */
	public static DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendLiteral(' ').appendValue(ChronoField.DAY_OF_MONTH, 2).appendLiteral('/').appendValue(ChronoField.MONTH_OF_YEAR, 2).appendLiteral('/').appendValue(ChronoField.YEAR, 4).toFormatter();
	
	public String getLastTimeOnlineFormatted() {
		// The stored value is formatted as is, with no zone conversion, so the text shows UTC
		// whenever the value was set in UTC.
		return lastTimeOnline.format(formatter);
	}

	public void setLastTimeOnline(LocalDateTime lastTimeOnline) {
		this.lastTimeOnline = lastTimeOnline;
	}

	public long getLastPlayTime() {
		return lastPlayTime;
	}
	
	public String getLastPlayTimeFormatted() {
		// Treats the value as seconds. For example, 3725 gives 3725/3600 = 1 hour, (3725%3600)/60
		// = 125/60 = 2 minutes, and 3725%60 = 5 seconds, so the result is "1h 2m 5s".
		return (this.lastPlayTime / 3600) + "h " + ((this.lastPlayTime % 3600) / 60) + "m " + (this.lastPlayTime % 60) + "s";
	}

	public void setLastPlayTime(long lastPlayTime) {
		this.lastPlayTime = lastPlayTime;
	}

	public long getTotalPlayTime() {
		return totalPlayTime;
	}
	
	public String getTotalPlayTimeFormatted() {
		// Uses the same breakdown as the last-session figure. Hours are not capped, and minutes
		// and seconds are not zero-padded.
		return (this.totalPlayTime / 3600) + "h " + ((this.totalPlayTime % 3600) / 60) + "m " + (this.totalPlayTime % 60) + "s";
	}

	public void setTotalPlayTime(long totalPlayTime) {
		this.totalPlayTime = totalPlayTime;
	}

	public PlayerProperties getProperties() {
		return properties;
	}
}
