/*
 * Checks that player activity on the test server is tracked. Each player's chat and actions reach
 * the panel as playermessages and playerlog packets and are saved through SLAPI under playerdatas
 * and playerlist. Play time counters run on timers, and a player file that cannot be read is moved
 * aside. next picks one player's packets out of the stream, uuid reads a player's id on the main
 * thread, and file resolves paths in the data folder.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.meltador.crashcore.player.PlayerData;
import com.meltador.crashcore.player.PlayerDatas;
import com.meltador.crashcore.player.PlayerList;
import com.meltador.crashcore.player.PlayerMessage;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerTrackingTest {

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
    void playerActionsAreLoggedSavedAndSent() throws Exception {
        Harness.server.console("join Steve");
        UUID uuid = uuid("Steve");
        Harness.server.console("chat Steve hello there");
        // The chat line reaches the panel before the log lines are checked.
        assertEquals("hello there", next("playermessages", uuid));
        for (String line : new String[] {"cmd Steve help", "world Steve world_nether", "tp Steve 12.37 70 -3.5",
                "gamemode Steve creative", "death Steve", "kick Steve bye"}) {
            Harness.server.console(line);
        }
        // a world change to a spawn at the same coordinates logs no teleport; coordinates are cut to one decimal
        List<String> expected = List.of("Joined", "/help", "World changed (world -> world_nether)",
                "Teleported (0.5 64.0 0.5 -> 12.3 70.0 -3.5)", "Gamemode changed (SURVIVAL -> CREATIVE)",
                "Death (Steve died)", "Kicked", "Quitted");
        for (String mx : expected) {
            // Each line must arrive in this exact order.
            assertEquals(mx, next("playerlog", uuid));
        }
        // the chat line is saved at the main thread's next tick, which may come after the quit's save
        Harness.waitFor(() -> !((PlayerData) SLAPI.load(file("playerdatas/" + uuid + ".dat"))).getMessages().getMessages().isEmpty());
        // Once the chat line shows up, the whole record is loaded again to compare the log and the
        // messages.
        PlayerData saved = (PlayerData) SLAPI.load(file("playerdatas/" + uuid + ".dat"));
        assertEquals(expected, saved.getLog().getMessages().stream().map(PlayerMessage::getMessage).toList());
        assertEquals(List.of("hello there"), saved.getMessages().getMessages().stream().map(PlayerMessage::getMessage).toList());
        // names.dat maps each UUID to a name, while alphabetic.dat is a list of UUIDs.
        assertEquals("Steve", ((HashMap<?, ?>) SLAPI.load(file("playerlist/names.dat"))).get(uuid));
        assertTrue(((List<?>) SLAPI.load(file("playerlist/alphabetic.dat"))).contains(uuid));
    }

    @Test
    void playTimeCountsPerSessionAndRecentIsSaved() throws Exception {
        Harness.server.console("join Alex");
        UUID uuid = uuid("Alex");
        PlayerData data = PlayerDatas.getPlayerData(uuid);
        // the 100-tick timer adds 5 s to both counters
        Harness.waitFor(() -> data.getTotalPlayTime() >= 5);
        // In a first session nothing came before, so the session counter equals the total.
        assertEquals(data.getTotalPlayTime(), data.getLastPlayTime());
        Harness.server.console("quit Alex");
        // Quitting stamps a real date as the last time online.
        assertTrue(data.getLastTimeOnline().getYear() > 2000);
        Harness.server.console("join Alex");
        // a returning player's session restarts; the total is kept; "online" shows as 1970
        Harness.sync(() -> {
            assertTrue(data.getLastPlayTime() < data.getTotalPlayTime());
            assertEquals(1970, data.getLastTimeOnline().getYear());
            return null;
        });
        // A rejoin puts the player at the end of the recent list.
        assertEquals(uuid, PlayerList.recent.get(PlayerList.recent.size() - 1));
        // recent.dat is written by the 300-tick timer
        long end = System.currentTimeMillis() + 20000;
        while (!((List<?>) SLAPI.load(file("playerlist/recent.dat"))).contains(uuid)) {
            assertTrue(System.currentTimeMillis() < end, "recent.dat not saved");
            Thread.sleep(200);
        }
    }

    @Test
    void anUnreadablePlayerFileIsKeptAside() throws Exception {
        // The UUID is got by name before Zed joins, so the broken file is in place when the join
        // reads it.
        UUID uuid = Bukkit.getOfflinePlayer("Zed").getUniqueId();
        Files.writeString(file("playerdatas/" + uuid + ".dat").toPath(), "not a record");
        Harness.server.console("join Zed");
        assertEquals("Joined", next("playerlog", uuid));
        // The join still logs, and the original bytes are kept unchanged in a .dat.corrupt file.
        assertEquals("not a record", Files.readString(file("playerdatas/" + uuid + ".dat.corrupt").toPath()));
    }

    /** The message of the next packet of that type about that player (init false). */
    private static String next(String type, UUID uuid) throws Exception {
        JsonObject info;
        // Packets about other players are skipped, so joins from other tests cannot break the
        // order being checked.
        do {
            info = Harness.next(type);
        } while (!info.get("key").getAsString().equals(uuid.toString()));
        assertEquals(false, info.get("init").getAsBoolean());
        // The message is the mx field of the first element of data.
        return info.getAsJsonArray("data").get(0).getAsJsonObject().get("mx").getAsString();
    }

    private static UUID uuid(String name) {
        // getPlayerExact reads server state, so it is run on the main thread through Harness.sync.
        return Harness.sync(() -> Bukkit.getPlayerExact(name).getUniqueId());
    }

    private static File file(String path) {
        return new File(Main.INSTANCE.getDataFolder(), path);
    }
}
