/*
 * Scripts written as JSON with single quotes start on chataction and call the LuckPerms,
 * WorldGuard and Citizens nodes. The console command "chat" fires them, and the results are read
 * from the debug lines in the log. In these scripts, each node id maps to [type, next nodes,
 * inputs], where an input [n, k] reads pin k of node n and a bare string is a constant. Pins 0 and
 * 2 of chataction are the player and the message, the order InteractionListener gives them.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 12: the LuckPerms, WorldGuard and Citizens script nodes, on their plug-ins' stand-ins. */
class BridgeTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
        // The Citizens nodes need that plug-in to be found before any test spawns an NPC.
        Harness.waitLog("Citizens detected.");
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    /** A script run when a player chats the word; its nodes from 2 on. */
    static void onChat(String word, String nodes) throws Exception {
        // Node 90 goes on to node 2 only when the chat message (pin 2 of node 1) equals the word,
        // so several scripts can sit side by side, each answering its own word.
        Harness.script("{'1':['chataction',[90]],'90':['if',[2],[[91,0]]],'91':['equalstext',[],[[1,2],'" + word + "']]," + nodes + "}");
    }

    /** Chats the word and gives the next console line holding the text. */
    static String chat(String player, String word, String text) throws Exception {
        return ModelTest.reply("chat " + player + " " + word, text);
    }

    @Test
    void luckPermsGroupAddedAndChecked() throws Exception {
        // This creates the group vip first, because lp_addgroup in the script adds an existing
        // group.
        Harness.server.console("lpgroup vip");
        Harness.waitLog("Group vip inherits []");
        // The debug node runs before the two adds, so the first chat prints false. The check asks
        // for 'VIP' while the group added is 'vip'.
        onChat("lp", "'2':['debug',[3],[[10,0]]],'10':['textconcat',[],['vip=',[11,0]]],'11':['booleantotext',[],[[12,0]]],"
                + "'12':['lp_hasgroup',[],[[1,0],'VIP']],'3':['lp_addgroup',[4],[[1,0],'vip']],'4':['lp_addgroup',[],[[1,0],'nosuch']]");
        onChat("groups", "'2':['debug',[],[[3,0]]],'3':['listtojson',[],[[4,0]]],'4':['lp_getgroups',[],[[1,0]]]");
        // on the player's first visit
        Harness.server.console("join Steve");
        assertTrue(chat("Steve", "lp", "vip=").endsWith("vip=false"));
        // The change lands asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (!chat("Steve", "lp", "vip=").endsWith("vip=true")) assertTrue(System.currentTimeMillis() < end, "group never added");
        // The two groups may be listed in either order.
        assertTrue(chat("Steve", "groups", "[\"").matches(".*\\[\"(default\",\"vip|vip\",\"default)\"\\]"));
    }

    @Test
    void worldGuardRegionFoundInsideAndNotOutside() throws Exception {
        // The region spans blocks 0 to 10 on x and z and 60 to 70 on y.
        Harness.server.console("rgdefine world spawnzone 0 60 0 10 70 10");
        // There are three probes: (10.9, 60, 0) lies in block 10 at the region's edge, (5, 71, 5)
        // is one block above its top, and (-0.5, 65, 5) is covered below.
        onChat("rg", "'2':['debug',[3],[[10,0]]],'10':['textconcat',[],['inside=',[11,0]]],'11':['listtojson',[],[[12,0]]],"
                + "'12':['getregions',[],[[13,0],[14,0]]],'13':['newvect',[],['10.9','60','0']],'14':['entityworld',[],[[1,0]]],"
                + "'3':['debug',[4],[[20,0]]],'20':['textconcat',[],['outside=',[21,0]]],'21':['listtojson',[],[[22,0]]],"
                + "'22':['getregions',[],[[23,0],[14,0]]],'23':['newvect',[],['5','71','5']],"
                + "'4':['debug',[],[[30,0]]],'30':['textconcat',[],['west=',[31,0]]],'31':['listtojson',[],[[32,0]]],"
                + "'32':['getregions',[],[[33,0],[14,0]]],'33':['newvect',[],['-0.5','65','5']]");
        Harness.server.console("join Wendy");
        // Block 10 counts as inside, so the region's upper bound is inclusive.
        assertTrue(chat("Wendy", "rg", "inside=").endsWith("inside=[\"spawnzone\"]"));
        assertTrue(Harness.waitLog("outside=").endsWith("outside=[]"));
        // x -0.5 is in block -1, west of the region
        assertTrue(Harness.waitLog("west=").endsWith("west=[]"));
    }

    @Test
    void citizensNpcSpawnedSpeaksAndIsDespawned() throws Exception {
        // Pin 0 of spawnnpc feeds npcspeak and despawnnpc. Pin 1 goes to entitytonpc, and
        // isnpc=true shows it maps back to an NPC.
        onChat("npc", "'2':['spawnnpc',[3],['zombie','Guide',[10,0],[11,0]]],'10':['entityworld',[],[[1,0]]],'11':['newvect',[],['3','64','3']],"
                + "'3':['npcspeak',[4],[[2,0],'Welcome!']],'4':['debug',[5],[[12,0]]],'12':['textconcat',[],['isnpc=',[13,0]]],"
                + "'13':['booleantotext',[],[[14,1]]],'14':['entitytonpc',[],[[2,1]]],'5':['despawnnpc',[],[[2,0]]]");
        Harness.server.console("join Nina");
        // The NPC's line appears both as a console line with its number and as a message to the
        // player.
        assertTrue(chat("Nina", "npc", "says: <Guide> Welcome!").matches(".*NPC \\d+ says: <Guide> Welcome!"));
        Harness.waitLog("[to Nina] <Guide> Welcome!");
        Harness.waitLog("isnpc=true");
        // After despawnnpc, no NPC is listed and no entity remains within 2 blocks of the spawn
        // point.
        Harness.server.console("npclist");
        Harness.waitLog("No NPCs");
        assertTrue(Harness.sync(() -> Bukkit.getWorld("world").getNearbyEntities(new Location(Bukkit.getWorld("world"), 3, 64, 3), 2, 2, 2).isEmpty()));
    }
}
