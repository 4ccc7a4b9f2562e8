package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.stubs.panel.PanelServer;
import com.meltador.stubs.server.LogBridge;
import com.meltador.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Test harness: the stand-in server in-process, run in surefire's working directory (wiped first) with
 * the plug-in from the build (its classes on the class path, its plugin.yml in plugins/) and the sister
 * add-ons' stand-in, and the panel stand-in on localhost.
 */
public final class Harness {

    public static StandInServer server;
    public static PanelServer panel;
    /** Every console line since the start. */
    public static final List<String> log = new CopyOnWriteArrayList<>();

    private Harness() {
    }

    /** Starts the panel, then the server with a fresh folder holding debug_local. */
    public static StandInServer start() throws Exception {
        File root = new File("").getAbsoluteFile();
        try (Stream<Path> files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(root)).forEach(File::delete);
        }
        File plugins = new File(root, "plugins");
        new File(plugins, "CrashCore").mkdirs();
        new File(plugins, "CrashCore/debug_local").createNewFile();
        jar(new File(plugins, "CrashCore.jar"), new File("../classes/plugin.yml"));
        jar(new File(plugins, "CrashAddons.jar"), new File("../../stubs/addons/src/main/resources/plugin.yml"));
        LogBridge.start();
        ((Logger) LogManager.getRootLogger()).addFilter(new AbstractFilter() {
            @Override
            public Result filter(LogEvent event) {
                log.add(event.getMessage().getFormattedMessage());
                return Result.NEUTRAL;
            }
        });
        panel = PanelServer.start(PanelServer.PORT);
        server = StandInServer.start(root);
        return server;
    }

    /** Logs the plug-in in to the panel stand-in, as /crashconnect does. */
    public static void connect() throws Exception {
        server.console("crashconnect net1&&srv1&&key1");
        waitFor(() -> ConnectionClientHandler.channelActivated);
    }

    /** Sends a packet of that kind ("request" or "info") from the panel. */
    public static void send(String kind, String type, String info) throws IOException {
        panel.send("{\"type\":\"" + type + "\",\"kind\":\"" + kind + "\",\"info\":" + info + "}");
    }

    /** Sends a request and gives the info of the plug-in's answer of the same type. */
    public static JsonObject request(String type, String info) throws Exception {
        send("request", type, info);
        return next(type);
    }

    /** The info of the next packet of that type that the plug-in sends (fails after 10 s). */
    public static JsonObject next(String type) throws Exception {
        JsonObject packet = panel.next(type, 10000);
        assertNotNull(packet, "no " + type + " packet");
        return packet.getAsJsonObject("info");
    }

    /** Waits until a console line contains the text, and gives it (fails after 10 s). */
    public static String waitLog(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String line : log) {
                if (line.contains(text)) return line;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no console line with: " + text);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Runs on the server's main thread. */
    public static <T> T sync(Callable<T> c) {
        return server.sync(c);
    }

    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Creates a custom event and saves its script through the panel; gives its id. Nodes in short form:
     * {'1':['chataction',[2]],'2':['debug',[],['text']]}: id: [type, execOutput, inputs ('data' or [node, pin])].
     */
    public static java.util.UUID script(String nodes) throws Exception {
        java.util.Set<java.util.UUID> before = new java.util.HashSet<>(com.meltador.crashcore.script.CustomNodes.customevent.keySet());
        send("info", "customeventslist", "{\"create\":true,\"sessionid\":1}");
        next("customeventslist");
        java.util.UUID id = com.meltador.crashcore.script.CustomNodes.customevent.keySet().stream().filter(u -> !before.contains(u)).findFirst().get();
        JsonObject data = new JsonObject();
        json(nodes.replace('\'', '"')).entrySet().forEach(e -> {
            com.google.gson.JsonArray n = e.getValue().getAsJsonArray();
            JsonObject node = json("{\"id\":" + e.getKey() + ",\"type\":" + n.get(0) + ",\"x\":0,\"y\":0,\"execOutput\":" + n.get(1) + "}");
            node.add("inputs", n.size() > 2 ? n.get(2) : new com.google.gson.JsonArray());
            data.add(e.getKey(), node);
        });
        send("info", "editorcustomevents", "{\"id\":\"" + id + "\",\"data\":" + data + "}");
        next("editorcustomevents");
        return id;
    }

    public static void stop() throws IOException {
        server.stop();
        panel.stop();
    }

    private static void jar(File jar, File pluginYml) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            out.write(Files.readAllBytes(pluginYml.toPath()));
        }
    }
}
