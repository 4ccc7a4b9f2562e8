// Stand-in for the Citizens plug-in (Citizens can't be had here): an NPC registry whose NPCs are stand-in world entities, stepped every tick; fires CitizensEnableEvent once enabled.
package com.meltador.stubs.citizens;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class CitizensPlugin extends JavaPlugin implements net.citizensnpcs.api.CitizensPlugin {

    private StandInNPCRegistry registry;

    @Override
    public void onEnable() {
        registry = new StandInNPCRegistry(getLogger());
        CitizensAPI.setImplementation(this);
        getCommand("npclist").setExecutor(this::list);
        Bukkit.getScheduler().runTaskTimer(this, registry::tick, 1, 1);
        // Fired on the first tick, once every plug-in (those that soft-depend on Citizens too) is enabled and listening.
        Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().callEvent(new CitizensEnableEvent()));
    }

    @Override
    public void onDisable() {
        registry.despawnAll();
        CitizensAPI.setImplementation(null);
    }

    @Override
    public NPCRegistry getNPCRegistry() {
        return registry;
    }

    /** npclist: every NPC, where it stands and where it is going. */
    private boolean list(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(registry.npcs.isEmpty() ? "No NPCs" : registry.npcs.toString());
        return true;
    }
}
