/*
 * Serializable description of one Discord bot command: an id, description text and an option list
 * that starts empty.
 */
package com.meltador.crashcore.discord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiscordBotCommandData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String description;
	public List<DiscordBotOptionData> options = new ArrayList<DiscordBotOptionData>();
	
}
