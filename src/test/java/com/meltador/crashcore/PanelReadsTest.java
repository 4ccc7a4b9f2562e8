/*
 * Checks the panel's read requests against a running Harness: the kept console lines, a player's
 * log and chat messages, the player list in three sort orders, and reading and setting player
 * properties online and offline. Players join, chat and leave through Harness.server console
 * commands, and each request goes through reply, which skips answers flagged init false so a test
 * sees the first answer to its own request. The tests share one server, so the list checks keep
 * only the names they created.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meltador.crashcore.player.PlayerData;
import com.meltador.crashcore.player.PlayerList;
import com.meltador.crashcore.player.PlayerProperties;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PanelReadsTest {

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
    void consoleGivesTheKeptLines() throws Exception {
        // The console reply's data is expected to include the plugin's startup line.
        JsonObject info = reply("console", "{}");
        assertTrue(info.get("data").toString().contains("CrashCore has started"));
    }

    @Test
    void playerLogAndMessagesOfARegisteredPlayerOnly() throws Exception {
        Harness.server.console("join Steve");
        Harness.server.console("chat Steve hello there");
        String steve = uuid("Steve").toString();
        Harness.waitLog("<Steve> hello there");
        // nothing for an unknown player: the first answer is Steve's
        Harness.send("request", "playerlog", key(UUID.randomUUID().toString()));
        JsonObject log = reply("playerlog", key(steve));
        assertEquals(steve, log.get("key").getAsString());
        assertEquals("Joined", mx(log).get(0));
        Harness.send("request", "playermessages", key(UUID.randomUUID().toString()));
        JsonObject messages = reply("playermessages", key(steve));
        assertEquals(steve, messages.get("key").getAsString());
        assertEquals(List.of("hello there"), mx(messages));
        // No log line containing "The panel's packet" may appear during these requests.
        assertFalse(Harness.log.stream().anyMatch(l -> l.contains("The panel's packet")));
    }

    @Test
    void playerListInEachOrder() throws Exception {
        // Joined and quit in this order, so the most recent is Alice, then Carl, then Bob.
        for (String name : new String[] {"Bob", "Carl", "Alice"}) {
            Harness.server.console("join " + name);
            Harness.server.console("quit " + name);
        }
        // the play times that the 100-tick timer keeps
        Harness.sync(() -> {
            PlayerList.playtime.put(uuid("Bob"), 30);
            PlayerList.playtime.put(uuid("Carl"), 10);
            return PlayerList.playtime.put(uuid("Alice"), 20);
        });
        assertEquals(List.of("Alice", "Carl", "Bob"), names("recent"));
        assertEquals(List.of("Bob", "Alice", "Carl"), names("playtime"));
        assertEquals(List.of("Alice", "Bob", "Carl"), names("alphabetic"));
        JsonObject alice = reply("playerlist", "{\"order\":\"alphabetic\"}").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(uuid("Alice").toString(), alice.get("uuid").getAsString());
        assertEquals(20, alice.get("playtime").getAsInt());
    }

    @Test
    void playerInfoGetAndSet() throws Exception {
        Harness.server.console("join Dave");
        UUID dave = uuid("Dave");
        JsonObject info = reply("playerinfo", key(dave.toString()));
        assertEquals("Dave", info.get("name").getAsString());
        assertTrue(info.get("lastonline").getAsString().matches("\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
        assertTrue(info.get("totalplaytime").getAsString().matches("0h 0m \\d+s"));
        List<String> ids = new ArrayList<>();
        info.getAsJsonArray("properties").forEach(p -> ids.add(p.getAsJsonObject().get("id").getAsString()));
        assertEquals(PlayerProperties.priorities, ids);
        // Index 1 of the properties is health, reported as a type 1 value of 20.0 for a fresh
        // player.
        assertEquals("{\"id\":\"health\",\"name\":\"Health\",\"type\":1,\"value\":\"20.0\"}", property(info, 1));

        // Setting health to "10" shows "10.0" in the reply and on the player, while the saved
        // player file keeps the raw "10".
        Harness.send("info", "playerinfo", "{\"key\":\"" + dave + "\",\"property\":\"health\",\"value\":\"10\"}");
        assertEquals("10.0", json(property(Harness.next("playerinfo"), 1)).get("value").getAsString());
        assertEquals(10.0, (double) Harness.sync(() -> Bukkit.getPlayer(dave).getHealth()));
        PlayerData saved = (PlayerData) SLAPI.load(new File(Main.INSTANCE.getDataFolder(), "playerdatas/" + dave + ".dat"));
        assertEquals("10", saved.getProperties().getProperties().get("health").getValueWithoutSync());

        // an offline player's value waits for the join
        Harness.server.console("quit Dave");
        // For the offline player the reply echoes the raw "7"; the player's health becomes 7.0
        // only once Dave joins again.
        Harness.send("info", "playerinfo", "{\"key\":\"" + dave + "\",\"property\":\"health\",\"value\":\"7\"}");
        assertEquals("7", json(property(Harness.next("playerinfo"), 1)).get("value").getAsString());
        Harness.server.console("join Dave");
        assertEquals(7.0, (double) Harness.sync(() -> Bukkit.getPlayer(dave).getHealth()));
    }

    /** Sends a request and gives the first answer to it (init true), skipping pushes. */
    private static JsonObject reply(String type, String info) throws Exception {
        Harness.send("request", type, info);
        // An answer without an init field ends the loop at once, as does init true; only init
        // false is skipped.
        JsonObject answer;
        do {
            answer = Harness.next(type);
        } while (answer.has("init") && !answer.get("init").getAsBoolean());
        return answer;
    }

    /**
     * Lists names in the order the playerlist reply gives them, then keeps only the three this
     * class joined, so players from other tests don't affect the compared order.
     */
    private static List<String> names(String order) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement p : reply("playerlist", "{\"order\":\"" + order + "\"}").getAsJsonArray("data")) {
            names.add(p.getAsJsonObject().get("name").getAsString());
        }
        names.retainAll(List.of("Alice", "Bob", "Carl"));
        return names;
    }

    /**
     * Collects the mx text of each data entry, e.g. "Joined" for a log entry or the chat text for
     * a message.
     */
    private static List<String> mx(JsonObject info) {
        List<String> list = new ArrayList<>();
        info.getAsJsonArray("data").forEach(m -> list.add(m.getAsJsonObject().get("mx").getAsString()));
        return list;
    }

    private static String property(JsonObject info, int i) {
        return info.getAsJsonArray("properties").get(i).toString();
    }

    private static JsonObject json(String text) {
        return Harness.json(text);
    }

    private static String key(String uuid) {
        return "{\"key\":\"" + uuid + "\"}";
    }

    /**
     * The UUID Bukkit reports for the player name, used as the key in player requests.
     */
    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }
}
