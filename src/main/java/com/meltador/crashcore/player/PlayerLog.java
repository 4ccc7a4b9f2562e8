/*
 * Serializable list of one player's logged events, held by PlayerData. getMessages returns the
 * live list that log() appends to.
 */
package com.meltador.crashcore.player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayerLog implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private List<PlayerMessage> messages;
	
	public PlayerLog() {
		messages = new ArrayList<PlayerMessage>();
	}
	
	public List<PlayerMessage> getMessages() {
		return messages;
	}
}
