/*
 * Value types an option may have; their names are parsed with valueOf.
 */
package com.meltador.crashcore.discord;

public enum DiscordBotOptionType {
  ATTACHMENT,
  BOOLEAN,
  CHANNEL,
  INTEGER,
  NUMBER,
  MENTIONABLE,
  ROLE,
  STRING,
  USER
}
