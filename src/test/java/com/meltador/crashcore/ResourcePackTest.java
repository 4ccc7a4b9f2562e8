/*
 * Tests resource pack handling in a fixed order, because each test relies on the pack state left
 * by the one before. With no pack set, the reload is refused. The panel then sets a forced pack
 * that is sent on join and saved to two files, and the reload command resends it at once or after
 * a delay. The pack manager turns autopack off and saves it, and the debug information lists what
 * is loaded. count tallies the log lines that contain a text.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltador.crashcore.player.PlayerListener;
import com.meltador.crashcore.storage.ConfigManager;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResourcePackTest {

    private static final String URL = "https://example.org/pack.zip";

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
        Harness.connect();
        // Steve is made op before he joins and stays online for every test.
        Harness.server.console("op Steve");
        Harness.server.console("join Steve");
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    @Order(1)
    void reloadWithoutAPackOrFromTheConsoleIsRefused() throws Exception {
        Harness.server.console("cmd Steve reloadresourcepack");
        Harness.waitLog("[to Steve] §cNo Resource Pack");
        Harness.server.console("reloadresourcepack");
        Harness.waitLog("You must be a player");
        // Neither refusal sent a pack.
        assertEquals(0, count("setResourcePack"));
    }

    @Test
    @Order(2)
    void thePanelSetsAForcedPackSentOnJoinAndADeclineKicks() throws Exception {
        Harness.send("info", "resourcepack", "{\"url\":\"" + URL + "\",\"force\":true}");
        // Both PlayerListener fields change before the saved files are checked.
        Harness.waitFor(() -> PlayerListener.resourcePack && URL.equals(PlayerListener.resourcePackUrl));
        File folder = Main.INSTANCE.getDataFolder();
        assertEquals(URL, Files.readString(new File(folder, "resourcepack.txt").toPath()));
        // pack.dat holds the force flag.
        assertEquals(true, SLAPI.load(new File(folder, "pack.dat")));
        Harness.server.console("join Alex");
        Harness.waitLog("[setResourcePack to Alex] " + URL);
        Harness.server.console("pack Alex failed_download");
        // A failed download does not kick the player; a decline does, because the pack is forced.
        assertNotNull(Bukkit.getPlayerExact("Alex"));
        Harness.server.console("pack Alex declined");
        Harness.waitLog("Alex was kicked: Server requires a custom resource pack");
    }

    @Test
    @Order(3)
    void reloadNowAndWithADelay() throws Exception {
        long before = count("[setResourcePack to Steve] " + URL);
        Harness.server.console("cmd Steve reloadresourcepack");
        // Without delay the pack is sent at once, so the count is right straight after the
        // command.
        assertEquals(before + 1, count("[setResourcePack to Steve] " + URL));
        Harness.server.console("cmd Steve reloadresourcepack delay");
        Harness.waitLog("[to Steve] §aLoading...");
        Harness.server.waitTicks(10);
        // Ten ticks after "Loading..." the delayed send has not happened yet, and it comes exactly
        // once later.
        assertEquals(before + 1, count("[setResourcePack to Steve] " + URL));
        Harness.waitFor(() -> count("[setResourcePack to Steve] " + URL) == before + 2);
    }

    @Test
    @Order(4)
    void packManagerSavesAutopack() throws Exception {
        Harness.send("request", "packmanager", "{\"data\":false}");
        // The in-memory flag is checked first.
        Harness.waitFor(() -> !ConfigManager.autopack);
        // The flag is set before the file is written.
        Harness.waitFor(() -> Files.readString(new File(Main.INSTANCE.getDataFolder(), "config.yml").toPath()).contains("autopack: false"));
    }

    @Test
    @Order(5)
    void debugInformationCountsWhatIsLoaded() throws Exception {
        // The entries are kept as JSON text, so each check below matches a whole quoted entry.
        String entries = Harness.request("debuginformation", "{}").get("entries").toString();
        for (String entry : new String[] {"MC Version: 1.21.4", "Server ID: srv1", "Network ID: net1", "Particle Editor particles: 0",
                "Custom Configs Files: 0", "Player List: 2", "CrashItems - Items: 0"}) {
            assertTrue(entries.contains("\"" + entry + "\""), entry + " in " + entries);
        }
        // At least one addon must be listed.
        assertFalse(entries.contains("Addons: None"));
    }

    private static long count(String text) {
        return Harness.log.stream().filter(l -> l.contains(text)).count();
    }
}
