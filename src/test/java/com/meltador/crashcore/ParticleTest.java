/*
 * Tests custom particles end to end on the test server: a particle is made and edited through
 * panel packets, then listed, read back, spawned by command and by script nodes, and deleted. make
 * drives the editor and returns the new id, which later steps look up in ParticleEditor.particles
 * and in the data folder. The server and panel connection are started once for the whole class, so
 * anything one test creates is still there for the others.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.particles.ParticleEmitter;
import com.meltador.crashcore.utilities.MathUtil.Vector3D;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParticleTest {

    // One point emitter: flames 2 blocks above its origin.
    static final String FLAMES = "[{'emitter':'point','properties':{'type':{'0':{'value':'flame'}},'position':{'0':{'value':{'x':0,'y':2,'z':0}}}}}]";

    @BeforeAll
    static void start() throws Exception {
        // The panel connection is opened only after the server is up, and both last for every test
        // in the class.
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    /** Makes a particle through the panel editor, as the panel's create link does; gives its id. */
    static String make(String name, String emitters) throws Exception {
        // An empty search answers with a createlink whose query ends in a fresh file id; the regex
        // drops everything up to and including "file=", so a link ending "?file=abc" gives "abc".
        String id = Harness.request("customparticleslist", "{\"sessionid\":1,\"text\":\"\"}").get("createlink").getAsString().replaceAll(".*file=", "");
        // The first editor request for the new id answers with defaults: name Custom_Particles and
        // 20 ticks.
        JsonObject created = Harness.request("particleeditor", "{\"id\":\"" + id + "\",\"sessionid\":\"s\"}");
        assertEquals("Custom_Particles", created.get("name").getAsString());
        assertEquals(20, created.get("ticks").getAsInt());
        edit(id, "{'type':'changename','name':'" + name + "'}");
        // make waits for the save_feedback packet that follows this update, so the particle's file
        // exists before any caller checks it.
        edit(id, "{'type':'update','ticks':10,'emitters':" + emitters + "}");
        assertEquals("save_feedback", Harness.next("particleeditor").get("datatype").getAsString());
        return id;
    }

    static void edit(String id, String data) throws Exception {
        // Callers may write JSON with single quotes; any single quote inside a name or value is
        // swapped as well.
        Harness.send("info", "particleeditor", ("{'id':'" + id + "','sessionid':'s','data':" + data + "}").replace('\'', '"'));
    }

    @Test
    void editorRoundTripThenCommandSpawnsAndTabCompletes() throws Exception {
        String id = make("Sparks", FLAMES);
        // The particle is saved as particles/<id>.dat under the plug-in's data folder.
        assertTrue(new File(Main.INSTANCE.getDataFolder(), "particles/" + id + ".dat").exists());
        // The search text "SPARK" has to find "Sparks" although the case differs, and nothing
        // else.
        JsonObject list = Harness.request("customparticleslist", "{\"sessionid\":2,\"text\":\"SPARK\"}");
        assertEquals(1, list.getAsJsonArray("elements").size());
        JsonObject element = list.getAsJsonArray("elements").get(0).getAsJsonObject();
        assertEquals("Sparks", element.get("name").getAsString());
        assertEquals("/crashpanel/network/net1/particles/srv1?file=" + id, element.get("link").getAsString());
        assertEquals("/serverdata/srv1/particleimgs/" + id + ".gif", element.get("image").getAsString());
        // Once this id is taken, the list offers a create link with a different id.
        assertFalse(list.get("createlink").getAsString().endsWith(id));
        JsonObject got = Harness.request("particleeditor", "{\"id\":\"" + id + "\",\"sessionid\":\"s\"}");
        // The update's 10 ticks replaced the default 20, and the keyframe key "0" comes back
        // written as "0.0".
        assertEquals(10, got.get("ticks").getAsInt());
        assertEquals(2.0, got.getAsJsonArray("emitters").get(0).getAsJsonObject().getAsJsonObject("properties")
                .getAsJsonObject("position").getAsJsonObject("0.0").getAsJsonObject("value").get("y").getAsDouble());

        Harness.server.console("join Steve");
        // Steve is made op so he may run customparticles.
        Harness.server.console("op Steve");
        assertEquals(List.of("spawn", "eyespawn"), Harness.server.tabComplete(Bukkit.getPlayer("Steve"), "customparticles "));
        assertEquals(List.of("Sparks"), Harness.server.tabComplete(Bukkit.getPlayer("Steve"), "customparticles spawn Sp"));
        // The name is matched without regard to case, and the 5 overrides the saved 10-tick
        // length.
        Harness.server.console("cmd Steve customparticles spawn sparks 5");
        Harness.waitLog("[to Steve] §aCustom Particles spawned for 5 ticks.");
        // The flame sits 2 above the spawn at 0.5,64,0.5, from the emitter's position y of 2.
        Harness.waitLog("[particle] FLAME x0 at world 0.5,66.0,0.5");
        Harness.server.console("cmd Steve customparticles eyespawn " + id);
        // No length is given here, so the saved 10 ticks are used.
        Harness.waitLog("[to Steve] §aCustom Particles spawned for 10 ticks.");
        // eyespawn starts at eye height: 64 + 1.6 + 2 gives 67.6.
        Harness.waitLog("[particle] FLAME x0 at world 0.5,67.6,0.5");
        // The loop length is the engine's modulus, so an update to 0 ticks keeps 1.
        edit(id, "{'type':'update','ticks':0,'emitters':" + FLAMES + "}");
        // Waiting for the reply makes sure the update has been applied before the ticks are read.
        Harness.next("particleeditor");
        assertEquals(1, ParticleEditor.particles.get(UUID.fromString(id)).data.ticks);

        edit(id, "{'type':'deleteall'}");
        assertEquals("deleteall", Harness.next("particleeditor").get("datatype").getAsString());
        // deleteall removes the saved file.
        assertFalse(new File(Main.INSTANCE.getDataFolder(), "particles/" + id + ".dat").exists());
        Harness.server.console("cmd Steve customparticles spawn Sparks");
        // With the particle gone, spawning by name is refused.
        Harness.waitLog("[to Steve] §cInvalid ID/name.");
    }

    /** Amount 3: the rings are drawn once, on the third index; detail 0 gives three latitudes. */
    @Test
    void roundShapesDrawEveryRing() throws Exception {
        // A sphere at the origin, a dome 10 blocks along x and a circle 19.75 blocks along x, each
        // with amount 3.
        make("Round", "[{'emitter':'sphere','properties':{'amount':{'0':{'value':3}},'detail':{'0':{'value':0}}}},"
                + "{'emitter':'semi_sphere','properties':{'amount':{'0':{'value':3}},'detail':{'0':{'value':0}},'position':{'0':{'value':{'x':10,'y':0,'z':0}}}}},"
                + "{'emitter':'circle','properties':{'amount':{'0':{'value':3}},'position':{'0':{'value':{'x':19.75,'y':0,'z':0}}}}}]");
        Harness.server.console("join Ada");
        Harness.server.console("op Ada");
        // The log size is taken before the spawn, so the NaN check below looks only at lines this
        // spawn wrote.
        int from = Harness.log.size();
        Harness.server.console("cmd Ada customparticles spawn Round 5");
        // the sphere's poles, the dome's middle ring and the circle's one-point inner ring
        for (String at : new String[] {"0.5,65.0,0.5", "0.5,63.0,0.5", "11.2,64.7,0.5", "20.5,64.0,0.5"}) {
            Harness.waitLog("[particle] FLAME x0 at world " + at);
        }
        // Detail 0 must not yield a NaN coordinate in any point drawn.
        assertTrue(Harness.log.stream().skip(from).noneMatch(l -> l.contains("NaN")));
    }

    @Test
    void propertiesBlendBetweenKeyframes() throws Exception {
        // amount has keyframes 10 at time 0 and 20 at time 20 (linear), scale eases from 4 to 8,
        // and type switches from flame to heart at 10.
        String id = make("Blend", "[{'emitter':'point','properties':{"
                + "'amount':{'0':{'value':10},'20':{'interpolation':'linear','value':20}},"
                + "'scale':{'4':{'value':{'x':1,'y':1,'z':1}},'8':{'interpolation':'cubic-in','value':{'x':3,'y':1,'z':5}}},"
                + "'type':{'0':{'value':'flame'},'10':{'value':'heart'}}}}]");
        ParticleEmitter emitter = ParticleEditor.particles.get(UUID.fromString(id)).data.emitters.get(0);
        // Halfway between the keyframes: 10 + (20 - 10) * 10/20 = 15.
        assertEquals(15.0, emitter.getProperty("amount", 10));
        // 10 + 10 * 5.5/20 = 12.75.
        assertEquals(12.75, emitter.getProperty("amount", 5.5));
        // Past the last keyframe its value is held.
        assertEquals(20.0, emitter.getProperty("amount", 30));
        // At time 6, t = 0.5 and cubic-in gives 0.125, so x is 1 + 2 * 0.125 = 1.25 and z is 1 + 4
        // * 0.125 = 1.5.
        assertVector(1.25, 1, 1.5, emitter.getProperty("scale", 6)); // cubic-in: 0.5^3 of the way
        assertVector(1, 1, 1, emitter.getProperty("scale", 2)); // before the first keyframe
        // Text values are not blended: flame holds right up to the heart keyframe.
        assertEquals("flame", emitter.getProperty("type", 9.5));
        assertEquals("heart", emitter.getProperty("type", 10));
        assertVector(255, 255, 255, emitter.getProperty("color", 3)); // no keyframes: the default
    }

    static void assertVector(double x, double y, double z, Object value) {
        Vector3D v = (Vector3D) value;
        // Comparing as lists checks all three components at once and reports all three on failure.
        assertEquals(List.of(x, y, z), List.of(v.x, v.y, v.z));
    }

    @Test
    void scriptNodesSpawnParticles() throws Exception {
        // chataction starts a chain through nodes 2 to 9; a pin [n,0] takes output 0 of node n, so
        // 10 is the chatting player's world, 11 the point 10,64,10, 12 the count 3 and 13 zero.
        String id = make("Nodes", FLAMES);
        Harness.script("{'1':['chataction',[2]],"
                + "'2':['spawnparticle',[3],[[10,0],[11,0],'minecraft:dust','#ff0000,1.5',[12,0],[13,0]]],"
                + "'3':['spawnparticle',[4],[[10,0],[11,0],'minecraft:block','minecraft:stone',[12,0],[13,0]]],"
                + "'4':['spawnparticle',[5],[[10,0],[11,0],'minecraft:nothing','',[12,0],[13,0]]],"
                + "'5':['spawncustomparticles',[6],[[10,0],[14,0],'" + id + "',[12,0],[15,0]]],"
                + "'6':['spawncustomparticles2',[7],[[10,0],[16,0],'" + id + "',[12,0],[13,0],[13,0],[13,0]]],"
                + "'7':['attachcustomparticles',[8],[[1,0],'" + id + "',[12,0]]],"
                + "'8':['attachcustomparticleseye',[9],[[1,0],'" + id + "',[12,0]]],"
                + "'9':['debug',[],['nodes done']],"
                + "'10':['entityworld',[],[[1,0]]],'11':['newvect',[],['10','64','10']],'12':['newnumber',[],['3']],"
                + "'13':['newnumber',[],['0']],'14':['newvect',[],['20','64','20']],'15':['newvect',[],['0','0','1']],"
                + "'16':['newvect',[],['30','64','30']]}");
        Harness.server.console("join Alex");
        // Alex stands at 40,64,40, where the attach nodes must draw.
        Harness.server.console("tp Alex 40 64 40");
        Harness.server.console("chat Alex go");
        Harness.waitLog("nodes done");
        // waitLog returns the matching line, which also carries the particle's data: DustOptions
        // for dust and the STONE block for block.
        assertTrue(Harness.waitLog("[particle] DUST x3 at world 10.0,64.0,10.0 data").contains("DustOptions"));
        assertTrue(Harness.waitLog("[particle] BLOCK x3 at world 10.0,64.0,10.0 data").contains("STONE"));
        // The custom particle's flame is 2 above each spot: at 20,64,20 and 30,64,30, at Alex's
        // feet, and at his eyes 1.6 higher.
        for (String at : new String[] {"20.0,66.0,20.0", "30.0,66.0,30.0", "40.0,66.0,40.0", "40.0,67.6,40.0"}) {
            Harness.waitLog("[particle] FLAME x0 at world " + at);
        }
    }
}
