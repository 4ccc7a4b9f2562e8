/*
 * Serializable Discord bot settings: an active flag and four listen flags (roles, reactions,
 * messages, users), all false by default, plus a set of commands that starts empty.
 */
package com.meltador.crashcore.discord;

import java.io.Serializable;
import java.util.HashSet;

public class DiscordBotData implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean active = false;
	public boolean listenRoles = false;
	public boolean listenReactions = false;
	public boolean listenMessages = false;
	public boolean listenUsers = false;

	public HashSet<DiscordBotCommandData> commands = new HashSet<DiscordBotCommandData>();
}
