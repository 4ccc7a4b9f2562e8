/*
 * These tests cover the crashconnect command and the panel link in a fixed order, each building on
 * the state left by the one before. First the command refuses a player without permission and
 * malformed tokens, then the panel refuses a token with an empty part. Then a good token is saved
 * and logs in, packets the plug-in cannot handle leave the link open, and the plug-in pushes stats
 * and console lines on its own. nextWith skips packets until one holds a given text.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: the connection made in test 3 is what tests 4 and 5 use.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {

    @BeforeAll
    static void start() throws Exception {
        // There is no connect here: the first two tests need a server that has not logged in.
        Harness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    @Order(1)
    void crashConnectRefusesWithoutPermissionAndMalformedTokens() throws Exception {
        Harness.server.console("join Alex");
        // cmd runs the command as the player, who lacks the permission; the lines without cmd run
        // from the console.
        Harness.server.console("cmd Alex crashconnect net1&&srv1&&key1");
        Harness.waitLog("[to Alex] §cI'm sorry, but you do not have permission");
        // split drops the trailing empty part: two parts
        Harness.server.console("crashconnect net1&&srv1&&");
        // Two parts fail the local check, so nothing reaches the panel.
        Harness.waitLog("Invalid token");
        Harness.server.console("crashconnect");
        Harness.waitLog("/crashconnect <token>");
        // A refused token leaves nothing behind: no token file and no Main.token.
        assertFalse(tokenFile().exists());
        assertNull(Main.token);
    }

    @Test
    @Order(2)
    void thePanelRefusesATokenWithAnEmptyPart() throws Exception {
        // split keeps a leading empty part, so this token has three parts, passes the local check
        // and is sent to the panel, which refuses it.
        Harness.server.console("crashconnect &&srv1&&key1");
        assertEquals("&&srv1&&key1", Harness.next("login").get("token").getAsString());
        Harness.waitLog("The panel refused the login: Invalid token");
        assertFalse(ConnectionClientHandler.channelActivated);
    }

    @Test
    @Order(3)
    void aGoodTokenIsSavedAndLogsInOnce() throws Exception {
        Harness.connect();
        Harness.waitLog("Connected to the panel (network net1, server srv1)");
        // The whole token is stored, and its first two parts become the network and server ids.
        assertEquals("net1&&srv1&&key1", SLAPI.load(tokenFile()));
        assertEquals("srv1", ConnectionClientHandler.serverID);
        assertEquals("net1", ConnectionClientHandler.networkID);
        assertNotNull(ConnectionClientHandler.proRequestID);
        assertNull(Main.upgrade);
        // the bridges announced themselves before the login: sent again on it
        assertEquals("luckperms", nextWith("addon", "luckperms").get("name").getAsString());
        assertNotNull(Harness.next("addonstoupdate").getAsJsonArray("addons"));
        // A second crashconnect is turned away while the link is up.
        Harness.server.console("crashconnect net1&&srv1&&key1");
        Harness.waitLog("Server already connected");
    }

    @Test
    @Order(4)
    void badPacketsAreLoggedAndTheConnectionLivesOn() throws Exception {
        // A line that is not JSON is only logged.
        Harness.panel.send("not json");
        Harness.waitLog("Unreadable packet from the panel: not json");
        Harness.send("request", "nosuchtype", "{}");
        Harness.waitLog("Unknown packet from the panel: request nosuchtype");
        // An order the playerlist handler cannot use makes it fail; the request right after with
        // "recent" is still answered.
        Harness.send("request", "playerlist", "{\"order\":\"sideways\"}");
        Harness.waitLog("The panel's packet playerlist failed");
        assertEquals("recent", Harness.request("playerlist", "{\"order\":\"recent\"}").get("order").getAsString());
        assertTrue(ConnectionClientHandler.channelActivated);
    }

    @Test
    @Order(5)
    void statsAndConsoleLinesArePushed() throws Exception {
        // These packets are pushed by the plug-in unasked, so the test waits up to 15 seconds for
        // each one.
        JsonObject general = Harness.panel.next("generalinformation", 15000).getAsJsonObject("info");
        assertTrue(general.get("software").getAsString().startsWith("StandIn 1.21.4"), general.toString());
        assertEquals("20", general.get("tpsmax").getAsString());
        assertEquals(20, general.get("playersmax").getAsInt());
        // One player, the one who joined in the first test, is still online.
        assertEquals(1, general.get("players").getAsInt());
        for (String key : new String[] {"cpu", "cpumax", "ram", "rammax", "tps", "uptime"}) {
            assertNotNull(general.get(key), key);
        }
        JsonObject charts = Harness.panel.next("usagecharts", 15000).getAsJsonObject("info");
        assertEquals("0", charts.get("minchart1").getAsString());
        // The CPU chart runs from 0 to cpumax, and the RAM chart tops out at rammax.
        assertEquals(general.get("cpumax").getAsString(), charts.get("maxchart1").getAsString());
        assertEquals(general.get("rammax").getAsString(), charts.get("maxchart2").getAsString());
        for (String key : new String[] {"chart1", "chart2", "minchart2"}) {
            assertNotNull(charts.get(key), key);
        }
        Harness.server.console("nosuchcommand");
        JsonObject console = nextWith("console", "Unknown command");
        // A pushed console line has init false and a positive timestamp in dt.
        assertFalse(console.get("init").getAsBoolean());
        assertTrue(console.getAsJsonArray("data").get(0).getAsJsonObject().get("dt").getAsLong() > 0);
    }

    /** The next packet of that type whose info holds the text. */
    static JsonObject nextWith(String type, String text) throws Exception {
        JsonObject info;
        // Packets of the type whose info lacks the text are skipped; the loop waits as long as
        // Harness.next does for each one.
        do {
            info = Harness.next(type);
        } while (!info.toString().contains(text));
        return info;
    }

    private static File tokenFile() {
        // The token is kept as token.dat in the plug-in's data folder.
        return new File(Main.INSTANCE.getDataFolder(), "token.dat");
    }
}
