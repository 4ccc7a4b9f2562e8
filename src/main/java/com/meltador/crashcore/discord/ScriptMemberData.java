/*
 * Pairs a guild id with a user id, given to scripts as a member.
 */
package com.meltador.crashcore.discord;

public class ScriptMemberData {

  public String guild_id;
  public String user_id;

  public ScriptMemberData(String guild_id, String user_id) {
    this.guild_id = guild_id;
    this.user_id = user_id;
  }

}
