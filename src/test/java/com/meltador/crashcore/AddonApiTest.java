/*
 * These tests use the add-on API the way an add-on would: a script function registered through
 * FunctionsManager, a SimpleGui with a filler, a button and a close handler, and the panel's
 * notice of add-ons to update. Each test drives a harness server with console commands such as
 * join, click and close, then waits for log lines or asserts on counters. Harness.sync runs its
 * body on the server thread and returns the body's value, so anything that opens inventories goes
 * through it.
 */
package com.meltador.crashcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;
import com.meltador.crashcore.utilities.ItemStackBuilder;
import com.meltador.crashcore.utilities.gui.ButtonHandler;
import com.meltador.crashcore.utilities.gui.CloseHandler;
import com.meltador.crashcore.utilities.gui.SimpleGui;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The add-on API, used as the README's example add-on uses it (its VersionChecker call: StoreTest). */
class AddonApiTest {

    /** The README's example add-on (there its onEnable and a shop command). */
    static class ExampleAddon {
        /**
         * The GUI handlers run on the server thread while the test thread reads these counts;
         * AtomicInteger makes each count visible across threads.
         */
        final AtomicInteger bought = new AtomicInteger(), closed = new AtomicInteger();

        void onEnable() {
            // The function doubles pin 0; for example, 3.0 gives 6.0, as addonNodeAndUpdateNotice
            // checks.
            FunctionsManager.addFunction("myaddon_price", pins -> new Pins((Double) pins.values[0] * 2));
        }

        void openShop(Player player) {
            SimpleGui gui = new SimpleGui(9, "Shop");
            // The filler is laid down before addButton, so slot 4 ends up holding the diamond
            // while slot 0 keeps a pane, as the two clicks check.
            gui.fill(ItemStackBuilder.Builder(Material.GLASS_PANE).setDisplayName(" ").build());
            gui.addButton(4, ItemStackBuilder.Builder(Material.DIAMOND).setDisplayName("Buy").setLore("1 emerald").build(), new ButtonHandler() {
                @Override
                public void onClick(InventoryClickEvent event) {
                    bought.incrementAndGet();
                    event.getWhoClicked().sendMessage("Bought!");
                }
            });
            gui.setCloseHandler(new CloseHandler() {
                @Override
                public void onClose(InventoryCloseEvent event) {
                    closed.incrementAndGet();
                    // unregisters the buttons; a tick later, not inside the close event
                    Bukkit.getScheduler().runTask(Main.INSTANCE, gui::close);
                }
            });
            player.openInventory(gui.getInventory());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The panel login is needed here because addonNodeAndUpdateNotice reads the addonstoupdate
        // packet sent at login.
        Harness.start();
        Harness.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        Harness.stop();
    }

    @Test
    void guiButtonsFillersAndCloseHandler() throws Exception {
        ExampleAddon addon = new ExampleAddon();
        Harness.server.console("join Steve");
        // The body returns null only because sync expects a value.
        Harness.sync(() -> {
            addon.openShop(Bukkit.getPlayerExact("Steve"));
            return null;
        });
        Harness.server.console("click Steve 4");
        // The click is logged as cancelled, so the item stays in the GUI; only the button handler
        // acts.
        Harness.waitLog("[click] Steve slot 4 of \"Shop\" on DIAMOND (cancelled)");
        Harness.waitLog("[to Steve] Bought!");
        Harness.server.console("click Steve 0");
        Harness.waitLog("[click] Steve slot 0 of \"Shop\" on GLASS_PANE (cancelled)");
        assertEquals(1, addon.bought.get());
        // The top inventory is kept so the same GUI can be opened again after it has been closed.
        org.bukkit.inventory.Inventory shop = Harness.sync(() -> Bukkit.getPlayerExact("Steve").getOpenInventory().getTopInventory());
        Harness.server.console("close Steve");
        assertEquals(1, addon.closed.get());
        Harness.sync(() -> Bukkit.getPlayerExact("Steve").openInventory(shop)); // the same inventory again
        Harness.server.console("close Steve");
        // The count is still 1, so the second close of the same inventory did not run the handler.
        assertEquals(1, addon.closed.get());
        // gui.close() from the handler unregistered the button
        Harness.waitFor(() -> com.meltador.crashcore.utilities.gui.GuiCentral.getButtonListSize() == 0);
    }

    @Test
    void retitledGuiKeepsItsCloseHandler() throws Exception {
        // The count of closes that reached the handler.
        AtomicInteger closed = new AtomicInteger();
        SimpleGui gui = new SimpleGui(9, "Shop");
        gui.setCloseHandler(new CloseHandler() {
            @Override
            public void onClose(InventoryCloseEvent event) {
                closed.incrementAndGet();
            }
        });
        Harness.server.console("join Ann");
        Harness.sync(() -> {
            Bukkit.getPlayerExact("Ann").openInventory(gui.getInventory());
            // The title is changed while the player is looking at the GUI; the assertions below
            // check that this neither counts as a close nor loses the handler.
            gui.setTitle("Sold out");
            return null;
        });
        assertEquals(0, closed.get());
        Harness.server.console("close Ann");
        assertEquals(1, closed.get());
    }

    @Test
    void addonNodeAndUpdateNotice() throws Exception {
        // The packet sent at login lists no add-ons.
        assertEquals(new JsonArray(), Harness.next("addonstoupdate").getAsJsonArray("addons")); // sent at login
        new ExampleAddon().onEnable();
        assertEquals(6d, FunctionsManager.functions.get("myaddon_price").apply(new Pins(3d)).values[0]);
        // In the packet, the id and the name are joined as id + "%%%" + name, as the assertion
        // below shows.
        Main.INSTANCE.addAddonsToUpdate("78", "OtherAddon");
        assertTrue(Harness.next("addonstoupdate").getAsJsonArray("addons").contains(new JsonPrimitive("78%%%OtherAddon")));
    }
}
