/*
 * Serializable holder for one player's chat lines, kept in PlayerData. getMessages exposes the
 * live list that chat handling appends to.
 */
package com.meltador.crashcore.player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayerMessages implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PlayerMessage> messages;
	
	public PlayerMessages() {
		messages = new ArrayList<PlayerMessage>();
	}
	
	public List<PlayerMessage> getMessages() {
		return messages;
	}
}
