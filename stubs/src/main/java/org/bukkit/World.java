// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends PersistentDataHolder {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Item dropItem(Location location, ItemStack item);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<? super Entity> filter);

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(Particle particle, double x, double y, double z, int count);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
