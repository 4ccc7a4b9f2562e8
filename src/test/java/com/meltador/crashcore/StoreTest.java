package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.utilities.VersionChecker;
import com.meltador.stubs.store.StoreServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The update check and the add-on download against the store stand-in (the JVM's hosts file and trust store point the store's names at it). */
class StoreTest {

    static StoreServer store;
    /**
     * Resolved against the working directory, one level above it.
     */
    static File folder = new File("../store").getAbsoluteFile();

    static void put(String id, String name, String version, String jar) throws Exception {
        Files.writeString(new File(folder, id + ".properties").toPath(), "name=" + name + "\nversion=" + version + "\n");
        Files.writeString(new File(folder, id + ".jar").toPath(), jar);
    }

    @BeforeAll
    static void start() throws Exception {
        folder.mkdirs();
        // Version 0.7.0 is newer than the running 0.6.4 BETA, so the outdated warning fires. Id
        // 7's name tries to step out of the plugins folder.
        put("4", "CrashCore", "0.7.0", "core");
        put("5", "CrashItems", "1.0", "items");
        put("6", "Tool", "2.0", "tool v2");
        put("7", "../Evil", "1.0", "evil");
        // Started before Harness.start, so the store already answers when the plug-in starts.
        store = StoreServer.start(folder, new File(System.getProperty("javax.net.ssl.trustStore")), 443);
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
        store.stop();
    }

    @Test
    void outdatedVersionWarnsOnceAndIsSentToThePanel() throws Exception {
        Harness.waitLog("The plugin is outdated (your version: 0.6.4 BETA, online version: 0.7.0)");
        Harness.waitFor(() -> ConnectionClientHandler.addonsToUpdate.contains("4%%%CrashCore"));
        Harness.server.waitTicks(40);
        // After 40 more ticks the warning must still appear only once.
        assertEquals(1, Harness.log.stream().filter(l -> l.contains("The plugin is outdated")).count());

        // The store's version equals 1.0, so CrashItems must not be queued for update.
        VersionChecker.checkVersion("CrashItems", "5", "1.0");
        Harness.server.waitTicks(40);
        assertFalse(ConnectionClientHandler.addonsToUpdate.contains("5%%%CrashItems"));
    }

    @Test
    void addonUpdateDownloadsIntoPluginsOrTheUpdateFolder() throws Exception {
        File plugins = new File("plugins");
        // An existing Tool.jar makes the update for id 6 land in plugins/update with the old jar
        // kept. CrashItems has no jar and lands directly in plugins.
        Files.writeString(new File(plugins, "Tool.jar").toPath(), "tool v1");
        Harness.send("info", "addonupdate", "{\"id\":\"5\"}");
        Harness.waitLog("CrashItems has been downloaded!");
        assertArrayEquals("items".getBytes(), Files.readAllBytes(new File(plugins, "CrashItems.jar").toPath()));

        Harness.send("info", "addonupdate", "{\"id\":\"6\"}");
        Harness.waitLog("Tool has been updated!");
        assertEquals("tool v2", Files.readString(new File(plugins, "update/Tool.jar").toPath()));
        assertEquals("tool v1", Files.readString(new File(plugins, "Tool.jar").toPath()));

        Harness.send("info", "addonupdate", "{\"id\":\"7\"}");
        Harness.waitLog("Invalid plugin name: ../Evil");
        // Evil.jar would sit here, one level above plugins, if the name were used as a path.
        assertFalse(new File("Evil.jar").exists());
    }
}
