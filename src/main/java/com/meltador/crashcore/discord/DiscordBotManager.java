/*
 * Stores the Discord bot's settings and slash-command definitions, and links them to packets in
 * both directions. The discordcommands and discordproperties packets read and change this state,
 * and discordcontroller packets carry Discord events into scripts. load() must run first: it fills
 * the static data field from disk and registers every listener, and all later methods read that
 * field. Each change is applied to data, written with save(), and pushed out with
 * updateDiscordBot(). Incoming events go through callEvent to the script starting nodes whose type
 * matches.
 */
package com.meltador.crashcore.discord;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.script.CompiledScript;
import com.meltador.crashcore.script.CustomEvent;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.storage.SLAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.HashMap;
import java.util.function.Consumer;

public class DiscordBotManager {

  /**
   * Shared by every handler and method here; it is null until load() runs, and only load() assigns
   * it.
   */
  public static DiscordBotData data;
  /**
   * One-shot reply handlers keyed by the integer sequence id that a controller reply carries in
   * its s field. The discordcontroller handler removes an entry before running it, so each handler
   * runs at most once.
   */
  public static HashMap<Integer, Consumer<JsonObject>> callbacks = new HashMap<>();

  public static void load() {
    File folder = new File(Main.INSTANCE.getDataFolder(), "discordbot");
    // The folder must exist before the save() in the else branch can write the new file.
    if (!folder.exists()) {
      folder.mkdirs();
    }

    File file = new File(folder, "data.dat");

    if (file.exists()) {
      try {
        // If this throws, the trace is printed, the file is kept aside and the bot starts empty.
        data = (DiscordBotData) SLAPI.load(file);
      } catch (Exception e) {
        e.printStackTrace();
        file.renameTo(new File(folder, "data.dat.corrupt"));
        data = new DiscordBotData();
      }
    } else {
      data = new DiscordBotData();
      // Writes the empty defaults at once, so the file exists on the next start.
      DiscordBotManager.save();
    }

    // Any discordcommands request, whatever its content, is answered with the full command list.
    ConnectionClientHandler.requestPacketListeners.put("discordcommands",
        new RequestPacketListener("discordcommands") {
          @Override
          public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
            updateCommandList();
          }
        });

    ConnectionClientHandler.infoPacketListeners.put("discordcommands", new InfoPacketListener("discordcommands") {
      @Override
      public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
        // This local named data shadows the static field, which is why the static field is written
        // as DiscordBotManager.data below.
        JsonObject data = packet.get("info").getAsJsonObject();
        String type = data.get("type").getAsString();
        // Command ids are stored lowercased, and getCommand compares with exact equals, so "Ping"
        // is stored and looked up as "ping".
        String id = data.get("id").getAsString().toLowerCase();

        if (type.equals("create")) {
          DiscordBotCommandData command = getCommand(id);
          if (command != null) {
            JsonObject json = new JsonObject();
            json.addProperty("alert", "There is already a command with this ID.");
            ConnectionClientHandler.sendInfoPacket("discordcommands", json);
            // Returning here skips the refresh at the end, so a duplicate create sends only the
            // alert.
            return;
          }

          command = new DiscordBotCommandData();
          command.id = id;
          command.description = data.get("desc").getAsString();

          JsonArray options = data.get("options").getAsJsonArray();
          for (int i = 0; i < options.size(); i++) {
            JsonObject o = options.get(i).getAsJsonObject();

            DiscordBotOptionData option = new DiscordBotOptionData();
            option.id = o.get("id").getAsString().toLowerCase();
            option.description = o.get("desc").getAsString();
            // valueOf throws for a name outside DiscordBotOptionType, for example "TEXT". The
            // command is then never added, because the add comes after this loop.
            option.type = DiscordBotOptionType.valueOf(o.get("type").getAsString());
            option.required = o.get("req").getAsBoolean();

            command.options.add(option);
          }

          DiscordBotManager.data.commands.add(command);
          save();
          updateDiscordBot();
        } else if (type.equals("edit")) {
          DiscordBotCommandData command = getCommand(id);
          if (command != null) {

            // The id is never read from edited; the existing command keeps its id, and only its
            // description and options are replaced.
            DiscordBotCommandData edited = new DiscordBotCommandData();
            edited.description = data.get("desc").getAsString();
            JsonArray options = data.get("options").getAsJsonArray();

            for (int i = 0; i < options.size(); i++) {
              JsonObject o = options.get(i).getAsJsonObject();

              DiscordBotOptionData option = new DiscordBotOptionData();
              option.id = o.get("id").getAsString().toLowerCase();
              option.description = o.get("desc").getAsString();
              option.type = DiscordBotOptionType.valueOf(o.get("type").getAsString());
              option.required = o.get("req").getAsBoolean();

              edited.options.add(option);
            }

            // Applied only after every option has parsed, so a bad option leaves the command unchanged.
            command.description = edited.description;
            command.options = edited.options;
            save();
            updateDiscordBot();
          }
        } else if (type.equals("delete")) {
          DiscordBotCommandData command = getCommand(id);
          if (command != null) {
            DiscordBotManager.data.commands.remove(command);
            save();
            updateDiscordBot();
          }
        }
        // Reached for create, edit, delete and any other type string, including an edit or delete
        // whose id matched nothing, unless an earlier return or exception stopped the handler.
        updateCommandList();
      }

    });

    ConnectionClientHandler.requestPacketListeners.put("discordproperties",
        new RequestPacketListener("discordproperties") {
          @Override
          public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
            // The caller's session string is echoed back in the reply.
            String session = packet.get("info").getAsJsonObject().get("data").getAsString();

            JsonObject json = new JsonObject();
            json.addProperty("session", session);
            json.addProperty("discordbot", DiscordBotManager.data.active);
            // This reply uses the key "reaction", the same name setDiscordProperty accepts, while
            // updateDiscordBot sends "reactions".
            json.addProperty("roles", DiscordBotManager.data.listenRoles);
            json.addProperty("reaction", DiscordBotManager.data.listenReactions);
            json.addProperty("messages", DiscordBotManager.data.listenMessages);
            json.addProperty("users", DiscordBotManager.data.listenUsers);

            ConnectionClientHandler.sendInfoPacket("discordproperties", json);
          }
        });

    ConnectionClientHandler.infoPacketListeners.put("discordproperties", new InfoPacketListener("discordproperties") {
      @Override
      public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
        // The data field holds a JSON array encoded as a string, so it is parsed a second time.
        JsonArray json = ConnectionClientHandler.gson.fromJson(
            packet.get("info").getAsJsonObject().get("data").getAsString(), JsonArray.class);

        // Entries are "property:value"; a bare "property" is set with an empty value
        for (JsonElement e : json) {
          // split drops trailing empty strings. So "roles:" yields ["roles"] and sets an empty
          // value, which Boolean.valueOf reads as false, while "roles:true:x" has three parts and
          // is skipped.
          String[] entry = e.getAsString().split(":");
          if (entry.length == 2) {
            setDiscordProperty(entry[0], entry[1]);
          } else if (entry.length == 1) {
            setDiscordProperty(entry[0], "");
          }
        }

        // Saved and pushed once after the whole batch, not once per entry.
        save();
        updateDiscordBot();
      }
    });

    ConnectionClientHandler.infoPacketListeners.put("discordcontroller", new InfoPacketListener("discordcontroller") {
      @Override
      public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
        JsonObject json = packet.get("info").getAsJsonObject();

        // A t field marks a Discord event; without it, an s field marks a reply for a stored
        // callback.
        if (json.has("t")) {
          switch (json.get("t").getAsString()) {
            case "memberjoin":
              String member = json.get("m").getAsString();
              String guild = json.get("g").getAsString();

              // Script arguments are positional: the member object first, then the guild id
              // string.
              DiscordBotManager.callEvent(new Object[] {new ScriptMemberData(guild, member), guild},
                  "discord_onmemberjoin");
              break;
            case "memberleave":
              String member2 = json.get("m").getAsString();
              String guild2 = json.get("g").getAsString();

              // Unlike join and update, the member here is passed as its raw id string, not as a
              // ScriptMemberData.
              DiscordBotManager.callEvent(new Object[] {member2, guild2}, "discord_onmemberleave");
              break;
            case "memberupdate":
              String member3 = json.get("m").getAsString();
              String guild3 = json.get("g").getAsString();

              DiscordBotManager.callEvent(new Object[] {new ScriptMemberData(guild3, member3), guild3},
                  "discord_onmemberupdate");
              break;
            case "reaction":
              String channel = json.get("c").getAsString();
              String guild4 = json.get("g").getAsString();

              // The channel id selects which starting nodes run. The args are, in order: channel,
              // guild, member, then the mx, mxi and e strings and the a boolean.
              DiscordBotManager.callEvent(channel,
                  new Object[] {new ScriptChannelData(channel), guild4,
                      new ScriptMemberData(guild4, json.get("m").getAsString()), json.get("mx").getAsString(),
                      json.get("mxi").getAsString(), json.get("e").getAsString(), json.get("a").getAsBoolean()},
                  "discord_onreact");
              break;
            case "message":
              String channel2 = json.get("c").getAsString();
              String guild5 = json.get("g").getAsString();

              DiscordBotManager.callEvent(channel2,
                  new Object[] {new ScriptChannelData(channel2), guild5,
                      new ScriptMemberData(guild5, json.get("m").getAsString()), json.get("mx").getAsString(),
                      json.get("mxi").getAsString()},
                  "discord_onmessage");
              break;
            case "command":
              String session = json.get("s").getAsString();
              String command = json.get("i").getAsString();
              String channel3 = json.get("c").getAsString();
              String guild6 = json.get("g").getAsString();
              JsonArray options = json.get("o").getAsJsonArray();

                HashMap<String, String> map = new HashMap<>();

                for (int i = 0; i < options.size(); i++) {
                  JsonObject option = options.get(i).getAsJsonObject();
                    // Option values stay strings whatever their declared type, and a repeated key
                    // keeps the last value.
                    map.put(option.get("k").getAsString(), option.get("v").getAsString());
                }

              // For commands the filter passed to callEvent is the command id from i, so a node's
              // first input names a command here, not a channel.
              DiscordBotManager.callEvent(command,
                  new Object[] {new ScriptCommandData(session),
                      new ScriptMemberData(guild6, json.get("m").getAsString()), guild6,
                      new ScriptChannelData(channel3), map},
                  "discord_oncommand");
              break;
          }
        } else if (json.has("s")) {
          // Reply to an earlier request, matched by its sequence id
          Consumer<JsonObject> consumer = callbacks.remove(json.get("s").getAsInt());
          if (consumer != null) {
            consumer.accept(json);
          }
        }
      }
    });
  }

  /**
   * Unknown property names are ignored. Boolean.valueOf gives true only for "true" in any letter
   * case, so "yes" or "" sets false.
   */
  public static void setDiscordProperty(String property, String value) {
    switch (property) {
      case "discordbot":
        data.active = Boolean.valueOf(value);
        break;
      case "roles":
        data.listenRoles = Boolean.valueOf(value);
        break;
      case "users":
        data.listenUsers = Boolean.valueOf(value);
        break;
      case "messages":
        data.listenMessages = Boolean.valueOf(value);
        break;
      case "reaction":
        data.listenReactions = Boolean.valueOf(value);
        break;
    }
  }

  /**
   * Builds the same id, desc and options shape as updateDiscordBot and sends it under
   * discordcommands. Option types go out as enum names, such as STRING.
   */
  public static void updateCommandList() {
    JsonArray commands = new JsonArray();

    for (DiscordBotCommandData c : data.commands) {
      JsonObject obj = new JsonObject();
      obj.addProperty("id", c.id);
      obj.addProperty("desc", c.description);

      JsonArray options = new JsonArray();
      for (DiscordBotOptionData o : c.options) {
        JsonObject option = new JsonObject();
        option.addProperty("id", o.id);
        option.addProperty("desc", o.description);
        option.addProperty("type", o.type.toString());
        option.addProperty("req", o.required);

        options.add(option);
      }

      obj.add("options", options);
      commands.add(obj);
    }

    JsonObject json = new JsonObject();
    json.add("commands", commands);

    ConnectionClientHandler.sendInfoPacket("discordcommands", json);
  }

  /**
   * Linear search that returns the first match or null. Ids are compared case-sensitively, and
   * each stored command.id must be non-null.
   */
  public static DiscordBotCommandData getCommand(String id) {
    for (DiscordBotCommandData command : data.commands) {
      if (command.id.equals(id)) {
        return command;
      }
    }
    return null;
  }

  /**
   * Writes to the same path that load reads. A failure is only printed, so the data in memory may
   * then differ from what is on disk.
   */
  public static void save() {
    File folder = new File(Main.INSTANCE.getDataFolder(), "discordbot");
    File file = new File(folder, "data.dat");

    try {
      SLAPI.save(data, file);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Walks every starting node of every custom event script. Each match starts with its own new
   * HashMap and the same args array, so all matching nodes share the argument objects. The type
   * test comes first, so input[0] is cast only for nodes of this type.
   */
  public static void callEvent(String channel, Object[] args, String type) {
    for (CustomEvent file : CustomNodes.customevent.values()) {
      for (CompiledScript.Node node : file.getScript().startingNodes) {
        // An empty first input matches every channel
        if (node.type.equals(type)
            && (((CompiledScript.Data) node.input[0]).data.isEmpty()
                || channel.equals(((CompiledScript.Data) node.input[0]).data))) {
          node.start(new HashMap<>(), args);
        }
      }
    }
  }

  /**
   * The same walk without a channel filter: every node of the given type runs.
   */
  public static void callEvent(Object[] args, String type) {
    for (CustomEvent file : CustomNodes.customevent.values()) {
      for (CompiledScript.Node node : file.getScript().startingNodes) {
        if (node.type.equals(type)) {
          node.start(new HashMap<>(), args);
        }
      }
    }
  }

  /**
   * Sends the full bot state, its flags plus every command, as one packet with t set to info under
   * discordcontroller. It follows each saved change.
   */
  public static void updateDiscordBot() {
    JsonObject json = new JsonObject();
    json.addProperty("t", "info");
    json.addProperty("active", data.active);
    json.addProperty("messages", data.listenMessages);
    json.addProperty("reactions", data.listenReactions);
    json.addProperty("roles", data.listenRoles);
    json.addProperty("users", data.listenUsers);

    JsonArray commands = new JsonArray();

    for (DiscordBotCommandData c : data.commands) {
      JsonObject obj = new JsonObject();
      obj.addProperty("id", c.id);
      obj.addProperty("desc", c.description);

      JsonArray options = new JsonArray();
      for (DiscordBotOptionData o : c.options) {
        JsonObject option = new JsonObject();
        option.addProperty("id", o.id);
        option.addProperty("desc", o.description);
        option.addProperty("type", o.type.toString());
        option.addProperty("req", o.required);

        options.add(option);
      }

      obj.add("options", options);
      commands.add(obj);
    }
    json.add("commands", commands);

    ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
  }
}
