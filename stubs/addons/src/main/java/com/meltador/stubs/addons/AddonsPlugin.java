// Stand-in for the four sister add-ons' plug-ins (items, blocks, mobs, commands; they can't be had here): one plug-in that loads their registries and announces them to CrashCore.
package com.meltador.stubs.addons;

import com.meltador.crashblock.data.NormalBlocks;
import com.meltador.crashblock.world.WorldManager;
import com.meltador.crashblock.world.WorldScripts;
import com.meltador.crashcommand.data.Commands;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashitem.data.Items;
import com.meltador.crashitem.data.emote.Emotes;
import com.meltador.crashitem.data.gui.Guis;
import com.meltador.crashitem.data.loottable.LootTables;
import com.meltador.crashmob.data.Mobs;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class AddonsPlugin extends JavaPlugin {

    public static AddonsPlugin INSTANCE;

    @Override
    public void onEnable() {
        INSTANCE = this;
        com.meltador.crashitem.data.Scripts.load();
        com.meltador.crashitem.data.gui.Scripts.load();
        com.meltador.crashblock.data.Scripts.load();
        WorldScripts.load();
        com.meltador.crashmob.data.Scripts.load();
        com.meltador.crashcommand.data.Scripts.load();
        Items.load();
        Guis.load();
        Emotes.load();
        LootTables.load();
        NormalBlocks.load();
        WorldManager.load();
        Mobs.load();
        Commands.load();
        // Announced as the plug-in's bridges do; CrashCore sends them again on every panel login.
        for (String name : List.of("crashitems", "crashblock", "crashmob", "crashcommand")) {
            ConnectionClientHandler.addons.add(name);
            ConnectionClientHandler.sendAddonPacket(name);
        }
        getLogger().info("Stand-in add-ons: " + Items.items.size() + " items, " + Guis.guis.size() + " guis, " + NormalBlocks.blocks.size()
                + " blocks, " + Mobs.mobs.size() + " mobs, " + Commands.commands.size() + " commands");
    }

    @Override
    public void onDisable() {
        ConnectionClientHandler.addons.removeAll(List.of("crashitems", "crashblock", "crashmob", "crashcommand"));
    }
}
