/*
 * Holds the s session string of a command event, given to scripts as command_id.
 */
package com.meltador.crashcore.discord;

public class ScriptCommandData {

  public String command_id;

  public ScriptCommandData(String command_id) {
    this.command_id = command_id;
  }

}
