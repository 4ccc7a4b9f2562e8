/*
 * Drives the script system through panel packets and saved scripts on the test server. Custom
 * nodes and custom events are made, edited, run on player events and deleted; event nodes for
 * chat, sneaking, jumping, inventories, timers, waits, projectiles, entity clicks and damage must
 * run their branches; and some nodes are called directly through FunctionsManager. Scripts given
 * to Harness.script map each node id to its type, its next nodes and its input pins, where a pin
 * [n,k] takes output k of node n. Test order is fixed only to keep the restart test last, and
 * count, fn, near and q are shared helpers.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.script.BlockVolume;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;
import com.meltador.stubs.server.StandInServer;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The script editor's panel packets and saved scripts running on their events (issues 6, 8, 9). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptTest {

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
    void editorSavesCustomNodesAndEventsThatRunOnJoin() throws Exception {
        // A random user id stands as the owner of the custom node.
        String user = UUID.randomUUID().toString();
        // The node declares one player input and one string output.
        Harness.send("info", "customnodeslist", q("{'type':'add','name':'greet','user':'" + user
                + "','inputs':[{'type':'player','label':'who'}],'outputs':[{'type':'string','label':'said'}]}"));
        // The list shows each input and output as "label (type)".
        JsonObject el = Harness.request("customnodeslist", "{\"sessionid\":3}").getAsJsonArray("elements").get(0).getAsJsonObject();
        assertEquals(List.of("greet", "who (player)", "said (string)"), List.of(el.get("name").getAsString(),
                el.get("inputs").getAsString(), el.get("outputs").getAsString()));
        String node = el.get("id").getAsString();
        JsonObject editor = Harness.request("editorcustomnodes", "{\"id\":\"" + node + "\"}");
        // A new custom node's script starts with an input node under key 0.
        assertEquals("input", editor.getAsJsonObject("data").getAsJsonObject("0").get("type").getAsString());
        // the node's script: input -> message to the player -> output "done"
        Harness.send("info", "editorcustomnodes", q("{'id':'" + node + "','uuid':'" + user + "','groups':[],'data':{"
                + "'0':{'id':0,'type':'input','x':0,'y':0,'execOutput':[1],'inputs':[]},"
                + "'1':{'id':1,'type':'sendmessage','x':0,'y':0,'execOutput':[2],'inputs':[[0,0],'hello from greet']},"
                + "'2':{'id':2,'type':'output','x':0,'y':0,'execOutput':[],'inputs':['done']}}}"));
        // Waiting for "saved" makes sure the node's script is stored before an event uses it.
        assertEquals("saved", Harness.next("editorcustomnodes").get("datatype").getAsString());

        // customeventslist create + editorcustomevents save: join -> the custom node -> its output to the player
        String id = Harness.script("{'0':['joinaction',[1]],'1':['" + node + "',[2],[[0,0]]],'2':['sendmessage',[],[[0,0],[1,0]]]}").toString();
        Harness.send("info", "customeventslist", "{\"id\":\"" + id + "\",\"name\":\"Greeter\",\"sessionid\":4}");
        // The reply lists the event under its new name and id.
        assertTrue(Harness.next("customeventslist").toString().contains("{\"name\":\"Greeter\",\"id\":\"" + id + "\"}"));
        JsonObject script = Harness.request("editorcustomevents", "{\"id\":\"" + id + "\"}");
        assertEquals("Greeter", script.get("filename").getAsString());
        assertEquals(node, script.getAsJsonObject("data").getAsJsonObject("1").get("type").getAsString());
        // moduleinfos describes each custom node the script uses.
        assertTrue(script.getAsJsonObject("moduleinfos").has(node));
        Harness.server.console("join Ann");
        Harness.waitLog("[to Ann] hello from greet");
        // The custom node's own message comes first, then its output.
        Harness.waitLog("[to Ann] done");
        // saved again, now with a group: its in_ node gets the group node's inputs, its out_ node's inputs go on
        Harness.send("info", "editorcustomevents", q("{'id':'" + id + "','data':{"
                + "'0':{'id':0,'type':'joinaction','x':0,'y':0,'execOutput':[1],'inputs':[]},"
                + "'1':{'id':1,'type':'g1','x':0,'y':0,'execOutput':[2],'inputs':[[0,0]]},"
                + "'2':{'id':2,'type':'sendmessage','x':0,'y':0,'execOutput':[],'inputs':[[0,0],[1,0]]}},"
                + "'groups':[{'id':'g1','node':{'title':'G','header':'#000','labels':[],'inputsType':[],'outputsType':[]},'modules':{"
                + "'0':{'id':0,'type':'in_g1','x':0,'y':0,'execOutput':[1],'inputs':[]},"
                + "'1':{'id':1,'type':'sendmessage','x':0,'y':0,'execOutput':[2],'inputs':[[0,0],'inside group']},"
                + "'2':{'id':2,'type':'out_g1','x':0,'y':0,'execOutput':[],'inputs':['from group']}}}]}"));
        // Waiting for the reply means the new version is in place before Abe joins.
        Harness.next("editorcustomevents");
        Harness.server.console("join Abe");
        Harness.waitLog("[to Abe] inside group");
        Harness.waitLog("[to Abe] from group");
        // The saved script replaced the old one, so the custom node no longer runs.
        assertEquals(0, count("[to Abe] hello from greet"));

        // The custom node is deleted and no longer listed, then the event is deleted along with
        // its file.
        Harness.send("info", "customnodeslist", "{\"type\":\"delete\",\"delete\":\"" + node + "\"}");
        assertEquals(0, Harness.request("customnodeslist", "{\"sessionid\":3}").getAsJsonArray("elements").size());
        Harness.send("info", "customeventslist", "{\"id\":\"" + id + "\",\"delete\":true,\"sessionid\":4}");
        assertFalse(Harness.next("customeventslist").toString().contains(id));
        assertFalse(new File(Main.INSTANCE.getDataFolder(), "customevents/" + id + ".dat").exists());
        Harness.server.console("join Ben");
        // Five ticks give any leftover join handler time to send before the count is read.
        Harness.server.waitTicks(5);
        assertEquals(0, count("[to Ben] hello from greet"));
    }

    @Test
    void playerInventoryTimerWaitAndProjectileNodesRunTheirBranches() throws Exception {
        // the projectile (the player, shot 3 blocks a tick along x for one tick) hits this zombie on its last tick
        Harness.sync(() -> Bukkit.getWorld("world").spawnEntity(new Location(Bukkit.getWorld("world"), 2.5, 64, 0.5), EntityType.ZOMBIE));
        // The join fans out to seven branches. The inventory (node 7, 9 slots) feeds open, click
        // and close, the timer is given 2 and 4, the wait lasts 10 ticks, and the projectile moves
        // at 3,0,0 with separate hit and landed branches.
        Harness.script("{'0':['joinaction',[1,3,5,7,13,15,17]],"
                + "'1':['playerchatevent',[2],[[0,0]]],'2':['sendmessage',[],[[0,0],[1,0]]],"
                + "'3':['playershiftevent',[4],[[0,0],[30,0]]],'30':['booleanvalue',[],['1']],'4':['sendmessage',[],[[0,0],'sneaked']],"
                + "'5':['playerjumpevent',[6],[[0,0]]],'6':['sendmessage',[],[[0,0],'jumped']],"
                + "'7':['newinventory',[8,9,11],['Menu',[31,0]]],'31':['newnumber',[],['9']],'8':['openinv',[],[[0,0],[7,0]]],"
                + "'9':['clickinventoryevent',[10],[[7,0]]],'10':['sendmessage',[],[[9,0],[32,0]]],"
                + "'32':['textconcat',[],['clicked ',[33,0]]],'33':['numbertotext',[],[[9,1]]],"
                + "'11':['closeinventoryevent',[12],[[7,0]]],'12':['sendmessage',[],[[11,0],'closed']],"
                + "'13':['timer',[14],[[34,0],[35,0]]],'34':['newnumber',[],['2']],'35':['newnumber',[],['4']],"
                + "'14':['sendmessage',[],[[0,0],[36,0]]],'36':['textconcat',[],['timer ',[37,0]]],'37':['numbertotext',[],[[13,0]]],"
                + "'15':['wait',[16],[[38,0]]],'38':['newnumber',[],['10']],'16':['sendmessage',[],[[0,0],'waited']],"
                + "'17':['shotprojectile',[18,20],[[0,0],[39,0],[40,0],[40,0],[40,0]]],'39':['newvect',[],['3','0','0']],"
                + "'40':['newnumber',[],['0']],'18':['if',[19],[[17,0]]],'19':['sendmessage',[],[[0,0],'hit']],"
                + "'20':['sendmessage',[],[[0,0],'landed']]}");
        // A second script logs every chat line that reaches chataction.
        Harness.script("{'0':['chataction',[1]],'1':['debug',[],[[2,0]]],'2':['textconcat',[],['chat: ',[0,2]]]}");
        Harness.server.console("join Cat");
        Harness.server.console("chat Cat hello there");
        // playerchatevent catches the first line and sends it back to Cat.
        Harness.waitLog("[to Cat] hello there");
        // the line taken by playerchatevent is cancelled, so only the next one starts chataction
        Harness.server.console("chat Cat again");
        Harness.waitLog("chat: again");
        assertEquals(0, count("chat: hello there"));
        Harness.server.console("sneak Cat");
        Harness.waitLog("[to Cat] sneaked");
        Harness.server.console("jump Cat");
        Harness.waitLog("[to Cat] jumped");
        Harness.server.console("click Cat 4");
        // Output 1 of the click event is the slot, turned into text.
        Harness.waitLog("[to Cat] clicked 4");
        Harness.server.console("close Cat");
        Harness.waitLog("[to Cat] closed");
        Harness.waitLog("[to Cat] waited");
        Harness.waitLog("[to Cat] timer 4");
        Harness.server.waitTicks(10);
        // After ten more ticks each branch must have run exactly once, and the timer must have
        // reported 2 and 4 but never 6.
        assertEquals(List.of(1L, 1L, 0L, 1L, 1L), List.of(count("[to Cat] timer 2"), count("[to Cat] timer 4"),
                count("[to Cat] timer 6"), count("[to Cat] hit"), count("[to Cat] landed")));
    }

    @Test
    void interactionClickAndAttachedDamageListenerRunForTheirEntityOnly() throws Exception {
        // This damage script is attached to an entity later; its id is what the attach node takes.
        UUID attached = Harness.script("{'0':['damageaction',[1]],'1':['debug',[],[[2,0]]],"
                + "'2':['textconcat',[],['damaged ',[3,0]]],'3':['entityuuid',[],[[0,0]]]}");
        // On join, an interaction entity and a zombie are made at the player's position, and the
        // damage script is attached to that zombie only.
        Harness.script("{'0':['joinaction',[1,3]],'5':['entityworld',[],[[0,0]]],'6':['entitypos',[],[[0,0]]],"
                + "'1':['createinteractionentity',[2],[[5,0],[6,0]]],'2':['onrightclickinteraction',[4],[[1,0]]],"
                + "'4':['sendmessage',[],[[2,0],'right-clicked']],"
                + "'3':['summonentity',[7],[[5,0],[6,0],'zombie']],'7':['attachlistenerentity',[],[[3,0],'" + attached + "']]}");
        List<Entity> before = near();
        Harness.server.console("join Dora");
        // Entities present before the join are filtered out, leaving just the two the join made.
        List<Entity> spawned = near().stream().filter(e -> !before.contains(e)).toList();
        Entity interaction = spawned.stream().filter(e -> e instanceof Interaction).findFirst().get();
        Entity zombie = spawned.stream().filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().get();
        // A second zombie at the same spot carries no listener.
        Entity other = Harness.sync(() -> Bukkit.getWorld("world").spawnEntity(zombie.getLocation(), EntityType.ZOMBIE));
        Harness.server.console("rightclick Dora " + interaction.getUniqueId());
        Harness.waitLog("[to Dora] right-clicked");
        Harness.server.console("leftclick Dora " + other.getUniqueId());
        Harness.server.console("leftclick Dora " + zombie.getUniqueId());
        Harness.waitLog("damaged " + zombie.getUniqueId());
        // Hitting the zombie without a listener logged nothing.
        assertEquals(0, count("damaged " + other.getUniqueId()));
    }

    @Test
    void pfNearEntitiesFilterRunsOncePerLivingEntityInRange() throws Exception {
        World world = Bukkit.getWorld("world");
        // A zombie 3 blocks from spawn, one 30 blocks away and an interaction entity 1 block away.
        Entity close = Harness.sync(() -> world.spawnEntity(new Location(world, 3.5, 64, 0.5), EntityType.ZOMBIE));
        Entity far = Harness.sync(() -> world.spawnEntity(new Location(world, 30.5, 64, 0.5), EntityType.ZOMBIE));
        Entity display = Harness.sync(() -> world.spawnEntity(new Location(world, 1.5, 64, 0.5), EntityType.INTERACTION));
        Harness.script("{'0':['joinaction',[1]],'1':['pfnearentitiesfilter',[2],[[0,0],[4,0]]],'4':['newnumber',[],['5']],"
                + "'2':['debug',[],[[3,0]]],'3':['textconcat',[],['near ',[5,0]]],'5':['entityuuid',[],[[1,0]]]}");
        Harness.server.console("join Finn");
        Harness.waitLog("near " + close.getUniqueId());
        Harness.server.waitTicks(5);
        UUID finn = Bukkit.getPlayerExact("Finn").getUniqueId();
        // Only the close zombie passes: the far zombie is out of range, and neither the
        // interaction entity nor the joining player is taken.
        assertEquals(List.of(1L, 0L, 0L, 0L), List.of(count("near " + close.getUniqueId()), count("near " + far.getUniqueId()),
                count("near " + display.getUniqueId()), count("near " + finn)));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: it restarts the server, which stays off the panel (Netty's group is shut down)
    void tickActionRepeatsAndStartupActionRunsAfterARestart() throws Exception {
        // The tick node repeats every 10 ticks; the startup node does not run when the script is
        // only saved.
        Harness.script("{'0':['tickaction',[1],['10']],'1':['debug',[],['tick ran']],'2':['startupaction',[3]],'3':['debug',[],['startup ran']]}");
        Harness.waitLog("tick ran");
        long ticks = count("tick ran");
        Harness.server.waitTicks(40);
        // 40 ticks at one run per 10 ticks makes about 4, and 3 to 5 are accepted to allow for
        // timing.
        assertTrue(count("tick ran") - ticks >= 3 && count("tick ran") - ticks <= 5, "every 10 ticks");
        assertEquals(0, count("startup ran"));
        // the saved script is loaded back, and its startup node runs once the plug-in is up
        File root = Harness.server.getRoot();
        Harness.server.stop();
        CustomNodes.customevent.clear(); // as in a new process
        // The new server starts on the same root, so it finds the saved script there.
        Harness.server = StandInServer.start(root);
        Harness.waitLog("startup ran");
    }

    /** The script nodes mended in issue 9 point 8 (the Discord ones are in DiscordTest). */
    @Test
    void blockEnchantmentDisplayAndVolumeNodes() {
        // Blocks, entities and items are changed on the main thread.
        Harness.sync(() -> {
            World world = Bukkit.getWorld("world");
            Block block = world.getBlockAt(5, 64, 5);
            block.setType(Material.OAK_STAIRS);
            // true sets the stairs to the top half, and blockhalf reads that back as true.
            fn("setblockhalf", block, true);
            assertEquals(Bisected.Half.TOP, ((Bisected) block.getBlockData()).getHalf());
            assertEquals(true, fn("blockhalf", block)[0]);

            Entity display = world.spawnEntity(new Location(world, 5, 65, 5), EntityType.ITEM_DISPLAY);
            fn("setdisplayshadow", display, 0.5, 0.25);
            // Both shadow values come back in the order they were set.
            assertEquals(List.of(0.5, 0.25), List.of(fn("displayshadow", display)));

            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            // The enchantment is named as text and its level is given as a number; removing it
            // makes the level read 0.
            fn("addenchantment", sword, "Sharpness", 3.0);
            assertEquals(3.0, fn("getenchantment", sword, "Sharpness")[0]);
            fn("removeenchantment", sword, "Sharpness");
            assertEquals(0.0, fn("getenchantment", sword, "Sharpness")[0]);

            BlockVolume volume = new BlockVolume(1, 2, 3, 1, 2, 4);
            // A volume is turned into text and back, and must keep the same blocks.
            BlockVolume back = (BlockVolume) fn("texttoblockvolume", fn("blockvolumetotext", volume)[0])[0];
            assertEquals(volume.blocks, back.blocks);
            return null;
        });
    }

    @Test
    void customNodeWithAnExecCycleTakesANumberForItsIntInput() throws Exception {
        String user = UUID.randomUUID().toString();
        Harness.send("info", "customnodeslist", q("{'type':'add','name':'cycled','user':'" + user
                + "','inputs':[{'type':'intinput','label':'n'}],'outputs':[{'type':'string','label':'text'}]}"));
        Harness.request("customnodeslist", "{\"sessionid\":5}");
        // The node's id is found by its name in CustomNodes.nodes, not read from the list reply.
        String node = CustomNodes.nodes.keySet().stream().filter(u -> CustomNodes.nodes.get(u).data.name.equals("cycled")).findFirst().get().toString();
        // input -> if (false) -> else -> output "n"; its true branch loops back to the if
        Harness.send("info", "editorcustomnodes", q("{'id':'" + node + "','uuid':'" + user + "','groups':[],'data':{"
                + "'0':{'id':0,'type':'input','x':0,'y':0,'execOutput':[1],'inputs':[]},"
                + "'1':{'id':1,'type':'if','x':0,'y':0,'execOutput':[2,3],'inputs':[[5,0]]},"
                + "'5':{'id':5,'type':'booleanvalue','x':0,'y':0,'execOutput':[],'inputs':['0']},"
                + "'2':{'id':2,'type':'debug','x':0,'y':0,'execOutput':[1],'inputs':['looped']},"
                + "'3':{'id':3,'type':'else','x':0,'y':0,'execOutput':[4],'inputs':[]},"
                + "'4':{'id':4,'type':'output','x':0,'y':0,'execOutput':[],'inputs':[[6,0]]},"
                + "'6':{'id':6,'type':'numbertotext','x':0,'y':0,'execOutput':[],'inputs':[[0,0]]}}}"));
        Harness.next("editorcustomnodes");
        // The number 7 goes into the int input, and the output must read "7".
        Harness.script("{'0':['joinaction',[1]],'1':['" + node + "',[3],[[2,0]]],'2':['newnumber',[],['7']],"
                + "'3':['debug',[],[[4,0]]],'4':['textconcat',[],['cycled gave ',[1,0]]]}");
        Harness.server.console("join Ida");
        Harness.waitLog("cycled gave 7");
    }

    @Test
    void sidebarsStayWithTheirPlayerAndReadBackAndASpawnPointWithoutABed() throws Exception {
        Harness.server.console("join Gus");
        Harness.server.console("join Hal");
        // Hal must be online before his player is read inside the sync block.
        Harness.waitFor(() -> Bukkit.getPlayerExact("Hal") != null);
        Harness.sync(() -> {
            Player gus = Bukkit.getPlayerExact("Gus"), hal = Bukkit.getPlayerExact("Hal");
            // The lines x, y, x are read back as y, x: the repeated x is kept once, in its later
            // place.
            fn("setplayerscoreboard", gus, true, "Gus", List.of("x", "y", "x"));
            fn("setplayerscoreboard", hal, true, "Hal", List.of("z"));
            assertEquals(List.of(true, "Gus", List.of("y", "x")), List.of(fn("playerscoreboard", gus)));
            // Without a bed, the spawn point node gives the main world.
            assertEquals(Bukkit.getWorld("world"), fn("playerspawnpoint", hal)[0]);
            return null;
        });
    }

    static Object[] fn(String node, Object... inputs) {
        // Unlike RulesTest's node, fn runs on the calling thread, so callers wrap it in
        // Harness.sync.
        return FunctionsManager.functions.get(node).apply(new Pins(inputs)).values;
    }

    /** The entities around the spawn. */
    static List<Entity> near() {
        // Every entity within 9 blocks each way of 0,64,0, copied into a fixed list.
        return Harness.sync(() -> List.copyOf(Bukkit.getWorld("world").getNearbyEntities(new Location(Bukkit.getWorld("world"), 0, 64, 0), 9, 9, 9)));
    }

    static long count(String text) {
        return Harness.log.stream().filter(l -> l.contains(text)).count();
    }

    static String q(String json) {
        // Lets the JSON in these tests be written with single quotes; every single quote becomes a
        // double quote.
        return json.replace('\'', '"');
    }
}
