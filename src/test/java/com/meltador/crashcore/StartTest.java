package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.player.PlayerListener;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: test 2 stops the in-process server that Harness started and reuses the files
 * that test 1 found.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * The pack is never fetched; this URL is only compared with what the plug-in stores and later
     * sends to Steve.
     */
    private static final String URL = "https://example.org/pack.zip";

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    @Order(1)
    void firstStartCreatesItsFilesAndWelcomes() throws Exception {
        Harness.waitLog("CrashCore has started");
        Harness.waitLog("Welcome to CrashPanel!");
        assertTrue(Main.getDebug());
        // The name passed as the assert message shows which of these files was missing.
        for (String name : new String[] {"playerdatas", "userdatas", "playerlist", "config.yml", "ServerProperties.dat"}) {
            assertTrue(new java.io.File(Main.INSTANCE.getDataFolder(), name).exists(), name);
        }
    }

    /** Saves a token, a player, a server property and a pack, stops, then starts again as a new process. */
    @Test
    @Order(2)
    void secondStartLoadsWhatWasSavedAndStopEndsTheConnection() throws Exception {
        Harness.connect();
        Harness.next("login");
        Harness.server.console("join Steve");
        // The function is looked up by name and applied inside Harness.sync, so that a server
        // property is saved before the stop.
        Harness.sync(() -> FunctionsManager.functions.get("setserverproperty").apply(new Pins("gold", 5d)));
        Harness.send("info", "resourcepack", "{\"url\":\"" + URL + "\",\"force\":false}");
        // Waits until the listener holds the URL, so the pack is stored before the server stops.
        Harness.waitFor(() -> URL.equals(PlayerListener.resourcePackUrl));
        Harness.server.stop();
        // Allows up to 10 seconds for the connection thread to end; the assert below fails the
        // test if it is still alive.
        Main.connectionThread.join(10000);
        assertFalse(Main.connectionThread.isAlive(), "onDisable leaves the connection thread running");

        // A copy-on-write list, because the reader thread adds lines while the test thread streams
        // over them.
        List<String> out = new CopyOnWriteArrayList<>();
        // The child starts in the same working folder, so it reads the files saved by the
        // in-process server.
        Process second = child(out);
        waitOut(out, "CrashCore has started");
        // token.dat: it logs in by itself
        assertEquals("net1&&srv1&&key1", Harness.next("login").get("token").getAsString());
        waitOut(out, "Connected to the panel");
        JsonObject list = Harness.request("playerlist", "{\"order\":\"alphabetic\"}");
        assertEquals("Steve", list.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        // The entries are matched as JSON text; the trailing space keeps a count such as 10 from
        // passing as 1.
        String entries = Harness.request("debuginformation", "{}").get("entries").toString();
        assertTrue(entries.contains("Script Specific Cache Instances: 1 "), entries);
        // pack.dat (not forced): nothing on join; resourcepack.txt: the url on demand
        write(second, "op Steve", "join Steve", "cmd Steve reloadresourcepack", "nosuchcommand");
        // The unknown command is written last, so its reply is the point at which the lines before
        // it are taken as handled.
        waitOut(out, "Unknown command");
        // Exactly one setResourcePack line is expected, from reloadresourcepack and none from the
        // join. The substring drops whatever prefix the output line carries.
        assertEquals(List.of("[setResourcePack to Steve] " + URL), out.stream().filter(l -> l.contains("setResourcePack"))
                .map(l -> l.substring(l.indexOf("[setResourcePack"))).toList());
        write(second, "stop");
        assertTrue(second.waitFor(20, TimeUnit.SECONDS), "stop does not end the process");
        assertFalse(out.stream().anyMatch(l -> l.contains("Welcome to CrashPanel!")));

        // without debug_local: not the local panel, and the saved key cannot be replaced
        assertTrue(new File(Main.INSTANCE.getDataFolder(), "debug_local").delete());
        out.clear();
        Process third = child(out);
        waitOut(out, "CrashCore has started");
        write(third, "crashconnect net2&&srv2&&key2");
        waitOut(out, "The server already has a key but cannot connect. Contact support.");
        // A null means no login reached the panel within the timeout after the refused key.
        assertNull(Harness.panel.next("login", 6000));
        write(third, "stop");
        assertTrue(third.waitFor(20, TimeUnit.SECONDS));
    }

    /** The stand-in server as its own process in this folder, its output lines collected. */
    private static Process child(List<String> out) throws IOException {
        // Uses the java binary of the running JVM, so the child gets the same runtime.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classPath()));
        for (String p : new String[] {"jdk.net.hosts.file", "standin.plugins"}) {
            // Inserting at index 1 puts each -D option before -cp and the main class, where the
            // JVM reads options; unset properties are not passed on.
            if (System.getProperty(p) != null) cmd.add(1, "-D" + p + "=" + System.getProperty(p));
        }
        cmd.add("com.meltador.stubs.server.StandInServer");
        // The child gets the current folder as an absolute path, and stderr is merged into stdout
        // so error lines reach the list too.
        Process p = new ProcessBuilder(cmd).directory(new File("").getAbsoluteFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = p.inputReader()) {
                in.lines().forEach(out::add);
            } catch (IOException e) {
                // ended
            }
        });
        // As a daemon, the reader cannot keep the test JVM alive after the child ends.
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    // surefire names the test class path; a launcher's own class loader may hold it instead
    private static String classPath() {
        StringBuilder cp = new StringBuilder(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        // Walks the class-loader chain and appends every URL of each URLClassLoader, converting
        // file URLs to local paths; duplicate entries do not change lookup.
        for (ClassLoader l = StartTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (java.net.URL url : u.getURLs()) {
                    cp.append(File.pathSeparator).append(Paths.get(java.net.URI.create(url.toString())));
                }
            }
        }
        return cp.toString();
    }

    private static void write(Process p, String... lines) throws IOException {
        Writer in = p.outputWriter();
        for (String line : lines) in.write(line + "\n");
        // Without the flush, buffered commands might never reach the child.
        in.flush();
    }

    private static void waitOut(List<String> out, String text) throws Exception {
        // A match is the text anywhere within any collected line.
        Harness.waitFor(() -> out.stream().anyMatch(l -> l.contains(text)));
    }
}
