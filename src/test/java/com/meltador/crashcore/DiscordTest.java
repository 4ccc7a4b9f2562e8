/*
 * Tests the bot side over the panel connection: command packets, the saved bot data, property
 * toggles and bot events that start scripts. The plug-in answers the panel on discordcommands and
 * sends what is meant for the bot on discordcontroller, so each change is checked on both types
 * and in data.dat. Script nodes that need the bot send it a question carrying a session value s,
 * and the test answers by echoing s back. The last test checks that an answer is used only once. q
 * turns single-quoted literals into JSON.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.discord.DiscordBotData;
import com.meltador.crashcore.discord.DiscordBotManager;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Discord bot's panel packets, bot events starting discord_* scripts and nodes waiting for the bot. */
class DiscordTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    void commandsAreCreatedEditedAndDeletedAndADuplicateIsRefused() throws Exception {
        // The exact string compare also fixes the key layout of the reply: one commands array,
        // empty at the start.
        assertEquals("{\"commands\":[]}", Harness.request("discordcommands", "{}").toString());
        String ping = "{'id':'ping','desc':'Pings','options':[{'id':'who','desc':'Whom','type':'USER','req':true}]}";
        // The ids are sent as Ping and Who and expected back as ping and who, while descriptions
        // keep their case.
        Harness.send("info", "discordcommands", q("{'type':'create','id':'Ping','desc':'Pings','options':[{'id':'Who','desc':'Whom','type':'USER','req':true}]}"));
        assertEquals(q("{'commands':[" + ping + "]}"), Harness.next("discordcommands").toString());
        // the bot gets every change
        JsonObject bot = Harness.next("discordcontroller");
        // Joining t with the commands array checks both in one compare: t must be info, and the
        // array must hold the same lower-cased command.
        assertEquals(q("info[" + ping + "]"), bot.get("t").getAsString() + bot.get("commands"));
        File file = new File(Main.INSTANCE.getDataFolder(), "discordbot/data.dat");
        // Reading data.dat back through SLAPI shows that the command was already written to disk.
        assertEquals(1, ((DiscordBotData) SLAPI.load(file)).commands.size());

        // PING lower-cases to the existing ping, so the create is refused with an alert.
        Harness.send("info", "discordcommands", q("{'type':'create','id':'PING','desc':'Again','options':[]}"));
        assertEquals(q("{'alert':'There is already a command with this ID.'}"), Harness.next("discordcommands").toString());

        Harness.send("info", "discordcommands", q("{'type':'edit','id':'ping','desc':'Pongs','options':[]}"));
        assertEquals(q("{'commands':[{'id':'ping','desc':'Pongs','options':[]}]}"), Harness.next("discordcommands").toString());
        // Consumes the edit's controller packet so that the next one read belongs to the delete.
        Harness.next("discordcontroller");
        Harness.send("info", "discordcommands", q("{'type':'delete','id':'ping'}"));
        assertEquals("{\"commands\":[]}", Harness.next("discordcommands").toString());
        assertTrue(Harness.next("discordcontroller").get("commands").getAsJsonArray().isEmpty());
        assertTrue(((DiscordBotData) SLAPI.load(file)).commands.isEmpty());
    }

    @Test
    void anUnreadableDataFileIsKeptAsideAtLoad() throws Exception {
        File file = new File(Main.INSTANCE.getDataFolder(), "discordbot/data.dat");
        // Overwrites the saved data with text that is not a serialized record.
        java.nio.file.Files.writeString(file.toPath(), "not a record");
        // as at a start: nothing loaded yet
        Harness.sync(() -> {
            // Clearing data first makes load behave as at a fresh start instead of keeping the
            // record already in memory.
            DiscordBotManager.data = null;
            DiscordBotManager.load();
            return null;
        });
        assertEquals("{\"commands\":[]}", Harness.request("discordcommands", "{}").toString());
        // The unreadable bytes are moved unchanged to data.dat.corrupt, and the panel is still
        // served an empty command list.
        assertEquals("not a record", java.nio.file.Files.readString(new File(file.getParent(), "data.dat.corrupt").toPath()));
    }

    @Test
    void propertiesAreReadAndSet() throws Exception {
        // The data string s1 comes back as session, and every flag starts false.
        JsonObject props = Harness.request("discordproperties", "{\"data\":\"s1\"}");
        assertEquals(q("{'session':'s1','discordbot':false,'roles':false,'reaction':false,'messages':false,'users':false}"), props.toString());
        JsonObject set = new JsonObject();
        // Only the word true, in any case, turns a flag on: discordbot:true and messages:TRUE do,
        // while reaction:yes and a bare users do not, as the second read shows.
        set.addProperty("data", "[\"discordbot:true\",\"messages:TRUE\",\"reaction:yes\",\"users\"]");
        Harness.send("info", "discordproperties", set.toString());
        // The bot is told of the change, and active follows the discordbot flag.
        JsonObject bot = Harness.next("discordcontroller");
        assertTrue(bot.get("active").getAsBoolean() && bot.get("messages").getAsBoolean());
        props = Harness.request("discordproperties", "{\"data\":\"s2\"}");
        assertEquals(q("{'session':'s2','discordbot':true,'roles':false,'reaction':false,'messages':true,'users':false}"), props.toString());
    }

    /** discord_channelid / discord_getchannel are issue 9's mend: one reads a channel's id, the other makes one. */
    @Test
    void botEventsStartScriptsWhoseNodesWaitForTheBotsAnswer() throws Exception {
        // Flow one: a message in chan1 starts node 0, node 1 asks for the name of the member on
        // pin 2 of node 0, and node 2 logs node 4's channel id followed by that name. Flow two:
        // command ping starts node 5, node 6 sends pong to the channel named by node 8, and node 7
        // answers the command's session with the sent message's id.
        Harness.script("{'0':['discord_onmessage',[1],['chan1']],'1':['discord_membername',[2],[[0,2]]],"
                + "'2':['debug',[],[[3,0]]],'3':['textconcat',[],[[4,0],[1,0]]],'4':['discord_channelid',[],[[0,0]]],"
                + "'5':['discord_oncommand',[6],['ping']],'6':['discord_sendmessage',[7],[[8,0],'pong']],"
                + "'8':['discord_getchannel',[],['chan9']],'7':['discord_sendresponse',[],[[5,0],[6,0]]]}");
        // a message in another channel starts nothing; one in chan1 asks the bot for the member's name
        Harness.send("info", "discordcontroller", q("{'t':'message','c':'chan2','g':'g1','m':'u2','mx':'hi','mxi':'m1'}"));
        // Only this message passes the chan1 filter, so the next controller packet is the question
        // about its member u1.
        Harness.send("info", "discordcontroller", q("{'t':'message','c':'chan1','g':'g1','m':'u1','mx':'hi','mxi':'m2'}"));
        JsonObject ask = Harness.next("discordcontroller");
        assertEquals("membername u1", ask.get("t").getAsString() + " " + ask.get("u").getAsString());
        // Echoes the session value s with the name in n; the flow resumes and logs the channel id
        // followed by that name.
        Harness.send("info", "discordcontroller", "{\"s\":" + ask.get("s") + ",\"n\":\"Bob\"}");
        Harness.waitLog("chan1Bob");

        // The command carries its own session sess7, which sendresponse later addresses as c.
        Harness.send("info", "discordcontroller", q("{'t':'command','s':'sess7','i':'ping','c':'chan3','g':'g1','m':'u1','o':[{'k':'a','v':'b'}]}"));
        ask = Harness.next("discordcontroller");
        assertEquals("chan9 pong", ask.get("c").getAsString() + " " + ask.get("m").getAsString());
        // The answer's i is the sent message's id, which reaches the bot again as r in the
        // sendresponse packet.
        Harness.send("info", "discordcontroller", "{\"s\":" + ask.get("s") + ",\"i\":\"msg42\"}");
        assertEquals(q("{'t':'sendresponse','c':'sess7','r':'msg42'}"), Harness.next("discordcontroller").toString());
        // an answer is taken once
        Harness.send("info", "discordcontroller", "{\"s\":" + ask.get("s") + ",\"i\":\"msg43\"}");
        // A second answer with the same s must produce no controller packet within half a second.
        assertNull(Harness.panel.next("discordcontroller", 500));
    }

    static String q(String json) {
        return json.replace('\'', '"');
    }
}
