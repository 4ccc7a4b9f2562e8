/*
 * Holds text with a zone-less timestamp and is used for both chat lines and log entries. There are
 * no setters. Callers create the time in UTC and convert it back as UTC.
 */
package com.meltador.crashcore.player;

import java.io.Serializable;
import java.time.LocalDateTime;

public class PlayerMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String message;
	private LocalDateTime datetime;
	
	public PlayerMessage(String message, LocalDateTime datetime) {
		this.message = message;
		this.datetime = datetime;
	}
	
	public String getMessage() {
		return message;
	}
	public LocalDateTime getDatetime() {
		return datetime;
	}
}
