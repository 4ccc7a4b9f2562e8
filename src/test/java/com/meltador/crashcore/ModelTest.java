/*
 * Runs model entities on the in-process server as a joined operator player. The tests cover
 * spawning and killing through /custommodel, hitbox clicks and collision shulkers, animations
 * stepping every part, tick scripts that spawn and remove models, and a saved entity surviving a
 * restart in a separate process. Models are built through the panel packets the editor sends,
 * using model, edit, script, node and uploadBBModel. reply and spawned search the shared console
 * log only from a given index, so older lines never match. spawned takes the uuid quoted in the
 * spawn message and looks it up in ModelEditor.entities, and part maps an element id to a live
 * entity through the entity's uuids.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.ModelEntity;
import com.meltador.crashcore.model.ModelUtils_1_20_5;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.bukkit.Bukkit;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Shulker;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: /custommodel, model hitboxes, collisions, animations, model scripts and saved entities. */
class ModelTest {

    /** The exceptions logged (a timer's exception is logged by the scheduler, then the timer goes on). */
    static final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Scale goes linearly from 1 at tick 0 to 3 at tick 20, so at frame f of the 20-tick loop it
     * is 1 + 2 * f / 20; at f = 5 that is 1.5.
     */
    static final String SCALE = "[{'tick':0,'properties':{'scale':{'value':[1,1,1],'interpolation':'linear'}}},"
            + "{'tick':20,'properties':{'scale':{'value':[3,3,3],'interpolation':'linear'}}}]";

    @BeforeAll
    static void start() throws Exception {
        // This filter runs beside Harness's log filter and keeps only the toString of thrown
        // exceptions.
        Harness.start();
        ((Logger) LogManager.getRootLogger()).addFilter(new AbstractFilter() {
            @Override
            public Result filter(LogEvent event) {
                if (event.getThrown() != null) errors.add(event.getThrown().toString());
                return Result.NEUTRAL;
            }
        });
        Harness.waitLog("Welcome to CrashPanel!"); // the model timers start with it, 40 ticks after the start
        Harness.connect();
        // Every command below is run as this player, who is made operator first.
        Harness.server.console("join Steve");
        Harness.server.console("op Steve");
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    void customModelCommand() throws Exception {
        // Model file 5 with a 20-tick animation named wave, used for the spawnanimation cases
        // below.
        model("Box", "[{'type':'model','id':'m1','name':'m1','model_id':'5'}]", "[{'id':'wave','tickDurations':20,'elements':[]}]", "[]");
        ModelEntity me = spawned("cmd Steve custommodel spawn box");
        ItemDisplay part = (ItemDisplay) part(me, "m1");
        // The item meta is read on the main thread; model_id 5 must come out as CustomModelData
        // 2000105.
        assertEquals(2000105, Harness.sync(() -> part.getItemStack().getItemMeta().serialize().get("CustomModelData")));
        // The part stands at x 0.5, the player's position before the teleports below.
        assertEquals(0.5, part.getLocation().getX());
        // Killing by uuid removes the part entity and the saved .dat file, so a second kill finds
        // nothing.
        reply("cmd Steve custommodel kill " + me.data.uuid, "[to Steve] §aModel Entity removed.");
        assertTrue(part.isDead());
        assertFalse(new File(Main.INSTANCE.getDataFolder(), "modelentities/" + me.data.uuid + ".dat").exists());
        reply("cmd Steve custommodel kill " + me.data.uuid, "[to Steve] §cModel Entity not found.");
        // Lookup ignores case (spawn box found Box), but an unknown name or animation id is
        // refused with a message.
        reply("cmd Steve custommodel spawn Nothing", "[to Steve] §cInvalid ID/name.");
        reply("cmd Steve custommodel spawnanimation Box dance 20", "[to Steve] §cInvalid animation ID.");

        // spawnanimation: "follow" moves with Steve, "stay" stays; both are gone at the end of the duration
        ModelEntity follow = spawned("cmd Steve custommodel spawnanimation Box wave 30 follow");
        ModelEntity stay = spawned("cmd Steve custommodel spawnanimation Box wave 30 stay");
        // An animated spawn is not written to modelentities.
        assertFalse(new File(Main.INSTANCE.getDataFolder(), "modelentities/" + follow.data.uuid + ".dat").exists());
        Harness.server.console("tp Steve 10 64 0");
        Harness.server.waitTicks(5);
        // After the player moves to x 10, the follow copy's part is at 10.0 while the stay copy's
        // part remains at 0.5.
        assertEquals(10.0, part(follow, "m1").getLocation().getX());
        assertEquals(0.5, part(stay, "m1").getLocation().getX());
        Entity followPart = part(follow, "m1"), stayPart = part(stay, "m1");
        // Both entities set removed once their 30 ticks run out, and their parts die with them.
        Harness.waitFor(() -> follow.removed && stay.removed);
        assertTrue(followPart.isDead() && stayPart.isDead());
        // Puts the player back so that later spawns start from the same place.
        Harness.server.console("tp Steve 0.5 64 0.5");

        Player steve = Bukkit.getPlayer("Steve");
        // Completion offers the subcommands, then model names by prefix, then the named model's
        // animation ids (the model found without case), then the two modes after the duration.
        assertEquals(List.of("spawn", "spawnanimation", "kill"), Harness.server.tabComplete(steve, "custommodel "));
        assertEquals(List.of("Box"), Harness.server.tabComplete(steve, "custommodel spawn Bo"));
        assertEquals(List.of("wave"), Harness.server.tabComplete(steve, "custommodel spawnanimation box w"));
        assertEquals(List.of("follow", "stay"), Harness.server.tabComplete(steve, "custommodel spawnanimation Box wave 20 "));
    }

    @Test
    void hitboxClicksRunScriptsAndCollisionShulkerTakesNoDamage() throws Exception {
        // The hitbox is 2 high from its scale [1,2,1] and runs scripts tagged door; the collision
        // element gets a shulker passenger stored as c1_passenger.
        JsonObject m = model("Door", "[{'type':'hitbox','id':'h1','name':'h1','script_id':'door','scale':[1,2,1]},"
                + "{'type':'collision','id':'c1','name':'c1'}]", "[]", "[]");
        // Four event nodes each send a message. Right clicks are tagged door and window, while
        // left clicks and damage have an empty tag; the test expects the empty tag to fire and
        // window not to.
        script(m, node(1, "model_rightinteract", "2", "'door'") + "," + node(2, "sendmessage", "", "[1,0],'right'") + ","
                + node(3, "model_rightinteract", "4", "'window'") + "," + node(4, "sendmessage", "", "[3,0],'window'") + ","
                + node(5, "model_leftinteract", "6", "''") + "," + node(6, "sendmessage", "", "[5,0],'left'") + ","
                + node(7, "model_damageaction", "8", "''") + "," + node(8, "sendmessage", "", "[7,0],'damage'"));
        ModelEntity me = spawned("cmd Steve custommodel spawn Door");
        Interaction hitbox = (Interaction) part(me, "h1");
        assertEquals(2f, hitbox.getInteractionHeight());
        // The log index taken before the clicks, so that since(from) holds only what they caused.
        int from = Harness.log.size();
        reply("rightclick Steve " + hitbox.getUniqueId(), "[to Steve] right");
        // One left click fires both the leftinteract and the damage handlers; the wait is on
        // damage, and left is checked just below.
        reply("leftclick Steve " + hitbox.getUniqueId(), "[to Steve] damage");
        List<String> said = since(from);
        assertTrue(said.contains("[to Steve] left"));
        assertFalse(said.contains("[to Steve] window"));

        Entity shulker = part(me, "c1_passenger");
        // A fall damage event on the collision shulker is cancelled, while one on a plain shulker
        // spawned at the same spot is not.
        assertTrue(hurt(shulker).isCancelled());
        assertFalse(hurt(Harness.sync(() -> shulker.getWorld().spawn(shulker.getLocation(), Shulker.class))).isCancelled());
    }

    /** Issue 9, 1-4: the parts step with the animation, looping, past a collision that lost its shulker. */
    @Test
    void animationStepsEveryPart() throws Exception {
        JsonObject m = model("Anim", "[]", "[]", "[]");
        String bb = UUID.randomUUID().toString();
        // Uploads a bbmodel whose bone holds cube1 and cube2, and consumes the upload reply.
        uploadBBModel(m.get("key").getAsString(), bb);
        Harness.next("modeleditor");
        // The loop scales c1, h1 and m1 from 1 to 3 over 20 ticks, moves and turns bone at tick
        // 10, and moves h2 from y 1 to y 5.
        String loop = "{'id':'loop','tickDurations':20,'elements':[{'id':'c1','timeline':" + SCALE + "},{'id':'h1','timeline':" + SCALE
                + "},{'id':'m1','timeline':" + SCALE + "},{'id':'bone','timeline':[{'tick':10,'properties':{"
                + "'rotation':{'value':[0,1,0],'interpolation':'linear'},'position':{'value':[0,1,0],'interpolation':'linear'}}}]},"
                + "{'id':'h2','timeline':[{'tick':0,'properties':{'position':{'value':[0,1,0],'interpolation':'linear'}}},"
                + "{'tick':20,'properties':{'position':{'value':[0,5,0],'interpolation':'linear'}}}]}]}";
        // c0 and c1 are collisions, h2 sits at position y 1 with scale 0.5 in height, and b1
        // places the bbmodel at y 5.
        model(m, "[{'type':'collision','id':'c0','name':'c0'},{'type':'collision','id':'c1','name':'c1'},{'type':'hitbox','id':'h1','name':'h1'},"
                + "{'type':'hitbox','id':'h2','name':'h2','position':[0,1,0],'scale':[1.2,0.5,1.2]},{'type':'model','id':'m1','name':'m1','model_id':'7'},{'type':'model','id':'b1','name':'b1','model_id':'" + bb + "','position':[0,5,0]}]",
                "[" + loop + "]", "[{'id':'" + bb + "','type':'bbmodel'}]");
        // 400 ticks keeps the loop running well past the checks.
        ModelEntity me = spawned("cmd Steve custommodel spawnanimation Anim loop 400 stay");
        Harness.sync(() -> {
            // Removes c0's shulker by hand, so the animation must carry on past a collision
            // without its passenger.
            part(me, "c0_passenger").remove();
            return null;
        });
        // Waits until the loop has wrapped at least once (counter over 24) and is more than 4
        // ticks into a cycle, so the scaled values are clearly away from 1.
        Harness.waitFor(() -> Harness.sync(() -> me.data.currentAnimations.get(0).counter % 20 > 4 && me.data.currentAnimations.get(0).counter > 24));
        Harness.sync(() -> {
            // All checks run in one main-thread call, so the counter cannot move between them.
            // With counter 27, f is 7 and the scale is 1 + 2 * 7 / 20 = 1.7.
            double scale = 1 + 2 * (me.data.currentAnimations.get(0).counter % 20) / 20.0;
            Shulker shulker = (Shulker) part(me, "c1_passenger");
            // The shulker's size is read from its scale attribute through the handle kept by
            // ModelUtils_1_20_5.
            assertEquals(scale, shulker.getAttribute(((ModelUtils_1_20_5) ModelEditor.modelUtils).generic_scale).getValue(), 1e-4);
            assertEquals(scale, ((Interaction) part(me, "h1")).getInteractionWidth(), 1e-4);
            // the animated position is applied after the static scale, not scaled by it
            assertEquals(65 + 4 * (me.data.currentAnimations.get(0).counter % 20) / 20.0, part(me, "h2").getLocation().getY(), 1e-3);
            assertEquals(scale, ((Display) part(me, "m1")).getTransformation().getScale().x(), 1e-3);
            // the bbmodel part keeps the model element's own position (y 5) over the part's own 50 and the bone's 0-1
            float y = ((Display) part(me, "b1cube1")).getTransformation().getTranslation().y();
            // The range 54.9 to 56.1 leaves room for the bone's move of 0 to 1 at any frame.
            assertTrue(y > 54.9 && y < 56.1, "bbmodel part at y " + y);
            return null;
        });
        // The exceptions collected by the start filter must hold no ClassCastException.
        assertFalse(errors.toString().contains("ClassCastException"), errors.toString());
        Harness.sync(() -> {
            // Removes the entity on the main thread so that it does not outlive this test.
            me.remove();
            return null;
        });
    }

    /** Issue 9, 5: model_tickaction scripts that spawn and remove models while the timers walk the entities. */
    @Test
    void tickScriptsSpawnAndRemoveModels() throws Exception {
        // A model with no parts, which the ticker script spawns.
        String plain = model("Plain", "[]", "[]", "[]").get("key").getAsString();
        JsonObject ticker = model("Ticker", "[{'type':'model','id':'m1','name':'m1','model_id':'1'}]", "[]", "[]");
        // On every tick of a Ticker entity, node 3 reads its position, node 2 spawns Plain there,
        // node 4 removes that new model and node 5 broadcasts ticked.
        script(ticker, node(1, "model_tickaction", "2", "'1'") + "," + node(2, "spawncustommodel", "4", "[3,1],[3,0],'" + plain + "'") + ","
                + node(3, "getmodelposition", "", "[1,0]") + "," + node(4, "removecustommodel", "5", "[2,0]") + ","
                + node(5, "broadcast", "", "'ticked'"));
        ModelEntity a = spawned("cmd Steve custommodel spawn Ticker");
        ModelEntity b = spawned("cmd Steve custommodel spawn Ticker");
        int from = Harness.log.size();
        // Two entities over 20 ticks would broadcast about 40 times; the check below asks for more
        // than 30.
        Harness.server.waitTicks(20);
        Harness.sync(() -> {
            a.remove();
            b.remove();
            return null;
        });
        long ticked = since(from).stream().filter("[broadcast] ticked"::equals).count();
        assertTrue(ticked > 30, "each of the two models ticks every tick: " + ticked);
        // Spawning and removing while the timers walk the entities must not raise a concurrent
        // modification error.
        assertFalse(errors.toString().contains("ConcurrentModification"), errors.toString());
        // Every Plain entity the scripts spawned must end up out of the entity map.
        Harness.waitFor(() -> ModelEditor.entities.values().stream().noneMatch(e -> e.data.customModel.toString().equals(plain)));
    }

    @Test
    void savedModelEntityIsBackAfterRestart() throws Exception {
        model("Rock", "[{'type':'model','id':'m1','name':'m1','model_id':'3'}]", "[]", "[]");
        ModelEntity me = spawned("cmd Steve custommodel spawn Rock");
        // A spawned entity with parts is saved at once under modelentities.
        File saved = new File(Main.INSTANCE.getDataFolder(), "modelentities/" + me.data.uuid + ".dat");
        assertTrue(saved.exists());
        // a running animation, started as the playanimationcustommodel node does, is saved with the frame it is at
        Harness.sync(() -> me.toSave = me.data.currentAnimations.add(new ModelEntity.ModelEntityAnimationData("spin", 400)));
        // Reloads the saved file until it shows an animation past frame 5, so the saved data holds
        // a frame that has moved on.
        Harness.waitFor(() -> ((ModelEntity.ModelEntityData) SLAPI.load(saved)).currentAnimations.stream().anyMatch(a -> a.counter > 5));
        // a copy of the server folder, started in its own process (without the token: it stays off the panel)
        Path copy = Files.createTempDirectory(Harness.server.getRoot().toPath(), "restart");
        Path plugins = Harness.server.getRoot().toPath().resolve("plugins");
        try (var files = Files.walk(plugins)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Copies every regular file under plugins except token.dat, keeping its path
                // relative to the server root.
                if (!p.endsWith("token.dat") && !Files.isDirectory(p)) {
                    Files.createDirectories(copy.resolve(plugins.getParent().relativize(p)).getParent());
                    Files.copy(p, copy.resolve(plugins.getParent().relativize(p)));
                }
            }
        }
        // The child gets this JVM's class path plus any URLs of the test class loader, so it loads
        // the same classes.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(new File(url.toURI()));
        }
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString()));
        // System properties that are set here are passed on; add(1, ...) puts each -D option right
        // after the java executable, ahead of -cp.
        for (String p : new String[] {"standin.plugins", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            if (System.getProperty(p) != null) cmd.add(1, "-D" + p + "=" + System.getProperty(p));
        }
        cmd.add("com.meltador.stubs.server.StandInServer");
        Process server = new ProcessBuilder(cmd).directory(copy.toFile()).redirectErrorStream(true).start();
        // The child reads console lines from its input: join, op, kill of the saved entity by
        // uuid, then stop; closing the stream ends the input.
        server.getOutputStream().write(("join Steve\nop Steve\ncmd Steve custommodel kill " + me.data.uuid + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        // readAllBytes returns only when the child closes its output, and the removal message
        // shows that the entity was loaded from disk at start.
        String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.contains("[to Steve] §aModel Entity removed."), out);
    }

    /** Makes a model through the panel's create link, names it and sets its outline; gives the modeleditor data reply. */
    static JsonObject model(String name, String outline, String animations, String models) throws Exception {
        // The create link carries the new model's id after ?file=; the modeleditor request for it
        // answers with the model's data, including key.
        String link = Harness.request("custommodelslist", "{\"sessionid\":1,\"text\":\"\"}").get("createlink").getAsString();
        JsonObject m = Harness.request("modeleditor", "{\"id\":\"" + link.substring(link.indexOf("?file=") + 6) + "\",\"sessionid\":\"s\"}");
        edit(m.get("key").getAsString(), "{'type':'changename','name':'" + name + "'}");
        model(m, outline, animations, models);
        return m;
    }

    static void model(JsonObject m, String outline, String animations, String models) throws Exception {
        // One update packet replaces outline, animations and models, and it must be answered with
        // save_feedback.
        edit(m.get("key").getAsString(), "{'type':'update','outline':" + outline + ",'animations':" + animations + ",'models':" + models + "}");
        assertEquals("save_feedback", Harness.next("modeleditor").get("datatype").getAsString());
    }

    static void edit(String id, String data) throws Exception {
        // Only data has its quotes swapped; id and sessionid are already written with double
        // quotes.
        Harness.send("info", "modeleditor", "{\"id\":\"" + id + "\",\"sessionid\":\"s\",\"data\":" + data.replace('\'', '"') + "}");
    }

    /** A bbmodel of one bone holding two unrotated cubes (which the upload merges into one part). */
    static void uploadBBModel(String model, String bb) throws Exception {
        // Each cube spans 0 to 4 with no rotation, and cube2 differs only by an x offset of 16.
        String cube = "'origin':[0,0,0],'rotation':[0,0,0],'content':[{'from':[0,0,0],'to':[4,4,4],'faces':{}}]";
        edit(model, "{'type':'uploadbbmodel','id':'" + bb + "','textures':[],'outline':[{'id':'bone','origin':[0,0,0],'rotation':[0,0,0],"
                + "'children':['cube1','cube2']}],'models':[{'id':'cube1','offset':[0,0,0]," + cube + "},{'id':'cube2','offset':[16,0,0]," + cube + "}]}");
    }

    /** Saves the model's script as the editor does. */
    static void script(JsonObject model, String nodes) throws Exception {
        // The first script id comes from the model's editor data, and the save must be answered
        // with saved.
        String id = model.getAsJsonObject("data").getAsJsonArray("scripts").get(0).getAsString();
        Harness.send("info", "editormodels", "{\"id\":\"" + id + "\",\"data\":{" + nodes.replace('\'', '"') + "}}");
        assertEquals("saved", Harness.next("editormodels").get("datatype").getAsString());
    }

    static String node(int id, String type, String exec, String inputs) {
        // exec and inputs are inserted as they are, so callers pass them in the same single-quoted
        // short form.
        return "'" + id + "':{'id':" + id + ",'type':'" + type + "','x':0,'y':0,'execOutput':[" + exec + "],'inputs':[" + inputs + "]}";
    }

    /** Runs a console line and waits for a later console line holding the text. */
    static String reply(String line, String text) throws Exception {
        // Taking the log size before sending means only lines that came after the command are
        // searched.
        int from = Harness.log.size();
        Harness.server.console(line);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String l : since(from)) {
                if (l.contains(text)) return l;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no console line with: " + text);
    }

    /** The console lines from that index on (a copy: the log grows meanwhile). */
    static List<String> since(int from) {
        // Copies the log first, because a subList of the live CopyOnWriteArrayList throws once the
        // list changes.
        List<String> log = new ArrayList<>(Harness.log);
        return log.subList(from, log.size());
    }

    static ModelEntity spawned(String line) throws Exception {
        // The spawn message quotes the uuid, so splitting on ' gives it as the second piece.
        String said = reply(line, "Model Entity spawned with '");
        return ModelEditor.entities.get(UUID.fromString(said.split("'")[1]));
    }

    static Entity part(ModelEntity me, String element) {
        // uuids maps element ids, including derived ones such as c1_passenger or b1cube1, to
        // entity ids.
        return Bukkit.getEntity(me.data.uuids.get(element));
    }

    static EntityDamageEvent hurt(Entity entity) {
        return Harness.sync(() -> {
            // Fires a fall event of 4 damage through the plugin manager on the main thread and
            // returns it, so callers can check whether a listener cancelled it.
            EntityDamageEvent event = new EntityDamageEvent(entity, EntityDamageEvent.DamageCause.FALL, 4);
            Bukkit.getPluginManager().callEvent(event);
            return event;
        });
    }
}
