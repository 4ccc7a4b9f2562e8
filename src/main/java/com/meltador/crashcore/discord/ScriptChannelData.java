/*
 * Wraps a channel id as an argument for Discord event scripts.
 */
package com.meltador.crashcore.discord;

public class ScriptChannelData {

  public String channel_id;

  public ScriptChannelData(String channel_id) {
    this.channel_id = channel_id;
  }

}
