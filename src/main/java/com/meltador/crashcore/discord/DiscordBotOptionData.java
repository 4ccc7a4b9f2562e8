/*
 * One serializable option of a bot command: id, description, value type and required flag.
 */
package com.meltador.crashcore.discord;

import java.io.Serializable;

public class DiscordBotOptionData implements Serializable {

  private static final long serialVersionUID = 1L;

  public String id;
  public String description;

  public DiscordBotOptionType type;
  public boolean required;
}
