/*
 * Bridges WorldGuard region data into the scripting layer. init marks the bridge active, announces
 * the "worldguard" addon to clients and registers script functions by name in
 * FunctionsManager.functions. Each function takes a world, plus a position or a region id, from
 * pins.values by position. It resolves that world's region manager through the WorldEdit adapter
 * and returns a single list. Regions are identified by id strings, while players, entities, owners
 * and members come back as UUID strings.
 */
package com.meltador.crashcore.bridge;

import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;
import com.meltador.crashcore.script.Vector;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class WorldGuardManager {

	/**
	 * Set by init and stays false until init runs.
	 */
	public static boolean active = false;

	public static void init() {
		active = true;
		ConnectionClientHandler.addons.add("worldguard");
		ConnectionClientHandler.sendAddonPacket("worldguard");
	
		FunctionsManager.functions.put("getregions", (pins) -> {
			Vector pos = (Vector) pins.values[0];
			World world = (World) pins.values[1];
			
			RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
			List<String> list = new ArrayList<>();
			// Math.floor gives the block holding the position, so x = -0.5 is block -1, not 0.
			for (ProtectedRegion r : container.get(BukkitAdapter.adapt(world)).getApplicableRegions(BlockVector3.at((int) Math.floor(pos.values[0]), (int) Math.floor(pos.values[1]), (int) Math.floor(pos.values[2]))).getRegions()) {
				// Every region that applies at that block is listed by id, so overlapping regions
				// all appear.
				list.add(r.getId());
			}
			return new Pins(list);
		});
		
		FunctionsManager.functions.put("playersinregion", (pins) -> {
			String id = (String) pins.values[0];
			World world = (World) pins.values[1];
			
			RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
			
			ProtectedRegion r = container.get(BukkitAdapter.adapt(world)).getRegion(id);
			// A missing region gives an empty list rather than an empty Pins, so callers always
			// receive a list.
			if (r == null) return new Pins(new ArrayList<String>());
			
			BlockVector3 min = r.getMinimumPoint();
			BlockVector3 max = r.getMaximumPoint();
			// diff is half the region's span, using integer division. For min x 0 and max x 10,
			// diff is 5, so the box centre is 0 + 5 + 0.5 = 5.5 with half-width 6.5. The box then
			// spans -1 to 12 and covers blocks 0 through 10.
			BlockVector3 diff = max.subtract(min).divide(2);
			
			// Padded search box so the outermost blocks are covered; contains() filters the rest
			Collection<Entity> entities = world.getNearbyEntities(new Location(world, min.getX() + diff.getX() + 0.5, min.getY() + diff.getY() + 0.5, min.getZ() + diff.getZ() + 0.5), diff.getX() + 1.5, diff.getY() + 1.5, diff.getZ() + 1.5);
			List<String> list = new ArrayList<>();
			for (Entity ent : entities) {
				Location l = ent.getLocation();
				// Only player entities whose block lies in the region are kept. They are checked
				// against the region's own shape, which matters for regions that are not cuboids.
				if (ent.getType() == EntityType.PLAYER && r.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ())) list.add(ent.getUniqueId().toString());
			}
			return new Pins(list);
		});

		FunctionsManager.functions.put("entitiesinregion", (pins) -> {
			String id = (String) pins.values[0];
			World world = (World) pins.values[1];

			RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();

			ProtectedRegion r = container.get(BukkitAdapter.adapt(world)).getRegion(id);
			if (r == null) return new Pins(new ArrayList<String>());

			BlockVector3 min = r.getMinimumPoint();
			BlockVector3 max = r.getMaximumPoint();
			BlockVector3 diff = max.subtract(min).divide(2);

			// Padded search box so the outermost blocks are covered; contains() filters the rest
			Collection<Entity> entities = world.getNearbyEntities(new Location(world, min.getX() + diff.getX() + 0.5, min.getY() + diff.getY() + 0.5, min.getZ() + diff.getZ() + 0.5), diff.getX() + 1.5, diff.getY() + 1.5, diff.getZ() + 1.5);
			List<String> list = new ArrayList<>();
			for (Entity ent : entities) {
				Location l = ent.getLocation();
				// Same test without the type filter, so mobs, dropped items and every other entity
				// kind are included.
				if (r.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ())) list.add(ent.getUniqueId().toString());
			}
			return new Pins(list);
		});
		
		FunctionsManager.functions.put("regionowners", (pins) -> {
			String id = (String) pins.values[0];
			World world = (World) pins.values[1];
			
			RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
			
			ProtectedRegion r = container.get(BukkitAdapter.adapt(world)).getRegion(id);
			if (r == null) return new Pins(new ArrayList<String>());
			
			List<String> list = new ArrayList<>();
			// getUniqueIds covers only owners stored by UUID; owner groups are not part of this
			// list.
			for (UUID uuid : r.getOwners().getUniqueIds()) {
				list.add(uuid.toString());
			}
			return new Pins(list);
		});
		
		FunctionsManager.functions.put("regionmembers", (pins) -> {
			String id = (String) pins.values[0];
			World world = (World) pins.values[1];
			
			RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
			
			ProtectedRegion r = container.get(BukkitAdapter.adapt(world)).getRegion(id);
			if (r == null) return new Pins(new ArrayList<String>());
			
			List<String> list = new ArrayList<>();
			// Members are listed the same way as owners. Owners are not included unless they were
			// also added as members.
			for (UUID uuid : r.getMembers().getUniqueIds()) {
				list.add(uuid.toString());
			}
			return new Pins(list);
		});
	}
	
}
