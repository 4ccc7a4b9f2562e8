// Stand-in for the WorldGuard plug-in (WorldGuard can't be had here): holds the regions of every world and defines cuboid regions from the console.
package com.meltador.stubs.worldguard;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin implements WorldGuardPlatform {

    /**
     * Regions are kept in memory only and are lost on restart, whereas WorldGuard saves each
     * world's regions to disk.
     */
    private final RegionContainer regionContainer = new RegionContainer();

    @Override
    public void onEnable() {
        WorldGuard.getInstance().setPlatform(this);
        getCommand("rgdefine").setExecutor(this::define);
        getCommand("rgaddowner").setExecutor((sender, command, label, args) -> addPlayer(sender, args, true));
        getCommand("rgaddmember").setExecutor((sender, command, label, args) -> addPlayer(sender, args, false));
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().setPlatform(null);
    }

    @Override
    public RegionContainer getRegionContainer() {
        return regionContainer;
    }

    /** rgdefine &lt;world&gt; &lt;id&gt; &lt;x1&gt; &lt;y1&gt; &lt;z1&gt; &lt;x2&gt; &lt;y2&gt; &lt;z2&gt; */
    private boolean define(CommandSender sender, Command command, String label, String[] args) {
        // The corners come as six numbers, not from the WorldEdit selection that WorldGuard's
        // define command uses.
        if (args.length != 8) return false;
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            sender.sendMessage("No world " + args[0]);
            return true;
        }
        int[] c = new int[6];
        try {
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 2]);
        } catch (NumberFormatException e) {
            return false;
        }
        ProtectedRegion region = new ProtectedCuboidRegion(args[1], BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5]));
        // addRegion silently replaces a region with the same id, while WorldGuard's own define
        // command refuses an id already in use.
        regionContainer.get(BukkitAdapter.adapt(world)).addRegion(region);
        sender.sendMessage("Region " + region + " defined in " + world.getName());
        return true;
    }

    /** rgaddowner|rgaddmember &lt;world&gt; &lt;id&gt; &lt;player|uuid&gt; */
    private boolean addPlayer(CommandSender sender, String[] args, boolean owner) {
        if (args.length != 3) return false;
        World world = Bukkit.getWorld(args[0]);
        ProtectedRegion region = world == null ? null : regionContainer.get(BukkitAdapter.adapt(world)).getRegion(args[1]);
        if (region == null) {
            sender.sendMessage("No region " + args[1] + " in world " + args[0]);
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[2]);
        UUID uuid;
        try {
            uuid = player != null ? player.getUniqueId() : UUID.fromString(args[2]);
        } catch (IllegalArgumentException e) {
            sender.sendMessage("No online player or UUID " + args[2]);
            return true;
        }
        DefaultDomain domain = owner ? region.getOwners() : region.getMembers();
        domain.addPlayer(uuid);
        sender.sendMessage((owner ? "Owners" : "Members") + " of " + region.getId() + ": " + domain.getUniqueIds());
        return true;
    }
}
