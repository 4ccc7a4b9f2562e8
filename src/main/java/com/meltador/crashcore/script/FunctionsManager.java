/*
 * Builds the script engine's library of built-in nodes. loadBase fills the static functions map
 * with lambdas keyed by node id: each reads its inputs by position from pins.values and returns a
 * Pins holding its outputs. It also fills specialFunctions with nodes that take a FunctionPayload
 * and run the downstream execOutput runners themselves, either once per block of a volume or later
 * from an asynchronous reply callback. A null return from an ordinary node stops that script path,
 * and cooldown, lookup and spawn nodes use this as a guard. Inputs are cast without checks, so a
 * pin of the wrong type raises ClassCastException when the node runs. Shared static state links
 * nodes: serverData, cooldownTasks, playerBreaker/brokenBlocks, and the objectInput filter used by
 * every Base64 object decoder.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.config.ConfigFile;
import com.meltador.crashcore.config.ConfigInstance;
import com.meltador.crashcore.config.CustomConfigManager;
import com.meltador.crashcore.config.CustomConfigUtils;
import com.meltador.crashcore.discord.DiscordBotManager;
import com.meltador.crashcore.discord.ScriptChannelData;
import com.meltador.crashcore.discord.ScriptCommandData;
import com.meltador.crashcore.discord.ScriptMemberData;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.CustomModel;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.ModelEntity;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.particles.CustomParticle;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.particles.ParticleEngine;
import com.meltador.crashcore.particles.ParticleInstance;
import com.meltador.crashcore.script.miscellaneous.ParticleUtils;
import com.meltador.crashcore.script.miscellaneous.TagManager;
import com.meltador.crashcore.script.player.PlayerListener;
import com.meltador.crashcore.storage.SItemStack;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.storage.SerializationManager;
import com.meltador.crashcore.utilities.ColorUtils;
import com.meltador.crashcore.utilities.DisplayUtils;
import com.meltador.crashcore.utilities.HexUtils;
import com.meltador.crashcore.utilities.ItemStackBuilder;
import com.meltador.crashcore.utilities.MathUtil;
import com.meltador.crashcore.utilities.RandomStringUtils;
import com.meltador.crashcore.utilities.SkullUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ItemTag;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Rotation;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Container;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Slab;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.CommandException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.inventory.meta.components.consumable.ConsumableComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Score;
import org.joml.AxisAngle4f;

public class FunctionsManager {

    /**
     * Registry of ordinary nodes by id. loadBase and addFunction both write here with put, so
     * registering an id that already exists replaces the earlier lambda; a later registration
     * therefore overrides a built-in of the same name.
     */
    public static HashMap<String, Function<Pins, Pins>> functions = new HashMap<>();
    /**
     * Players whose scripted block breaks are recorded. playerbreakblock only tests membership;
     * nothing in this class adds players to the set or removes them.
     */
    public static HashSet<Player> playerBreaker = new HashSet<>();
    /**
     * Blocks broken through playerbreakblock for players in playerBreaker. A block is added before
     * the break is performed and is never removed by code in this class.
     */
    public static HashSet<org.bukkit.block.Block> brokenBlocks = new HashSet<>();
    /**
     * Nodes that produce their outputs by writing into payload.execution under payload.instance
     * and then running every payload.execOutput runner themselves. They return nothing, which lets
     * them fire outputs many times or after an asynchronous reply.
     */
    public static HashMap<String, Consumer<FunctionPayload>> specialFunctions = new HashMap<>();

    /**
     * Adds or overrides a node in the same map that loadBase fills. A HashMap is not synchronized,
     * so registrations should not run concurrently with lookups from another thread.
     */
    public static void addFunction(String id, Function<Pins, Pins> func){
        functions.put(id, func);
    }

    /**
     * Resolved once during loadBase and left null if the lookup throws. entitymaxhealth reads this
     * field on every call, so the value it uses is whatever loadBase stored.
     */
    private static Attribute generic_max_health = null;

    /**
     * Registers every built-in node. Each entry is a put, so calling this again rebuilds the
     * lambdas without clearing playerBreaker, brokenBlocks, cooldownTasks or serverData. The
     * max-health attribute is resolved partway through, but that order does not matter because the
     * lambda reads the field only when it runs.
     */
    public static void loadBase(){

        // The first pin must be an event that implements Cancellable. Marking it cancelled takes
        // effect only if this runs while the event is still being dispatched; the node has no
        // outputs.
        functions.put("cancelevent", (pins) -> {
            Cancellable event = (Cancellable) pins.values[0];
            event.setCancelled(true);
            return new Pins();
        });
        // Does nothing and returns empty but non-null Pins, so execution continues along the path
        // that follows it.
        functions.put("else", (pins) -> {
            return new Pins();
        });
        // Outputs the feet position only; the world is dropped, so scripts that need it pair this
        // with entityworld.
        functions.put("entitypos", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            Location loc = entity.getLocation();
            return new Pins(new Vector(loc.getX(), loc.getY(), loc.getZ()));
        });
        // Only living entities have an eye location. Any other entity yields the origin (0,0,0),
        // not its feet position, so callers must not treat the result as a real location in that
        // case.
        functions.put("entityeyepos", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                Location loc = livingEntity.getEyeLocation();
                return new Pins(new Vector(loc.getX(), loc.getY(), loc.getZ()));
            }
            return new Pins(new Vector(0,0,0));
        });
        // getDirection turns the entity's yaw and pitch into a unit vector. For example, yaw 0 and
        // pitch 0 give (0,0,1) and looking straight down gives (0,-1,0).
        functions.put("entitydir", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            org.bukkit.util.Vector direction = entity.getLocation().getDirection();
            return new Pins(new Vector(direction.getX(), direction.getY(), direction.getZ()));
        });
        // Current health comes only from LivingEntity; other entities report 0 rather than
        // failing.
        functions.put("entityhealth", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.getHealth());
            }
            return new Pins(0d);
        });
        try {
            generic_max_health = Main.utils.getAttribute("generic_max_health");
        }catch (Exception ignored) {}
        // getValue includes attribute modifiers, so armor or effects that raise max health are
        // reflected. Non-living entities yield 0.
        functions.put("entitymaxhealth", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.getAttribute(generic_max_health).getValue());
            }
            return new Pins(0d);
        });
        // Bukkit velocities are in blocks per tick; the components are copied into the script
        // Vector type as floats.
        functions.put("entityvelocity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            org.bukkit.util.Vector velocity = entity.getVelocity();
            return new Pins(new Vector(velocity.getX(), velocity.getY(), velocity.getZ()));
        });
        // The value is stored in the entity's persistent data as a Double under the
        // plugin-namespaced key "cp" + name; for example, name "mana" gives key path "cpmana".
        // NamespacedKey only accepts lowercase letters, digits and . _ - /, so a name with
        // uppercase letters or spaces throws IllegalArgumentException. An empty name, a missing
        // key or a value stored as another type all return 0.
        functions.put("entityproperty", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.DOUBLE)){
                    return new Pins(container.get(key, PersistentDataType.DOUBLE));
                }
            }
            return new Pins(0d);
        });
        // A value of 0 deletes the key instead of storing it. The getter already returns 0 for a
        // missing key, so scripts see no difference, and entities only carry non-zero values.
        functions.put("setentityproperty", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var name = (String) pins.values[1];
            var value = (Double) pins.values[2];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value == 0){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.DOUBLE, value);
                }
            }
            return new Pins();
        });
        // has(key, STRING) matches only string-typed entries, so a name written with
        // setentityproperty reads as "" here even though the key exists.
        functions.put("entitypropertystr", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.STRING)){
                    return new Pins(container.get(key, PersistentDataType.STRING));
                }
            }
            return new Pins("");
        });
        // Mirrors the numeric setter: an empty string removes the key, since the getter returns ""
        // for a missing key anyway.
        functions.put("setentitypropertystr", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var name = (String) pins.values[1];
            var value = (String) pins.values[2];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value.isEmpty()){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.STRING, value);
                }
            }
            return new Pins();
        });
        // Outputs the world object itself, which dimteleport, getblock and other world-based nodes
        // accept directly.
        functions.put("entityworld", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.getWorld());
        });
        // The enum name is lowercased, so a zombie gives "zombie" and an armor stand gives
        // "armor_stand".
        functions.put("entitytype", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity.getType() != null) {
                return new Pins(entity.getType().toString().toLowerCase());
            }
            return new Pins("undefined");
        });

        // The destination uses the world from the third pin together with the entity's current yaw
        // and pitch, so the teleport moves the entity without turning it. Vector components are
        // floats, so the coordinates lose precision beyond float range.
        functions.put("dimteleport", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var dest = (Vector) pins.values[1];
            var world = (org.bukkit.World) pins.values[2];
            CrashScheduler.teleport(entity, new org.bukkit.Location(world, dest.values[0], dest.values[1], dest.values[2], entity.getLocation().getYaw(), entity.getLocation().getPitch()));
            return new Pins();
        });
        // Same as dimteleport but stays in the entity's current world; orientation is also
        // preserved.
        functions.put("teleport", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var dest = (Vector) pins.values[1];
            CrashScheduler.teleport(entity, new org.bukkit.Location(entity.getWorld(), dest.values[0], dest.values[1], dest.values[2], entity.getLocation().getYaw(), entity.getLocation().getPitch()));
            return new Pins();
        });

        // Adds to the existing velocity instead of replacing it. For example, a current velocity
        // of (0,0.1,0) pushed by (1,0,0) becomes (1,0.1,0).
        functions.put("push", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            float[] direction = ((Vector) pins.values[1]).values;
            entity.setVelocity(entity.getVelocity().clone().add(new org.bukkit.util.Vector(direction[0], direction[1], direction[2])));
            return new Pins();
        });
        // Replaces the velocity outright, so any falling or knockback motion is discarded.
        functions.put("setvelocity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            float[] direction = ((Vector) pins.values[1]).values;
            entity.setVelocity(new org.bukkit.util.Vector(direction[0], direction[1], direction[2]));
            return new Pins();
        });
        // Fireballs keep their own direction field, which drives their flight, so it is set
        // directly. For all other entities the direction is applied by teleporting to the same
        // spot with the new facing.
        functions.put("setdirection", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            float[] direction = ((Vector) pins.values[1]).values;
            if(entity instanceof Fireball fireball) {
                fireball.setDirection(new org.bukkit.util.Vector(direction[0], direction[1], direction[2]));
            }else {
                Location loc = entity.getLocation();
                loc.setDirection(new org.bukkit.util.Vector(direction[0], direction[1], direction[2]));
                CrashScheduler.teleport(entity, loc);
            }
            return new Pins();
        });
        // Yaw and pitch arrive as doubles in degrees and are narrowed to float before use.
        functions.put("setrotation", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            float yaw = ((Double) pins.values[1]).floatValue();
            float pitch = ((Double) pins.values[2]).floatValue();
            // players only accept rotation changes through a teleport
            if(entity.getType() == org.bukkit.entity.EntityType.PLAYER){
                Location loc = entity.getLocation();
                loc.setYaw(yaw);
                loc.setPitch(pitch);
                CrashScheduler.teleport(entity, loc);
            }else{
                entity.setRotation(yaw, pitch);
            }
            return new Pins();
        });

        // Applies damage with no source entity; armor and effects still apply. Non-living entities
        // are ignored.
        functions.put("damage", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var value = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.damage(value);
            }
            return new Pins();
        });
        // setHealth throws IllegalArgumentException for values below 0 or above the entity's max
        // health, so the script must keep the value in that range.
        functions.put("sethealth", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var value = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setHealth(value);
            }
            return new Pins();
        });

        // LivingEntity.rayTraceBlocks casts from the eye along the look direction. On a hit the
        // outputs are the block, the hit face as a unit vector (the top face gives (0,1,0)) and
        // true.
        functions.put("raytraceblock", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                var result = livingEntity.rayTraceBlocks(maxDistance);
                if(result != null){
                    var block = result.getHitBlock();
                    if(block != null){
                        var face = result.getHitBlockFace();
                        var faceVect =  new Vector(face.getModX(), face.getModY(), face.getModZ());
                        return new Pins(block, faceVect, true);
                    }
                }
            }
            // On a miss, or for a non-living entity, the outputs are the block at the entity's
            // feet, a zero face and false, so the block pin is never null and scripts must check
            // the boolean.
            return new Pins(entity.getLocation().getBlock(), new Vector(0,0,0), false);
        });
        // Casts from the eye along the look direction and returns the first entity hit within
        // maxDistance.
        functions.put("raytraceentity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                // The filter excludes the caster; without it, a ray starting inside the caster's
                // own hitbox would report the caster.
                var result = livingEntity.getWorld().rayTraceEntities(livingEntity.getEyeLocation(), livingEntity.getEyeLocation().getDirection(), maxDistance, (ent) -> {
                    if(ent != entity){
                        return true;
                    }
                    return false;
                });
                if(result != null){
                    var ent = result.getHitEntity();
                    if(ent != null){
                        return new Pins(ent, true);
                    }
                }
            }
            // On a miss the entity pin holds the caster itself with false, so the pin is never
            // null.
            return new Pins(entity, false);
        });
        // Returns the exact hit position of the first block or entity along the look ray, not the
        // block or entity itself.
        functions.put("raytracevect", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                // Fluids always count as hits, passable blocks are not ignored, and entities are
                // tested with a 0.1-block ray radius; the caster is excluded as in raytraceentity.
                var result = livingEntity.getWorld().rayTrace(livingEntity.getEyeLocation(), livingEntity.getEyeLocation().getDirection(), maxDistance, org.bukkit.FluidCollisionMode.ALWAYS, false, .1d, (ent) -> {
                    if(ent != entity){
                        return true;
                    }
                    return false;
                });
                if(result != null){
                    org.bukkit.util.Vector loc = result.getHitPosition();
                    if(loc != null) {
                        return new Pins(new Vector(loc.getX(), loc.getY(), loc.getZ()), true);
                    }
                }
            }
            // A miss outputs the origin with false, which is indistinguishable from a real hit at
            // (0,0,0) unless the boolean is checked.
            return new Pins(new Vector(0,0,0), false);
        });

        // Player entities are left in place; any other entity is removed from the world.
        functions.put("removeentity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(!(entity instanceof Player)){
                entity.remove();
            }
            return new Pins();
        });
        // Only living entities support invisibility here; others are ignored.
        functions.put("setinvisible", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var value = (Boolean) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setInvisible(value);
            }
            return new Pins();
        });
        // Turning AI off freezes a mob's own movement and targeting; non-living entities are
        // ignored.
        functions.put("setai", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var value = (Boolean) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setAI(value);
            }
            return new Pins();
        });
        // Non-living entities report false.
        functions.put("entityai", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.hasAI());
            }
            return new Pins(false);
        });
        // Applies to any entity, including non-living ones such as items and projectiles.
        functions.put("setgravity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var value = (Boolean) pins.values[1];
            entity.setGravity(value);
            return new Pins();
        });
        functions.put("entitygravity", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.hasGravity());
        });
        // The UUID string is the form getentity and getentities use, so scripts can store entity
        // references as text and resolve them later.
        functions.put("entityuuid", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.getUniqueId().toString());
        });
        // A malformed UUID or an entity that is not currently loaded both give (false, null); the
        // boolean comes first, so scripts must check it before using the entity pin.
        functions.put("getentity", (pins) -> {
            String str = (String) pins.values[0];
            UUID uuid;
            try{
                uuid = UUID.fromString(str);
            }catch (IllegalArgumentException e){
                return new Pins(false, null);
            }
            var ent = org.bukkit.Bukkit.getEntity(uuid);
            if(ent == null){
                return new Pins(false, null);
            }else{
                return new Pins(true, ent);
            }
        });

        // listener ids are stored in one string, each wrapped in a private-use delimiter char
        functions.put("attachlistenerentity", (pins) -> {
            // Keeps a set of listener ids in one persistent string: attaching "a" then "b" gives
            // delimiter+a+delimiter+delimiter+b+delimiter.
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            String str = (String) pins.values[1];
            String data = "";
            PersistentDataContainer cont = ent.getPersistentDataContainer();
            if(cont.has(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING)){
                data = cont.get(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING);
                // The delimited contains check stops duplicates, and because the id is wrapped in
                // delimiters, "ab" is not mistaken for an existing "a".
                if(!data.contains('\uE315' + str + '\uE315'))data = data + '\uE315' + str + '\uE315';
            }else{
                data = '\uE315' + str + '\uE315';
            }
            cont.set(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING, data);
            return new Pins();
        });
        // Removes the delimited id from the stored string and deletes the key entirely once
        // nothing is left, so entities without listeners carry no entry.
        functions.put("detachlistenerentity", (pins) -> {
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            String str = (String) pins.values[1];
            String data = "";
            PersistentDataContainer cont = ent.getPersistentDataContainer();
            if(cont.has(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING)){
                data = cont.get(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING);
                data = data.replace('\uE315' + str + '\uE315', "");
                if(data.isEmpty()){
                    cont.remove(CustomNodes.CUSTOMEVENTKEY);
                }else {
                    cont.set(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING, data);
                }
            }
            return new Pins();
        });

        // The second vector is the center and the third holds half-extents; for example,
        // half-extents (5,2,5) search a 10x4x10 box. Results are UUID strings, so use getentity to
        // act on them.
        functions.put("getentities", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] v1 = ((Vector) pins.values[1]).values;
            float[] v2 = ((Vector) pins.values[2]).values;
            List<String> list = new ArrayList<String>();
            for(var ent : world.getNearbyEntities(new Location(world, v1[0], v1[1], v1[2]), v2[0], v2[1], v2[2])){
                list.add(ent.getUniqueId().toString());
            }
            return new Pins(list);
        });

        // Only mobs can hold a target, and only living entities can be targets; any other
        // combination is ignored silently.
        functions.put("settarget", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var target = (org.bukkit.entity.Entity) pins.values[1];
            if(entity instanceof Mob mob) {
                if (target instanceof LivingEntity) {
                    mob.setTarget((LivingEntity) target);
                }
            }
            return new Pins();
        });
        // Clears the target so the mob returns to its own targeting; non-mobs are ignored.
        functions.put("cleartarget", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof Mob mob) {
                mob.setTarget(null);
            }
            return new Pins();
        });
        // With no target, or for a non-mob, the outputs are false and the queried entity itself,
        // so the entity pin is never null.
        functions.put("entitytarget", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof Mob mob) {
                var target = mob.getTarget();
                if (target != null) {
                    return new Pins(true, target);
                }
            }
            return new Pins(false, entity);
        });

        // Colour codes are translated by ColorUtils, and the name is also made always visible; to
        // hide it again, a script must change visibility elsewhere.
        functions.put("setdisplayname", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            String name = (String) pins.values[1];
            entity.setCustomName(ColorUtils.color(name));
            entity.setCustomNameVisible(true);
            return new Pins();
        });
        // The age is truncated to an int. For Ageable entities a negative age means a baby, which
        // grows up as the value counts toward 0.
        functions.put("setage", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var age = (Double) pins.values[1];
            if(entity instanceof Ageable ageable) {
                ageable.setAge(age.intValue());
            }
            return new Pins();
        });
        // Non-Ageable entities report 0, the same as a freshly adult animal.
        functions.put("entityage", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof Ageable ageable) {
                return new Pins((double)ageable.getAge());
            }
            return new Pins(0d);
        });
        // Mounts the second entity on the first; the result of addPassenger is not exposed.
        functions.put("addpassenger", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var passenger = (org.bukkit.entity.Entity) pins.values[1];
            entity.addPassenger(passenger);
            return new Pins();
        });
        functions.put("removepassenger", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var passenger = (org.bukkit.entity.Entity) pins.values[1];
            entity.removePassenger(passenger);
            return new Pins();
        });
        // Only direct passengers are listed, as UUID strings.
        functions.put("entitypassengers", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            List<String> list = new ArrayList<String>();
            for(var e : entity.getPassengers()){
                list.add(e.getUniqueId().toString());
            }
            return new Pins(list);
        });
        // Silent entities make no sounds.
        functions.put("setsilent", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var silent = (Boolean) pins.values[1];
            entity.setSilent(silent);
            return new Pins();
        });
        functions.put("entitysilent", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isSilent());
        });
        // Invulnerable entities ignore most damage sources.
        functions.put("setinvulnerable", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var invulnerable = (Boolean) pins.values[1];
            entity.setInvulnerable(invulnerable);
            return new Pins();
        });
        functions.put("entityinvulnerable", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isInvulnerable());
        });
        // Persistent entities are not despawned.
        functions.put("setpersistent", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var persistent = (Boolean) pins.values[1];
            entity.setPersistent(persistent);
            return new Pins();
        });
        functions.put("entitypersistent", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isPersistent());
        });
        // The fire duration is in ticks (20 per second) and is truncated to an int.
        functions.put("setfireticks", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var ticks = (Double) pins.values[1];
            entity.setFireTicks(ticks.intValue());
            return new Pins();
        });
        functions.put("entityfireticks", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins((double)entity.getFireTicks());
        });
        // Freeze duration is in ticks, the same scale as fire ticks.
        functions.put("setfreezeticks", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var ticks = (Double) pins.values[1];
            entity.setFreezeTicks(ticks.intValue());
            return new Pins();
        });
        functions.put("entityfreezeticks", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins((double)entity.getFreezeTicks());
        });
        // isDead is also true once an entity has been removed, not only after it has died.
        functions.put("entitydead", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isDead());
        });
        functions.put("entityonground", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isOnGround());
        });
        functions.put("entityinwater", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isInWater());
        });
        functions.put("setglowing", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var glowing = (Boolean) pins.values[1];
            entity.setGlowing(glowing);
            return new Pins();
        });
        functions.put("entityglowing", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            return new Pins(entity.isGlowing());
        });
        // Air is measured in ticks; non-living entities are ignored.
        functions.put("setremainingair", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var ticks = (Double) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setRemainingAir(ticks.intValue());
            }
            return new Pins();
        });
        // Non-living entities report 0 air.
        functions.put("entityremainingair", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins((double) livingEntity.getRemainingAir());
            }
            return new Pins(0d);
        });
        // Controls whether a living entity picks up dropped items; others are ignored.
        functions.put("setcanpickupitems", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var canPickup = (Boolean) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setCanPickupItems(canPickup);
            }
            return new Pins();
        });
        functions.put("entitycanpickupitems", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.getCanPickupItems());
            }
            return new Pins(false);
        });
        // The sleeping, climbing, swimming and gliding queries below all report false for
        // non-living entities.
        functions.put("entitysleeping", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.isSleeping());
            }
            return new Pins(false);
        });
        functions.put("entityclimbing", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.isClimbing());
            }
            return new Pins(false);
        });
        // Sets the swimming pose flag; the server may reset it on later movement.
        functions.put("setswimming", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var swimming = (Boolean) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setSwimming(swimming);
            }
            return new Pins();
        });
        functions.put("entityswimming", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.isSwimming());
            }
            return new Pins(false);
        });
        // Plays the main-hand swing animation to observers.
        functions.put("swingmainhand", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.swingMainHand();
            }
            return new Pins();
        });
        functions.put("swingoffhand", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.swingOffHand();
            }
            return new Pins();
        });
        // Sets the gliding flag for living entities; without elytra the server may clear it again.
        functions.put("setgliding", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var gliding = (Boolean) pins.values[1];
            if(entity instanceof LivingEntity livingEntity) {
                livingEntity.setGliding(gliding);
            }
            return new Pins();
        });
        functions.put("entitygliding", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                return new Pins(livingEntity.isGliding());
            }
            return new Pins(false);
        });
        // returning null stops the script flow while the cooldown is running
        functions.put("entitycooldown", (pins) -> {
            // The cooldown arrives in seconds and becomes whole milliseconds: 2.5 gives 2500 and
            // 0.0004 gives 0. The timestamp lives in the entity's persistent data under "entcldwn"
            // + id.
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            int cooldown = (int) ((Double) pins.values[1] * 1000d);
            var id = (String) pins.values[2];
            PersistentDataContainer container = entity.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "entcldwn" + id);
            if(container.has(key, PersistentDataType.LONG)){
                var last = (long) container.get(key, PersistentDataType.LONG);
                if(System.currentTimeMillis() - last < cooldown){
                    return null;
                }
            }
            // The timestamp is rewritten only when the check passes, so each window is measured
            // from the last accepted run, not the last attempt.
            container.set(key, PersistentDataType.LONG, System.currentTimeMillis());
            return new Pins();
        });
        // Same timer and key as entitycooldown, but instead of stopping the flow it outputs false
        // while cooling down and true when it passes and restarts.
        functions.put("entitycooldown2", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            int cooldown = (int) ((Double) pins.values[1] * 1000d);
            var id = (String) pins.values[2];
            PersistentDataContainer container = entity.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "entcldwn" + id);
            if(container.has(key, PersistentDataType.LONG)){
                var last = (long) container.get(key, PersistentDataType.LONG);
                if(System.currentTimeMillis() - last < cooldown){
                    return new Pins(false);
                }
            }
            container.set(key, PersistentDataType.LONG, System.currentTimeMillis());
            return new Pins(true);
        });
        // Deletes the timestamp, so the next entitycooldown or entitycooldown2 call with this id
        // passes at once.
        functions.put("resetentitycooldown", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var id = (String) pins.values[1];
            PersistentDataContainer container = entity.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "entcldwn" + id);
            container.remove(key);
            return new Pins();
        });
        // Sets the base value, so modifiers from equipment and effects still apply on top. An
        // unknown attribute name, or an entity lacking that attribute, is ignored.
        functions.put("setentityattribute", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var attr = (String) pins.values[1];
            var value = (Double) pins.values[2];
            if(entity instanceof org.bukkit.attribute.Attributable living) {
                Attribute attribute = Main.utils.getAttribute(attr);
                if(attribute == null){
                    return new Pins();
                }
                var instance = living.getAttribute(attribute);
                if(instance == null){
                    return new Pins();
                }
                instance.setBaseValue(value);
            }
            return new Pins();
        });
        // Returns the modified value via getValue, not the base value written by
        // setentityattribute, so the two can differ.
        functions.put("getentityattribute", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var attr = (String) pins.values[1];
            if(entity instanceof org.bukkit.attribute.Attributable living) {
                Attribute attribute = Main.utils.getAttribute(attr);
                if(attribute == null){
                    return new Pins(0d);
                }
                var instance = living.getAttribute(attribute);
                if(instance == null){
                    return new Pins(0d);
                }
                return new Pins(instance.getValue());
            }
            return new Pins(0d);
        });

        // The whole experience level as a number.
        functions.put("playerlevel", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getLevel());
        });
        // The total experience points the server tracks for the player.
        functions.put("playertotalxp", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getTotalExperience());
        });
        // Progress toward the next level, as a fraction from 0 to 1.
        functions.put("playerexpbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getExp());
        });
        // The level is truncated to an int.
        functions.put("setplayerlevel", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            player.setLevel(value.intValue());
            return new Pins();
        });
        functions.put("setplayertotalxp", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            player.setTotalExperience(value.intValue());
            return new Pins();
        });
        // Expects a fraction from 0 to 1 for the bar, the same scale playerexpbar returns.
        functions.put("setplayerexpbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            player.setExp(value.floatValue());
            return new Pins();
        });
        // Food level, which in vanilla runs from 0 to 20.
        functions.put("playerfood", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getFoodLevel());
        });
        functions.put("playersaturation", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getSaturation());
        });

        // Account name, not the coloured display name that setname changes.
        functions.put("playername", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getName());
        });
        // Passes the same object through so the script can treat it as the other pin type; no
        // conversion or check happens.
        functions.put("entityplayer", (pins) -> {
            return new Pins(pins.values[0]);
        });
        functions.put("playerentity", (pins) -> {
            return new Pins(pins.values[0]);
        });
        // Uses the player's effective permissions, including operator defaults and attachments.
        functions.put("haspermission", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var perm = (String) pins.values[1];
            return new Pins(player.hasPermission(perm));
        });
        // Each call adds a new attachment owned by this plugin. unsetpermission later clears only
        // attachments whose plugin is this one.
        functions.put("setpermission", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var perm = (String) pins.values[1];
            var value = (Boolean) pins.values[2];
            player.addAttachment(Main.INSTANCE, perm, value);
            return new Pins();
        });
        // Walks the effective permissions and unsets perm on any attachment this plugin owns.
        // Permissions granted by other plugins or by operator status are left unchanged.
        functions.put("unsetpermission", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var perm = (String) pins.values[1];
            player.getEffectivePermissions().forEach(permAttach -> {
                var attachment = permAttach.getAttachment();
                if (attachment != null && attachment.getPlugin() == Main.INSTANCE && permAttach.getPermission().equals(perm)) {
                    attachment.unsetPermission(perm);
                }
            });
            return new Pins();
        });
        functions.put("isop", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isOp());
        });
        // Changes operator status directly; unlike playercommandignoreperm, the change is not
        // reverted.
        functions.put("setop", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Boolean) pins.values[1];
            player.setOp(value);
            return new Pins();
        });
        functions.put("isshifting", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isSneaking());
        });

        // The player inventory object is live, so slot nodes act on it directly.
        functions.put("getplayerinventory", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getInventory());
        });
        // Output order is main hand, off hand, helmet, chestplate, leggings, boots. Non-living
        // entities get six AIR stacks so downstream item nodes always receive an ItemStack.
        functions.put("getequipment", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var equipment = livingEntity.getEquipment();
                return new Pins(equipment.getItemInMainHand(), equipment.getItemInOffHand(), equipment.getHelmet(), equipment.getChestplate(), equipment.getLeggings(), equipment.getBoots());
            }
            ItemStack air = ItemStackBuilder.Builder(org.bukkit.Material.AIR).build();
            return new Pins(air, air, air, air, air, air);
        });
        // The six equipment setters that follow only act on living entities and silently ignore
        // other entities.
        functions.put("setequipmentmainhand", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setItemInMainHand(item);
            }
            return new Pins();
        });
        functions.put("setequipmentoffhand", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setItemInOffHand(item);
            }
            return new Pins();
        });
        functions.put("setequipmenthelmet", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setHelmet(item);
            }
            return new Pins();
        });
        functions.put("setequipmentchestplate", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setChestplate(item);
            }
            return new Pins();
        });
        functions.put("setequipmentleggings", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setLeggings(item);
            }
            return new Pins();
        });
        functions.put("setequipmentboots", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof LivingEntity livingEntity) {
                var item = (ItemStack) pins.values[1];
                livingEntity.getEquipment().setBoots(item);
            }
            return new Pins();
        });

        // Returns the top half of the open view. If that is null, a fresh, unconnected 9-slot
        // inventory is returned, so writes to it reach no player.
        functions.put("getopeninventory", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var inv = player.getOpenInventory().getTopInventory();
            if(inv == null){
                inv = org.bukkit.Bukkit.createInventory(null, 9);
            }
            return new Pins(inv);
        });

        // Truncated to an int; in vanilla the food level runs from 0 to 20.
        functions.put("setfood", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            player.setFoodLevel(value.intValue());
            return new Pins();
        });
        functions.put("setsaturation", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            player.setSaturation(value.floatValue());
            return new Pins();
        });
        // Sends colour-translated text to the action bar slot above the hotbar.
        functions.put("actionbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ColorUtils.color(value)));
            return new Pins();
        });
        functions.put("sendmessage", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            player.sendMessage(ColorUtils.color(value));
            return new Pins();
        });
        // Creates a mutable TextComponent. The hover and click nodes change this same object and
        // return nothing, and sendcustommessage sends it once it is built.
        functions.put("newcustommessage", (pins) -> {
            var value = (String) pins.values[0];
            var message = new net.md_5.bungee.api.chat.TextComponent(ColorUtils.color(value));
            return new Pins(message);
        });
        // Replaces any earlier hover on the component with colour-translated text.
        functions.put("sethovertextevent", (pins) -> {
            var message = (net.md_5.bungee.api.chat.TextComponent) pins.values[0];
            var value = (String) pins.values[1];
            message.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(ColorUtils.color(value))}));
            return new Pins();
        });
        // Builds the item id as "minecraft:" plus the lowercased material name, for example
        // "minecraft:diamond_sword", and passes along the amount and the meta's NBT string.
        functions.put("sethoveritemevent", (pins) -> {
            var message = (net.md_5.bungee.api.chat.TextComponent) pins.values[0];
            var value = (ItemStack) pins.values[1];
            message.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_ITEM, new Content[]{new net.md_5.bungee.api.chat.hover.content.Item("minecraft:" + value.getType().toString().toLowerCase(), value.getAmount(), ItemTag.ofNbt(value.getItemMeta().getAsString()))}));
            return new Pins();
        });
        // The type, entity id and display name are used as given; only the name is
        // colour-translated.
        functions.put("sethoverentityevent", (pins) -> {
            var message = (net.md_5.bungee.api.chat.TextComponent) pins.values[0];
            var type = (String) pins.values[1];
            var id = (String) pins.values[2];
            var name = (String) pins.values[3];
            message.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_ENTITY, new Content[]{new net.md_5.bungee.api.chat.hover.content.Entity(type, id, new net.md_5.bungee.api.chat.TextComponent(ColorUtils.color(name)))}));
            return new Pins();
        });
        // The action name is uppercased to a ClickEvent.Action constant, so "open_url" becomes
        // OPEN_URL; an unknown name throws IllegalArgumentException. The value is
        // colour-translated too.
        functions.put("setclickevent", (pins) -> {
            var message = (net.md_5.bungee.api.chat.TextComponent) pins.values[0];
            var action = (String) pins.values[1];
            var value = (String) pins.values[2];
            message.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.valueOf(action.toUpperCase()), ColorUtils.color(value)));
            return new Pins();
        });
        functions.put("sendcustommessage", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var message = (net.md_5.bungee.api.chat.TextComponent) pins.values[1];
            player.spigot().sendMessage(message);
            return new Pins();
        });
        // Volume and pitch arrive as text and are parsed with Double.valueOf, which throws
        // NumberFormatException on malformed input. The sound name is trimmed and lowercased, and
        // the sound plays at the player's location for that player only.
        functions.put("playsound", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            var volume = Double.valueOf((String) pins.values[2]);
            var pitch = Double.valueOf((String) pins.values[3]);
            player.playSound(player.getLocation(), value.strip().toLowerCase(), volume.floatValue(), pitch.floatValue());
            return new Pins();
        });
        // Same as playsound but takes numeric pins, so no text parsing is involved.
        functions.put("playsound2", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            var volume = (Double) pins.values[2];
            var pitch = (Double) pins.values[3];
            player.playSound(player.getLocation(), value.strip().toLowerCase(), volume.floatValue(), pitch.floatValue());
            return new Pins();
        });
        // The name is normalized the same way as in playsound, so the same string stops the sound
        // it started.
        functions.put("stopsound", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            player.stopSound(value.strip().toLowerCase());
            return new Pins();
        });
        functions.put("stopallsound", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            player.stopAllSounds();
            return new Pins();
        });

        // The reason is shown on the disconnect screen after colour translation.
        functions.put("kick", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (String) pins.values[1];
            player.kickPlayer(ColorUtils.color(value));
            return new Pins();
        });
        // Adds a permanent name ban (no expiry, empty source) before kicking, so the player cannot
        // rejoin.
        functions.put("ban", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var reason = (String) pins.values[1];
            reason = ColorUtils.color(reason);
            org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(player.getName(), reason, null, "");
            player.kickPlayer(reason);
            return new Pins();
        });
        // The duration is in seconds and truncated; for example, 3600.7 bans for one hour from
        // now.
        functions.put("tempban", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var reason = (String) pins.values[1];
            var duration = (Double) pins.values[2];
            reason = ColorUtils.color(reason);
            org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(player.getName(), reason, Date.from(Instant.now().plusSeconds(duration.intValue())), "");
            player.kickPlayer(reason);
            return new Pins();
        });

        // Runs as the player, so their permissions apply. Like every dispatchCommand call, the
        // command is given without the leading slash.
        functions.put("playercommand", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var command = (String) pins.values[1];
            org.bukkit.Bukkit.dispatchCommand(player, command);
            return new Pins();
        });
        // temporarily grants operator status so the command runs regardless of permissions
        functions.put("playercommandignoreperm", (pins) -> {
            // The earlier op state is saved so that a player who was already an operator stays one
            // afterwards.
            var player = (org.bukkit.entity.Player) pins.values[0];
            var command = (String) pins.values[1];
            boolean previous = player.isOp();
            if(!previous){
                player.setOp(true);
            }
            // Catching CommandException makes sure a failing command still reaches the code that
            // restores op status.
            try {
                org.bukkit.Bukkit.dispatchCommand(player, command);
            } catch (CommandException ignored) {}
            if(!previous){
                player.setOp(false);
            }
            return new Pins();
        });
        // Shows the given inventory to the player; the same inventory object can be opened for
        // several players at once.
        functions.put("openinv", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var inv = (org.bukkit.inventory.Inventory) pins.values[1];
            player.openInventory(inv);
            return new Pins();
        });
        functions.put("closeinv", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            player.closeInventory();
            return new Pins();
        });
        // Breaks the block as the player would, with their held item and the usual break handling.
        functions.put("playerbreakblock", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var block = (org.bukkit.block.Block) pins.values[1];
            // The block is recorded before breakBlock so that it is already in brokenBlocks while
            // the break is being processed.
            if(playerBreaker.contains(player)){
                brokenBlocks.add(block);
            }
            player.breakBlock(block);
            return new Pins();
        });

        // Outputs whether the sidebar objective exists, its title and its lines.
        functions.put("playerscoreboard", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var obj = player.getScoreboard().getObjective("crashcorescoreboard");
            if(obj != null){
                // Only entries that have a score set in this objective are collected, so entries
                // belonging to other objectives on the same board are skipped.
                HashSet<Score> list = new HashSet<>();
                for(String entry : player.getScoreboard().getEntries()){
                    var score = obj.getScore(entry);
                    if(score.isScoreSet()) {
                        list.add(score);
                    }
                }
                // The entries are ordered by score, which matches setplayerscoreboard giving line
                // i the score i; identical lines are one entry, so there may be fewer than set.
                String[] strs = list.stream().sorted(Comparator.comparingInt(Score::getScore)).map(Score::getEntry).toArray(String[]::new);
                return new Pins(true, obj.getDisplayName(), Arrays.asList(strs));
            }else{
                return new Pins(false, "", new ArrayList<>());
            }
        });
        // With active true the sidebar is rebuilt from scratch; with false it is removed.
        functions.put("setplayerscoreboard", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var active = (Boolean) pins.values[1];
            var title = (String) pins.values[2];
            var list = (List<String>) pins.values[3];
            // registerNewObjective throws when the name is already registered, so any old
            // objective is unregistered first.
            if(active) {
                var obj = player.getScoreboard().getObjective("crashcorescoreboard");
                if(obj != null){
                    obj.unregister();
                    player.getScoreboard().clearSlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                }
                // Fresh on a first call too: the server's main scoreboard is shared by all players.
                player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
                // The title is colour-translated; the objective uses the dummy criterion, so only
                // this node changes its scores.
                obj = player.getScoreboard().registerNewObjective("crashcorescoreboard", Criteria.DUMMY, ColorUtils.color(title));
                obj.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                // Line i gets score i, so ["a","b","c"] scores 0, 1, 2. The sidebar sorts by
                // descending score, so "c" shows at the top. Equal coloured strings collapse into
                // one entry.
                for(int i = 0; i < list.size(); i++) {
                    obj.getScore(ColorUtils.color(list.get(i))).setScore(i);
                }
            }else{
                var obj = player.getScoreboard().getObjective("crashcorescoreboard");
                if(obj != null){
                    obj.unregister();
                }
                player.getScoreboard().clearSlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
                player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
            }
            return new Pins();
        });
        // Fade-in, stay and fade-out are in ticks and truncated; 20 ticks make one second.
        functions.put("sendtitle", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var title = (String) pins.values[1];
            var subtitle = (String) pins.values[2];
            var fadeIn = (Double) pins.values[3];
            var stay = (Double) pins.values[4];
            var fadeOut = (Double) pins.values[5];
            player.sendTitle(ColorUtils.color(title), ColorUtils.color(subtitle), fadeIn.intValue(), stay.intValue(), fadeOut.intValue());
            return new Pins();
        });
        // Uses fixed timings of 10, 70 and 20 ticks, that is 0.5 s in, 3.5 s shown and 1 s out.
        functions.put("sendtitle2", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var title = (String) pins.values[1];
            var subtitle = (String) pins.values[2];
            player.sendTitle(ColorUtils.color(title), ColorUtils.color(subtitle), 10, 70, 20);
            return new Pins();
        });
        // Sets the display name used in chat; the tab list name is set separately by setlistname.
        functions.put("setname", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var name = (String) pins.values[1];
            player.setDisplayName(ColorUtils.color(name));
            return new Pins();
        });
        // Keeps one boss bar per player and id: it is created on first use and updated on later
        // calls.
        functions.put("setbossbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var id = (String) pins.values[1];
            var title = (String) pins.values[2];
            var barStyle = (String) pins.values[3];
            var barColor = (String) pins.values[4];
            var progress = (Double) pins.values[5];

            // An unknown style or colour name falls back to SOLID or WHITE instead of failing.
            var style = BarStyle.SOLID;
            try {
                style = BarStyle.valueOf(barStyle.toUpperCase());
            }catch (IllegalArgumentException ignored) {}
            var color = BarColor.WHITE;
            try {
                color = BarColor.valueOf(barColor.toUpperCase());
            }catch (IllegalArgumentException ignored) {}

            // The key is "cp" + player UUID + id. A UUID string is lowercase hex with dashes, so
            // only the id can break NamespacedKey's lowercase [a-z0-9._-/] rule and cause an
            // IllegalArgumentException.
            KeyedBossBar bar = Bukkit.getBossBar(new NamespacedKey(Main.INSTANCE, "cp" + player.getUniqueId().toString() + id));
            // A new bar is shown only to this player. An existing bar keeps its player list and
            // only has its title, style and colour refreshed.
            if(bar == null) {
                bar = Bukkit.createBossBar(new NamespacedKey(Main.INSTANCE, "cp" + player.getUniqueId().toString() + id), title, color, style);
                bar.addPlayer(player);
            }else {
                bar.setTitle(title);
                bar.setStyle(style);
                bar.setColor(color);
            }
            // Progress must lie from 0 to 1; BossBar.setProgress throws IllegalArgumentException
            // outside that range.
            bar.setProgress(progress);
            return new Pins();
        });
        // Outputs the title, the style and colour enum names and the progress. A missing bar gives
        // empty strings and 0.
        functions.put("playerbossbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var id = (String) pins.values[1];
            var bar = Bukkit.getBossBar(new NamespacedKey(Main.INSTANCE, "cp" + player.getUniqueId().toString() + id));
            if(bar != null){
                return new Pins(bar.getTitle(), bar.getStyle().toString(), bar.getColor().toString(), bar.getProgress());
            }
            return new Pins("", "", "", 0d);
        });
        // Removes this player from the bar and deletes the bar from the server registry once no
        // players remain, so a later setbossbar starts fresh.
        functions.put("removebossbar", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var id = (String) pins.values[1];
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + player.getUniqueId().toString() + id);
            var bar = Bukkit.getBossBar(key);
            if(bar != null) {
                bar.removePlayer(player);
                if(bar.getPlayers().size() == 0){
                    bar.removeAll();
                    Bukkit.removeBossBar(key);
                }
            }
            return new Pins();
        });

        // The numeric game mode value: 0 survival, 1 creative, 2 adventure, 3 spectator.
        functions.put("getplayergamemode", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getGameMode().getValue());
        });
        // The number is truncated and mapped with GameMode.getByValue; values with no mode return
        // null and are ignored.
        functions.put("setplayergamemode", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var d = (Double) pins.values[1];
            var mode = org.bukkit.GameMode.getByValue(d.intValue());
            if(mode != null) {
                player.setGameMode(mode);
            }
            return new Pins();
        });

        // Outputs the main-hand item and the selected hotbar slot, 0 to 8, as a number.
        functions.put("getiteminhand", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getInventory().getItemInMainHand(), (double)player.getInventory().getHeldItemSlot());
        });
        // Replaces the stack in the selected hotbar slot.
        functions.put("setiteminhand", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            player.getInventory().setItemInMainHand(item);
            return new Pins();
        });

        // Outputs the world first and then the position; playerlastdeathlocation uses the opposite
        // order.
        functions.put("playerspawnpoint", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var spawn = player.getBedSpawnLocation();
            // A player with no bed or respawn point respawns at the main world's spawn.
            if(spawn == null){
                spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
            }
            return new Pins(spawn.getWorld(), new Vector(spawn));
        });
        // The second argument true forces the location even when there is no bed there.
        functions.put("setspawnpoint", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var world = (org.bukkit.World) pins.values[1];
            var spawnpoint = (Vector) pins.values[2];
            player.setBedSpawnLocation(spawnpoint.getLocation(world), true);
            return new Pins();
        });

        // Removes the player from PlayerListener's chat listener collection.
        functions.put("resetchatevent", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            PlayerListener.chatlistener.remove(player);
            return new Pins();
        });
        // The shift listener keeps on and off entries separately, so both are cleared.
        functions.put("resetshiftevent", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            PlayerListener.shiftlisteneroff.remove(player);
            PlayerListener.shiftlisteneron.remove(player);
            return new Pins();
        });
        // Removes the player from PlayerListener's jump listener collection.
        functions.put("resetjumpevent", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            PlayerListener.jumplistener.remove(player);
            return new Pins();
        });

        // Sets the colour-translated name shown in the tab list.
        functions.put("setlistname", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var name = (String) pins.values[1];
            player.setPlayerListName(ColorUtils.color(name));
            return new Pins();
        });
        functions.put("getlistname", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getPlayerListName());
        });
        // The first text pin is the footer and the second the header; they are swapped to match
        // setPlayerListHeaderFooter's header-first order.
        functions.put("setlistinfo", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var footer = (String) pins.values[1];
            var header = (String) pins.values[2];
            player.setPlayerListHeaderFooter(ColorUtils.color(header), ColorUtils.color(footer));
            return new Pins();
        });
        // Outputs footer then header, the same pin order setlistinfo takes, with null replaced by
        // "".
        functions.put("getlistinfo", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var footer = player.getPlayerListFooter();
            var header = player.getPlayerListHeader();
            if(footer == null) footer = "";
            if(header == null) header = "";
            return new Pins(footer, header);
        });

        // The target is placed in the player's current world.
        functions.put("setcompasstarget", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var target = (Vector) pins.values[1];
            player.setCompassTarget(target.getLocation(player.getWorld()));
            return new Pins();
        });
        // Sends the message as if the player had typed it, so text starting with "/" runs as a
        // command with the player's permissions.
        functions.put("playerchat", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var message = (String) pins.values[1];
            player.chat(ColorUtils.color(message));
            return new Pins();
        });
        // Sets the sprinting flag directly; the client may reset it on its next movement update.
        functions.put("setsprinting", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Boolean) pins.values[1];
            player.setSprinting(value);
            return new Pins();
        });
        functions.put("issprinting", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isSprinting());
        });
        // The change is client-side only and reverts when the real block is updated or resent. The
        // material name is normalized, so "oak log" becomes OAK_LOG.
        functions.put("sendfakeblock", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var position = (Vector) pins.values[1];
            var material = (String) pins.values[2];
            var mat = Material.getMaterial(material.replace(" ", "_").toUpperCase());
            player.sendBlockChange(position.getLocation(player.getWorld()), mat.createBlockData());
            return new Pins();
        });
        // Damage is the crack progress from 0 to 1; values outside that range are ignored.
        functions.put("sendfakeblockdamage", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var position = (Vector) pins.values[1];
            var damage = (Double) pins.values[2];
            if(damage >= 0 && damage <= 1.0){
                player.sendBlockDamage(position.getLocation(player.getWorld()), damage.floatValue());
            }
            return new Pins();
        });
        // A fake sign needs exactly four lines, so lists of any other length are ignored. Lines
        // are colour-translated before sending.
        functions.put("sendfakesign", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var position = (Vector) pins.values[1];
            var content = (List<String>) pins.values[2];
            if(content.size() == 4){
                final List<String> translatedContent = new ArrayList<>();
                for(String c : content) {
                    translatedContent.add(ColorUtils.color(c));
                }
                player.sendSignChange(position.getLocation(player.getWorld()), translatedContent.toArray(new String[4]));
            }
            return new Pins();
        });
        // The yaw sets the direction the hurt tilt appears to come from.
        functions.put("sendfakehurt", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var yaw = (Double) pins.values[1];
            player.sendHurtAnimation(yaw.floatValue());
            return new Pins();
        });
        // Adds one extra completion suggestion for this player's chat input.
        functions.put("addchatcompletions", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var completion = (String) pins.values[1];
            player.addCustomChatCompletions(Collections.singleton(completion));
            return new Pins();
        });
        functions.put("removechatcompletions", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var completion = (String) pins.values[1];
            player.removeCustomChatCompletions(Collections.singleton(completion));
            return new Pins();
        });
        // Allowing flight lets the player start flying; it does not make them fly.
        functions.put("setallowflight", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Boolean) pins.values[1];
            player.setAllowFlight(value);
            return new Pins();
        });
        functions.put("playerallowflight", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getAllowFlight());
        });

        // setFlying(true) throws IllegalArgumentException unless the player is allowed to fly, so
        // setallowflight must run first.
        functions.put("setflying", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Boolean) pins.values[1];
            player.setFlying(value);
            return new Pins();
        });
        functions.put("isflying", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isFlying());
        });
        // Hiding is tracked per plugin, so only showentity from this plugin can undo it.
        functions.put("hideentity", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var entity = (org.bukkit.entity.Entity) pins.values[1];
            player.hideEntity(Main.INSTANCE, entity);
            return new Pins();
        });
        functions.put("showentity", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var entity = (org.bukkit.entity.Entity) pins.values[1];
            player.showEntity(Main.INSTANCE, entity);
            return new Pins();
        });
        // Values outside -1 to 1 are ignored, because Bukkit throws IllegalArgumentException for
        // speeds beyond that range.
        functions.put("setflyspeed", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            if(value >= -1 && value <= 1){
                player.setFlySpeed(value.floatValue());
            }
            return new Pins();
        });
        functions.put("getflyspeed", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getFlySpeed());
        });
        // Uses the same -1 to 1 guard as setflyspeed.
        functions.put("setwalkspeed", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Double) pins.values[1];
            if(value >= -1 && value <= 1){
                player.setWalkSpeed(value.floatValue());
            }
            return new Pins();
        });
        functions.put("getwalkspeed", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins((double)player.getWalkSpeed());
        });
        // For a Player object, this turns false once that session has disconnected.
        functions.put("isonline", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isOnline());
        });
        functions.put("setwhitelisted", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var value = (Boolean) pins.values[1];
            player.setWhitelisted(value);
            return new Pins();
        });
        functions.put("iswhitelisted", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isWhitelisted());
        });
        // Falls back to the current location when the player has never died. Outputs the vector
        // first and then the world, the reverse of playerspawnpoint.
        functions.put("playerlastdeathlocation", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var lastDeathLocation = player.getLastDeathLocation();
            if(lastDeathLocation == null){
                lastDeathLocation = player.getLocation();
            }
            return new Pins(new Vector(lastDeathLocation), lastDeathLocation.getWorld());
        });
        // The ender chest inventory is live; item nodes change it directly.
        functions.put("playerenderchest", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.getEnderChest());
        });
        // A null location opens the table at the player's position, and force true opens it
        // without a real crafting table.
        functions.put("openworkbench", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            player.openWorkbench(null, true);
            return new Pins();
        });
        // wakeup throws IllegalStateException when the player is not sleeping, hence the check.
        // The argument false leaves the spawn point unchanged.
        functions.put("playerwakeup", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            if(player.isSleeping()){
                player.wakeup(false);
            }
            return new Pins();
        });
        functions.put("isblocking", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            return new Pins(player.isBlocking());
        });
        // dropAll true drops the whole held stack, false drops one item. updateInventory then
        // resends the inventory so the client shows the change.
        functions.put("playerdropitem", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var dropAll = (Boolean) pins.values[1];
            player.dropItem(dropAll);
            player.updateInventory();
            return new Pins();
        });

        // getOfflinePlayer always returns an object, so a well-formed UUID outputs the online
        // state with an OfflinePlayer. A malformed UUID gives (false, null).
        functions.put("getplayer", (pins) -> {
            String str = (String) pins.values[0];
            UUID uuid;
            try{
                uuid = UUID.fromString(str);
            }catch (IllegalArgumentException e){
                return new Pins(false, null);
            }
            var player = Bukkit.getOfflinePlayer(uuid);
            if(player.isOnline()){
                return new Pins(true, player);
            }else{
                return new Pins(false, player);
            }
        });
        // Looks only among online players; no match gives (false, null).
        functions.put("getplayerbyname", (pins) -> {
            String str = (String) pins.values[0];
            var player = org.bukkit.Bukkit.getPlayer(str);
            if(player == null){
                return new Pins(false, null);
            }else{
                return new Pins(true, player);
            }
        });
        // The key string is parsed with NamespacedKey.fromString, for example "minecraft:torch".
        functions.put("discoverrecipe", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            String str = (String) pins.values[1];
            player.discoverRecipe(org.bukkit.NamespacedKey.fromString(str));
            return new Pins();
        });

        // Builds a vector from three text pins; Float.parseFloat throws NumberFormatException on
        // malformed input, unlike stringtovect.
        functions.put("newvect", (pins) -> {
            Float x = Float.parseFloat((String) pins.values[0]);
            Float y = Float.parseFloat((String) pins.values[1]);
            Float z = Float.parseFloat((String) pins.values[2]);
            return new Pins(new Vector(x, y, z));
        });
        // Adds component by component; diffvect subtracts the second vector from the first.
        functions.put("sumvect", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(new Vector(vect1[0] + vect2[0], vect1[1] + vect2[1], vect1[2] + vect2[2]));
        });
        functions.put("diffvect", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(new Vector(vect1[0] - vect2[0], vect1[1] - vect2[1], vect1[2] - vect2[2]));
        });
        // Multiplies component by component, not a dot or cross product: (1,2,3) times (2,2,0)
        // gives (2,4,0).
        functions.put("mulvect", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(new Vector(vect1[0] * vect2[0], vect1[1] * vect2[1], vect1[2] * vect2[2]));
        });
        // Euclidean distance computed in double from float components; (0,0,0) to (3,4,0) gives 5.
        functions.put("distancevect", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(Math.sqrt(Math.pow(vect2[0] - vect1[0], 2) + Math.pow(vect2[1] - vect1[1], 2) + Math.pow(vect2[2] - vect1[2], 2)));
        });
        // Skips the square root, so it compares distances more cheaply: (0,0,0) to (3,4,0) gives
        // 25.
        functions.put("sqddistancevect", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(Math.pow(vect2[0] - vect1[0], 2) + Math.pow(vect2[1] - vect1[1], 2) + Math.pow(vect2[2] - vect1[2], 2));
        });
        // Returns MathUtil.angleBetween of the two raw component arrays.
        functions.put("anglebetweenvectors", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float[] vect2 = ((Vector) pins.values[1]).values;
            return new Pins(MathUtil.angleBetween(vect1, vect2));
        });
        // Same result as newvect but from number pins, narrowed to float.
        functions.put("createvect", (pins) -> {
            var x = (Double) pins.values[0];
            var y = (Double) pins.values[1];
            var z = (Double) pins.values[2];
            return new Pins(new Vector(x, y, z));
        });
        // Widens each float component to double as three separate number outputs.
        functions.put("getcomponentsvect", (pins) -> {
            float[] vect = ((Vector) pins.values[0]).values;
            return new Pins((double)vect[0], (double)vect[1], (double)vect[2]);
        });
        // Joins the float components with single spaces, for example "1.0 2.5 -3.0", which
        // stringtovect reads back.
        functions.put("vecttostring", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            return new Pins(vect1[0] + " " + vect1[1] + " " + vect1[2]);
        });
        // Splits on single spaces. Exactly three parts are required, otherwise the result is the
        // zero vector. A part that fails to parse stays 0, so "1 x 3" gives (1,0,3).
        functions.put("stringtovect", (pins) -> {
            String str = (String) pins.values[0];
            String[] strs = str.split(" ");
            if(strs.length == 3){
                float[] fs = new float[3];
                for(int i = 0; i < 3; i++) {
                    try {
                        fs[i] = Float.parseFloat(strs[i]);
                    }catch (NumberFormatException e){}
                }
                return new Pins(new Vector(fs));
            }else{
                return new Pins(new Vector(0, 0, 0));
            }
        });
        // The angle is in degrees and converted to radians before rotating around the given axis.
        functions.put("rotatevect", (pins) -> {
            Vector vect = new Vector(((Vector) pins.values[0]).values);
            float[] axis = ((Vector) pins.values[1]).values;
            var angle = (Double) pins.values[2];
            return new Pins(vect.rotateVector(axis, Math.toRadians(angle)));
        });
        // Expects a unit vector, because asin of a y component beyond ±1 is NaN. (0,0,1) gives yaw
        // 0 and pitch 0, and (1,0,0) gives yaw -90, matching Minecraft's convention that negative
        // yaw faces +X.
        functions.put("vectoryawpitch", (pins) -> {
            float[] vect1 = ((Vector) pins.values[0]).values;
            float pitch = -(float) Math.toDegrees(Math.asin(vect1[1]));
            float yaw = (float) -Math.toDegrees(Math.atan2(vect1[0], vect1[2]));
            return new Pins((double)yaw, (double)pitch);
        });
        // Converts degrees to radians and builds the direction with the Vector constructor that
        // takes two angles.
        functions.put("yawpitchvector", (pins) -> {
            float yaw = ((Double) pins.values[0]).floatValue();
            float pitch = ((Double) pins.values[1]).floatValue();
            return new Pins(new Vector(Math.toRadians(yaw), Math.toRadians(pitch)));
        });

        // Flooring maps negative coordinates to the right block: x = -0.5 is block -1, where an
        // int cast would give block 0.
        functions.put("getblock", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] vect = ((Vector) pins.values[1]).values;
            return new Pins(world.getBlockAt((int) Math.floor(vect[0]), (int) Math.floor(vect[1]), (int) Math.floor(vect[2])));
        });
        // Breaks the block with normal drops, as if broken without a tool.
        functions.put("breakblock", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            block.breakNaturally();
            return new Pins();
        });
        // Drops are worked out as if the named tool had broken the block; an unknown material does
        // nothing.
        functions.put("breakwithtool", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var material = (String) pins.values[1];
            var mat = Material.getMaterial(material.replace(" ", "_").toUpperCase());
            if(mat != null) {
                block.breakNaturally(new org.bukkit.inventory.ItemStack(mat));
            }
            return new Pins();
        });
        // Sets the block to air with no drops.
        functions.put("removeblock", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            block.setType(org.bukkit.Material.AIR);
            return new Pins();
        });
        // The name is normalized to an enum constant ("stone bricks" becomes STONE_BRICKS); an
        // unknown name leaves the block unchanged.
        functions.put("settype", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var material = (String) pins.values[1];
            var mat = Material.getMaterial(material.replace(" ", "_").toUpperCase());
            if(mat != null) {
                block.setType(mat);
            }
            return new Pins();
        });
        // Lowercased material name, for example "oak_planks".
        functions.put("blocktype", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.getType().toString().toLowerCase());
        });
        functions.put("blockhardness", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins((double)block.getType().getHardness());
        });
        // A block location is its integer corner, so the output has whole-number components.
        functions.put("blockposition", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            Location loc = block.getLocation();
            return new Pins(new Vector(loc.getX(), loc.getY(), loc.getZ()));
        });
        // Outputs the facing as a unit axis vector (NORTH gives (0,0,-1)); blocks without a facing
        // give the zero vector.
        functions.put("blockdirection", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var data = block.getBlockData();
            if(data instanceof Directional dir) {
                var face = dir.getFacing();
                return new Pins(new Vector(face.getModX(), face.getModY(), face.getModZ()));
            }
            return new Pins(new Vector(0,0,0));
        });
        // Only blocks that have a facing are changed; any other block is left as it is.
        functions.put("setblockdirection", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            float[] vect = ((Vector) pins.values[1]).values;
            var data = block.getBlockData();
            if(data instanceof Directional dir) {
                // keep only the dominant axis to pick a single face
                int biggerIndex = 0;
                for(int i = 0; i < vect.length; i++) {
                    if(Math.abs(vect[i]) > Math.abs(vect[biggerIndex])) {
                        biggerIndex = i;
                    }
                }
                // This writes zeros into the input vector's own array, which this node holds by
                // reference.
                for(int i = 0; i < vect.length; i++) {
                    if(i != biggerIndex) {
                        vect[i] = 0;
                    }
                }
                // The checks run x, then y, then z. Because the largest-component search uses a
                // strict >, ties go to the earlier axis: (1,1,0) becomes EAST. A zero vector
                // leaves the facing unchanged, and a face the block does not support makes
                // setFacing throw IllegalArgumentException.
                if (vect[0] > 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.EAST);
                } else if (vect[0] < 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.WEST);
                } else if (vect[1] > 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.UP);
                } else if (vect[1] < 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.DOWN);
                } else if (vect[2] > 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.SOUTH);
                } else if (vect[2] < 0) {
                    dir.setFacing(org.bukkit.block.BlockFace.NORTH);
                }
                // getBlockData returns a copy, so the change only applies once it is written back.
                block.setBlockData(data);
            }
            return new Pins();
        });
        functions.put("blockworld", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.getWorld());
        });

        // Bisected is checked before Slab because slabs use their own type enum. True means the
        // top half or a top slab; double slabs and all other blocks read false.
        functions.put("blockhalf", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var data = block.getBlockData();
            if(data instanceof Bisected) {
                Bisected bisected = (Bisected) data;
                return new Pins(bisected.getHalf() == Bisected.Half.TOP);
            }else if(data instanceof Slab) {
                Slab slab = (Slab) data;
                return new Pins(slab.getType() == Slab.Type.TOP);
            }
            return new Pins(false);
        });
        // Sets the top half for true and the bottom for false. The data is always written back,
        // even for blocks of neither kind.
        functions.put("setblockhalf", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var value = (Boolean) pins.values[1];
            var data = block.getBlockData();
            if(data instanceof Bisected) {
                Bisected bisected = (Bisected) data;
                bisected.setHalf(value ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
            }else if(data instanceof Slab) {
                Slab slab = (Slab) data;
                slab.setType(value ? Slab.Type.TOP : Slab.Type.BOTTOM);
            }
            block.setBlockData(data);
            return new Pins();
        });

        // Connects a multiple-facing block such as a fence or pane to each solid neighbour. Any
        // neighbour that also has multiple faces gets its opposite face switched on, so both sides
        // join. Faces are only ever turned on, never off.
        functions.put("updateblock", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var data = block.getBlockData();
            if(data instanceof MultipleFacing) {
                MultipleFacing multiple = (MultipleFacing) data;
                for(org.bukkit.block.BlockFace face : multiple.getAllowedFaces()) {
                    var b = block.getRelative(face);
                    if(!b.isPassable()) {
                        multiple.setFace(face, true);
                    }
                    var d = b.getBlockData();
                    if (d instanceof MultipleFacing) {
                        MultipleFacing m = (MultipleFacing) d;
                        m.setFace(face.getOppositeFace(), true);
                        b.setBlockData(m);
                    }
                }
                block.setBlockData(multiple);
            }
            return new Pins();
        });
        // Offsets are truncated to int before being applied, so (1.9,0,-0.5) moves by (1,0,0).
        functions.put("adjacentblock", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            Vector r = (Vector) pins.values[1];
            return new Pins(block.getRelative((int)r.values[0], (int)r.values[1], (int)r.values[2]));
        });

        // Bounds are int-truncated corners with the maximum excluded. For example, (0,64,0) to
        // (3,66,2) fills x 0 to 2, y 64 to 65 and z 0 to 1, which is 12 blocks. A thin box with
        // equal corners fills nothing.
        functions.put("fillblocks", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] v1 = ((Vector) pins.values[1]).values;
            float[] v2 = ((Vector) pins.values[2]).values;
            var type = (String) pins.values[3];
            var mat = Material.getMaterial(type.replace(" ", "_").toUpperCase());
            if(mat != null){
                for(int x = (int) Math.min(v1[0], v2[0]), max0 = (int) Math.max(v1[0], v2[0]); x < max0; x++) {
                    for(int y = (int) Math.min(v1[1], v2[1]), max1 = (int) Math.max(v1[1], v2[1]); y < max1; y++) {
                        for(int z = (int) Math.min(v1[2], v2[2]), max2 = (int) Math.max(v1[2], v2[2]); z < max2; z++) {
                            world.getBlockAt(x, y, z).setType(mat);
                        }
                    }
                }
            }
            return new Pins();
        });

        // getState snapshots the block, and a Container snapshot's inventory gives access to its
        // contents. Non-containers give (false, null).
        functions.put("blockinventory", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var data = block.getState();
            if(data instanceof Container){
                var container = (Container) data;
                return new Pins(true, container.getInventory());
            }
            return new Pins(false, null);
        });
        // Uses the same corner rules as fillblocks and changes only blocks currently of the first
        // type. If either name is unknown, the node does nothing.
        functions.put("replaceblocks", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] v1 = ((Vector) pins.values[1]).values;
            float[] v2 = ((Vector) pins.values[2]).values;
            var from = (String) pins.values[3];
            var to = (String) pins.values[4];
            var matfrom = Material.getMaterial(from.replace(" ", "_").toUpperCase());
            var matto = Material.getMaterial(to.replace(" ", "_").toUpperCase());

            if(matfrom != null && matto != null){
                for(int x = (int) Math.min(v1[0], v2[0]), max0 = (int) Math.max(v1[0], v2[0]); x < max0; x++) {
                    for(int y = (int) Math.min(v1[1], v2[1]), max1 = (int) Math.max(v1[1], v2[1]); y < max1; y++) {
                        for(int z = (int) Math.min(v1[2], v2[2]), max2 = (int) Math.max(v1[2], v2[2]); z < max2; z++) {
                            var b = world.getBlockAt(x, y, z);
                            if(b.getType() == matfrom){
                                b.setType(matto);
                            }
                        }
                    }
                }
            }
            return new Pins();
        });
        // The four block predicates below read the block's current live state.
        functions.put("isblockempty", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.isEmpty());
        });
        functions.put("isblockliquid", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.isLiquid());
        });
        functions.put("isblockpassable", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.isPassable());
        });
        functions.put("isblockpowered", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            return new Pins(block.isBlockPowered());
        });

        functions.put("setsigntext", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var front = (Boolean) pins.values[1];
            var line = ((Double) pins.values[2]).intValue();
            var text = (String) pins.values[3];
            if(line < 0 || line > 3) line = 0;
            if(block.getState() instanceof org.bukkit.block.Sign sign){
                try {
                    // NoSuchFieldError is caught for server APIs without sign sides, and the node
                    // then does nothing.
                    sign.getSide(front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK).setLine(line, text);
                    // getState returns a snapshot, so update() must run to apply the text to the
                    // world.
                    sign.update();
                }catch (NoSuchFieldError ignored) {}
            }
            return new Pins();
        });
        // Uses the same side and line rules as setsigntext; a non-sign block or a missing side API
        // gives "".
        functions.put("getsigntext", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var front = (Boolean) pins.values[1];
            var line = ((Double) pins.values[2]).intValue();
            var text = "";
            if(line < 0 || line > 3) line = 0;
            if(block.getState() instanceof org.bukkit.block.Sign sign){
                try {
                    text = sign.getSide(front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK).getLine(line);
                }catch (NoSuchFieldError ignored) {}
            }
            return new Pins(text);
        });
        functions.put("setsigndata", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var front = (Boolean) pins.values[1];
            var color = (String) pins.values[2];
            var glowing = (Boolean) pins.values[3];
            var waxed = (Boolean) pins.values[4];
            if(block.getState() instanceof org.bukkit.block.Sign sign){
                try {
                    var side = sign.getSide(front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK);
                    try {
                        // An unknown dye name leaves the current colour; the glow and wax settings
                        // are still applied.
                        side.setColor(DyeColor.valueOf(color.toUpperCase()));
                    }catch (IllegalArgumentException ignored) {}
                    side.setGlowingText(glowing);
                    try {
                        // Where setWaxed does not exist, waxed is stored by making the sign not
                        // editable instead.
                        sign.setWaxed(waxed);
                    }catch (NoSuchMethodError ignored) {
                        sign.setEditable(!waxed);
                    }
                    sign.update();
                }catch (NoSuchFieldError ignored) {}
            }
            return new Pins();
        });
        // Outputs the colour enum name, glowing state and waxed state; anything else gives "",
        // false, false.
        functions.put("getsigndata", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var front = (Boolean) pins.values[1];
            if(block.getState() instanceof org.bukkit.block.Sign sign){
                try {
                    var side = sign.getSide(front ? org.bukkit.block.sign.Side.FRONT : org.bukkit.block.sign.Side.BACK);
                    return new Pins(side.getColor().toString(), side.isGlowingText(), sign.isWaxed());
                }catch (NoSuchFieldError ignored) {}
            }
            return new Pins("", false, false);
        });

        // Pin order is range, count, player range, min delay, max delay, max nearby, all truncated
        // to int. The entity pin supplies only the template of what spawns.
        functions.put("setspawnerdata", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var entity = (org.bukkit.entity.Entity) pins.values[1];
            var range = ((Double) pins.values[2]).intValue();
            var count = ((Double) pins.values[3]).intValue();
            var playerRange = ((Double) pins.values[4]).intValue();
            var minDelay = ((Double) pins.values[5]).intValue();
            var maxDelay = ((Double) pins.values[6]).intValue();
            var maxNearby = ((Double) pins.values[7]).intValue();
            if(block.getState() instanceof org.bukkit.block.CreatureSpawner spawner){
                try {
                    // Where snapshot spawning is missing, only the entity type is copied, so the
                    // template's custom data is lost.
                    spawner.setSpawnedEntity(entity.createSnapshot());
                }catch (NoSuchMethodError e){
                    spawner.setSpawnedType(entity.getType());
                }
                spawner.setRequiredPlayerRange(playerRange);
                spawner.setSpawnCount(count);
                spawner.setSpawnRange(range);
                spawner.setMinSpawnDelay(minDelay);
                spawner.setMaxSpawnDelay(maxDelay);
                spawner.setMaxNearbyEntities(maxNearby);
                // As with signs, the spawner snapshot only reaches the world through update().
                spawner.update();
            }
            return new Pins();
        });
        // The first output says whether a spawn type is set; the rest mirror setspawnerdata's
        // numeric pins in the same order.
        functions.put("getspawnerdata", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            if(block.getState() instanceof org.bukkit.block.CreatureSpawner spawner){
                String entityType = null;
                try {
                    if(spawner.getSpawnedEntity() != null){
                        entityType = spawner.getSpawnedEntity().getEntityType().toString();
                    }
                }catch (NoSuchMethodError ignored) {
                    if(spawner.getSpawnedType() != null){
                        entityType = spawner.getSpawnedType().toString();
                    }
                }
                return new Pins(entityType != null, entityType != null ? entityType : "", (double)spawner.getSpawnRange(), (double)spawner.getSpawnCount(), (double)spawner.getRequiredPlayerRange(), (double)spawner.getMinSpawnDelay(), (double)spawner.getMaxSpawnDelay(), (double)spawner.getMaxNearbyEntities());
            }
            return new Pins(false, "", 0d, 0d, 0d, 0d, 0d, 0d);
        });
        // Spawns one entity from the spawner's template at the given position, without waiting for
        // the spawner's own timer.
        functions.put("spawnspawnerentity", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var position = (Vector) pins.values[1];
            var world = (org.bukkit.World) pins.values[2];
            if(block.getState() instanceof org.bukkit.block.CreatureSpawner spawner){
                try {
                    if(spawner.getSpawnedEntity() != null){
                        spawner.getSpawnedEntity().createEntity(position.getLocation(world));
                    }
                }catch (NoSuchMethodError ignored) {
                    if(spawner.getSpawnedType() != null){
                        world.spawnEntity(position.getLocation(world), spawner.getSpawnedType());
                    }
                }
            }
            return new Pins();
        });

        // Degrees map to 45° steps: 135 / 45 = 3, and 3 % 8 = 3, which selects CLOCKWISE_135; 360
        // wraps to NONE.
        functions.put("setitemframe", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            var visible = (Boolean) pins.values[2];
            var fixed = (Boolean) pins.values[3];
            var degrees = (Double) pins.values[4];
            if(entity instanceof ItemFrame frame){
                frame.setItem(item);
                frame.setVisible(visible);
                frame.setFixed(fixed);
                frame.setRotation(Rotation.values()[(degrees.intValue() / 45) % 8]);
            }
            return new Pins();
        });
        // The rotation's ordinal times 45 gives back degrees, so CLOCKWISE_135 outputs 135 and
        // round-trips with setitemframe. Non-frames output false and defaults.
        functions.put("getitemframe", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            if(entity instanceof ItemFrame frame){
                return new Pins(true, frame.getItem(), frame.isVisible(), frame.isFixed(), (double)(frame.getRotation().ordinal() * 45));
            }
            return new Pins(false, null, false, false, 0d);
        });

        // Unlike fillblocks, both corners are included: (0,64,0) to (3,66,2) adds 4 × 3 × 3 = 36
        // positions.
        functions.put("getblockvolume", (pins) -> {
            final float[] pos1 = ((Vector) pins.values[0]).values;
            final float[] pos2 = ((Vector) pins.values[1]).values;

            // Int casts truncate toward zero, so -0.5 becomes 0 rather than -1.
            int minX = Math.min((int) pos1[0], (int) pos2[0]);
            int minY = Math.min((int) pos1[1], (int) pos2[1]);
            int minZ = Math.min((int) pos1[2], (int) pos2[2]);


            int maxX = Math.max((int) pos1[0], (int) pos2[0]);
            int maxY = Math.max((int) pos1[1], (int) pos2[1]);
            int maxZ = Math.max((int) pos1[2], (int) pos2[2]);

            var volume = new BlockVolume();
            for(int x = minX; x <= maxX; x++){
                for(int y = minY; y <= maxY; y++){
                    for(int z = minZ; z <= maxZ; z++){
                        volume.addBlock(x, y, z);
                    }
                }
            }
            return new Pins(volume);
        });
        functions.put("emptyblockvolume", (pins) -> {
            return new Pins(new BlockVolume());
        });
        // Coordinates are truncated to int, the same way getblockvolume does it.
        functions.put("addblocktovolume", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            final float[] pos = ((Vector) pins.values[1]).values;
            volume.addBlock((int) pos[0], (int) pos[1], (int) pos[2]);
            return new Pins();
        });
        functions.put("removeblocktovolume", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            final float[] pos = ((Vector) pins.values[1]).values;
            volume.removeBlock((int) pos[0], (int) pos[1], (int) pos[2]);
            return new Pins();
        });
        // Runs the downstream outputs once per stored position, in the iteration order of
        // volume.blocks. Each run first overwrites this node's result with the current block.
        specialFunctions.put("foreachblockvolume", (payload) -> {
            var volume = (BlockVolume) payload.inputPins.values[0];
            var world = (org.bukkit.World) payload.inputPins.values[1];
            for(var vi : volume.blocks){
                var block = world.getBlockAt(vi.x, vi.y, vi.z);
                if(block == null)continue;
                // Storing the result under payload.instance before each pass lets the downstream
                // nodes read the current block as this node's output.
                payload.execution.put(payload.instance, new Pins(block));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            }
        });
        functions.put("volumecontains", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            final float[] pos = ((Vector) pins.values[1]).values;
            return new Pins(volume.containsBlock((int) pos[0], (int) pos[1], (int) pos[2]));
        });
        functions.put("blockvolumesize", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            return new Pins((double)volume.size());
        });
        // Returns the string clipboard from BlockVolume.copy for the block's world and
        // coordinates.
        functions.put("copyblockvolume", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            var block = (org.bukkit.block.Block) pins.values[1];
            String clipped = volume.copy(block.getWorld(), block.getX(), block.getY(), block.getZ());
            return new Pins(clipped);
        });
        // Places a clipboard string from copyblockvolume relative to the target block's
        // coordinates in its world.
        functions.put("pasteblockvolume", (pins) -> {
            var block = (org.bukkit.block.Block) pins.values[0];
            var clipped = (String) pins.values[1];
            BlockVolume.paste(block.getWorld(), block.getX(), block.getY(), block.getZ(), clipped);
            return new Pins();
        });
        // Java-serializes the volume and Base64-encodes it; an IOException gives "".
        functions.put("blockvolumetotext", (pins) -> {
            var volume = (BlockVolume) pins.values[0];
            try (var bo = new ByteArrayOutputStream();
                 var so = new ObjectOutputStream(bo)) {
                so.writeObject(volume);
                so.flush();
                return new Pins(Base64.getEncoder().encodeToString(bo.toByteArray()));
            } catch (IOException ignored) {}
            return new Pins("");
        });
        // Base64.getDecoder rejects non-Base64 text with IllegalArgumentException, which is not
        // among the caught types. Decode and class failures return an empty volume.
        functions.put("texttoblockvolume", (pins) -> {
            var str = (String) pins.values[0];
            byte[] b = Base64.getDecoder().decode(str);
            try(ByteArrayInputStream bi = new ByteArrayInputStream(b);){
                var si = objectInput(bi);
                return new Pins(BlockVolume.class.cast(si.readObject()));
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {}
            return new Pins(new BlockVolume());
        });
        functions.put("joinblockvolumes", (pins) -> {
            BlockVolume volume1 = (BlockVolume) pins.values[0];
            BlockVolume volume2 = (BlockVolume) pins.values[1];
            return new Pins(volume1.join(volume2));
        });

        // Parses text to a number, then outputs true for anything other than 0: "0" gives false
        // and "2.5" gives true.
        functions.put("booleanvalue", (pins) -> {
            var num = Double.valueOf((String) pins.values[0]);
            return new Pins(num != 0);
        });
        functions.put("lessthan", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 < num2);
        });
        functions.put("greaterthan", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 > num2);
        });
        // Exact double comparison, so 0.1 + 0.2 does not equal 0.3; round with roundnumber first
        // when exact equality matters.
        functions.put("equalto", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1.doubleValue() == num2.doubleValue());
        });
        // Ignores case: "Hello" equals "hello".
        functions.put("equalstext", (pins) -> {
            var str1 = (String) pins.values[0];
            var str2 = (String) pins.values[1];
            return new Pins(str1.equalsIgnoreCase(str2));
        });
        // Case-sensitive substring test; an empty second string always matches.
        functions.put("containstext", (pins) -> {
            var str1 = (String) pins.values[0];
            var str2 = (String) pins.values[1];
            return new Pins(str1.contains(str2));
        });

        functions.put("logicand", (pins) -> {
            var b1 = (Boolean) pins.values[0];
            var b2 = (Boolean) pins.values[1];
            return new Pins(b1 && b2);
        });
        functions.put("logicor", (pins) -> {
            var b1 = (Boolean) pins.values[0];
            var b2 = (Boolean) pins.values[1];
            return new Pins(b1 || b2);
        });
        functions.put("logicnot", (pins) -> {
            var b1 = (Boolean) pins.values[0];
            return new Pins(!b1);
        });
        // Outputs "true" or "false".
        functions.put("booleantotext", (pins) -> {
            var b1 = (Boolean) pins.values[0];
            return new Pins(b1.toString());
        });

        // Double.parseDouble throws on malformed text; texttonumber is the tolerant version.
        functions.put("newnumber", (pins) -> {
            var num = Double.parseDouble((String) pins.values[0]);
            return new Pins(num);
        });
        // Result lies in [min, max): 5 to 10 with a random value of 0.5 gives 7.5. If min exceeds
        // max the range flips and the result falls in (max, min].
        functions.put("randomnumber", (pins) -> {
            var min = (Double) pins.values[0];
            var max = (Double) pins.values[1];
            return new Pins(min + (Math.random() * (max - min)));
        });
        // Uses the same formula as randomnumber.
        functions.put("randomnumber2", (pins) -> {
            var min = (Double) pins.values[0];
            var max = (Double) pins.values[1];
            return new Pins(min + (Math.random() * (max - min)));
        });
        functions.put("incrementnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(num1 + 1);
        });
        functions.put("decrementnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(num1 - 1);
        });
        functions.put("sumnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 + num2);
        });
        functions.put("diffnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 - num2);
        });
        functions.put("mulnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 * num2);
        });
        // Double division: dividing by 0 gives Infinity, or NaN for 0/0, rather than throwing.
        functions.put("rationumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 / num2);
        });
        functions.put("powernumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(Math.pow(num1, num2));
        });
        // A negative input gives NaN.
        functions.put("sqrtnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(Math.sqrt(num1));
        });
        // Java's % keeps the sign of the dividend: -7 % 3 gives -1, not 2.
        functions.put("modulusnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(num1 % num2);
        });
        functions.put("maxnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(Math.max(num1, num2));
        });
        functions.put("minnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            var num2 = (Double) pins.values[1];
            return new Pins(Math.min(num1, num2));
        });
        functions.put("absnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(Math.abs(num1));
        });
        functions.put("floornumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(Math.floor(num1));
        });
        functions.put("ceilnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins(Math.ceil(num1));
        });
        // Math.round rounds halves up: 2.5 gives 3, and -2.5 gives -2.
        functions.put("roundnumber", (pins) -> {
            var num1 = (Double) pins.values[0];
            return new Pins((double)Math.round(num1));
        });
        // Whole numbers lose their ".0": 3.0 gives "3" and 2.5 gives "2.5". Values beyond the long
        // range are clamped by longValue.
        functions.put("numbertotext", (pins) -> {
            var number = (Double) pins.values[0];
            if(Math.floor(number) == number){
                return new Pins(String.valueOf(number.longValue()));
            }
            return new Pins(number.toString());
        });
        // Empty or unparsable text gives 0 instead of failing.
        functions.put("texttonumber", (pins) -> {
            var number = (String) pins.values[0];
            if(!number.isEmpty()){
                try {
                    return new Pins(Double.parseDouble(number));
                }catch (NumberFormatException ignored){
                    return new Pins(0d);
                }
            }
            return new Pins(0d);
        });

        // The name is lowercased and trimmed. "minecraft:speed" splits into namespace and key,
        // while "speed" gets the minecraft namespace. Duration is in ticks and amplifier 0 is
        // level I; both text pins must parse as numbers.
        functions.put("neweffect", (pins) -> {
            String effect = ((String) pins.values[0]).toLowerCase().strip();
            Double duration = Double.parseDouble((String) pins.values[1]);
            Double amplifier = Double.parseDouble((String) pins.values[2]);
            String[] effects = effect.split(":");
            NamespacedKey key;
            if(effects.length == 2) {
                key = new NamespacedKey(effects[0], effects[1]);
            }else{
                key = NamespacedKey.minecraft(effect);
            }
            PotionEffectType type = PotionEffectType.getByKey(key);
            if(type != null){
                return new Pins(new PotionEffect(type, duration.intValue(), amplifier.intValue()));
            }else{
                // An unknown type gives a fixed fallback effect with 0 duration and amplifier, so
                // the output pin is never null.
                return new Pins(new PotionEffect(PotionEffectType.getById(1), 0, 0));
            }
        });
        // Adds the ambient, particles and icon flags; the fallback for an unknown type is the same
        // as in neweffect.
        functions.put("neweffect2", (pins) -> {
            String effect = ((String) pins.values[0]).toLowerCase().strip();
            Double duration = Double.parseDouble((String) pins.values[1]);
            Double amplifier = Double.parseDouble((String) pins.values[2]);
            var ambient = (Boolean) pins.values[3];
            var particles = (Boolean) pins.values[4];
            var icon = (Boolean) pins.values[5];
            String[] effects = effect.split(":");
            NamespacedKey key;
            if(effects.length == 2) {
                key = new NamespacedKey(effects[0], effects[1]);
            }else{
                key = NamespacedKey.minecraft(effect);
            }
            PotionEffectType type = PotionEffectType.getByKey(key);
            if(type != null){
                return new Pins(new PotionEffect(type, duration.intValue(), amplifier.intValue(), ambient, particles, icon));
            }else{
                return new Pins(new PotionEffect(PotionEffectType.getById(1), 0, 0));
            }
        });
        // Adds the effect on non-living entities is skipped.
        functions.put("addeffect", (pins) -> {
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            var effect = (PotionEffect) pins.values[1];
            if(ent instanceof LivingEntity livingEntity) {
                livingEntity.addPotionEffect(effect);
            }
            return new Pins();
        });
        // Uses the overload whose second argument is force.
        functions.put("seteffect", (pins) -> {
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            var effect = (PotionEffect) pins.values[1];
            if(ent instanceof LivingEntity livingEntity) {
                livingEntity.addPotionEffect(effect, true);
            }
            return new Pins();
        });
        // Looks the type up with getByName on the text as given, so it expects Bukkit's legacy
        // type names, not the namespaced keys neweffect accepts.
        functions.put("removeeffect", (pins) -> {
            org.bukkit.entity.Entity ent = (org.bukkit.entity.Entity) pins.values[0];
            String effect = (String) pins.values[1];
            PotionEffectType type = PotionEffectType.getByName(effect);
            if(type != null && ent instanceof LivingEntity livingEntity) {
                livingEntity.removePotionEffect(type);
            }
            return new Pins();
        });
        // Iterates a snapshot of the active effects and removes each type.
        functions.put("cleareffects", (pins) -> {
            org.bukkit.entity.Entity ent = (org.bukkit.entity.Entity) pins.values[0];
            if(ent instanceof LivingEntity livingEntity) {
                for(PotionEffect active : livingEntity.getActivePotionEffects()) {
                    livingEntity.removePotionEffect(active.getType());
                }
            }
            return new Pins();
        });
        // A missing effect gives the same type with 0 duration and amplifier; an unknown name or
        // non-living entity gives the fixed fallback effect.
        functions.put("geteffect", (pins) -> {
            org.bukkit.entity.Entity ent = (org.bukkit.entity.Entity) pins.values[0];
            String effect = (String) pins.values[1];
            PotionEffectType type = PotionEffectType.getByName(effect);
            if(type != null && ent instanceof LivingEntity livingEntity) {
                PotionEffect potion = livingEntity.getPotionEffect(type);
                if(potion != null){
                    return new Pins(potion);
                }else{
                    return new Pins(new PotionEffect(type, 0, 0));
                }
            }else{
                return new Pins(new PotionEffect(PotionEffectType.getById(1), 0, 0));
            }
        });
        // Duration in ticks; effectamplifier returns the level minus one.
        functions.put("effectduration", (pins) -> {
            PotionEffect effect = (PotionEffect) pins.values[0];
            return new Pins((double)effect.getDuration());
        });
        functions.put("effectamplifier", (pins) -> {
            PotionEffect effect = (PotionEffect) pins.values[0];
            return new Pins((double)effect.getAmplifier());
        });
        // The second argument true replaces any custom effect of the same type. Items without
        // meta, or whose meta is not potion meta, are ignored.
        functions.put("setpotioneffect", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var effect = (PotionEffect) pins.values[1];
            if(!item.hasItemMeta()){
                return new Pins();
            }
            var meta = item.getItemMeta();
            if(meta instanceof PotionMeta pmeta){
                pmeta.addCustomEffect(effect, true);
                item.setItemMeta(pmeta);
            }
            return new Pins();
        });
        // Custom effects only: the first one of the requested type, else a zero-length effect of
        // that type. Items without potion meta, or an unknown name, give the fixed fallback.
        functions.put("getpotioneffect", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String effect = (String) pins.values[1];
            PotionEffectType type = PotionEffectType.getByName(effect);
            if(!item.hasItemMeta()){
                return new Pins(new PotionEffect(PotionEffectType.getById(1), 0, 0));
            }
            var meta = item.getItemMeta();
            if(type != null && meta instanceof PotionMeta pmeta){
                if(!pmeta.hasCustomEffects()){
                    return new Pins(new PotionEffect(type, 0, 0));
                }
                PotionEffect potion = pmeta.getCustomEffects().stream()
                        .filter(e -> e.getType().equals(type))
                        .findFirst()
                        .orElse(null);
                if(potion != null){
                    return new Pins(potion);
                }else{
                    return new Pins(new PotionEffect(type, 0, 0));
                }
            }else{
                return new Pins(new PotionEffect(PotionEffectType.getById(1), 0, 0));
            }
        });
        // Removes only the custom effect of that type; the base potion type stays.
        functions.put("removepotioneffect", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String effect = (String) pins.values[1];
            PotionEffectType type = PotionEffectType.getByName(effect);
            if(!item.hasItemMeta()){
                return new Pins();
            }
            var meta = item.getItemMeta();
            if(type != null && meta instanceof PotionMeta pmeta){
                pmeta.removeCustomEffect(type);
                item.setItemMeta(pmeta);
            }
            return new Pins();
        });
        // "minecraft:strong_swiftness" becomes STRONG_SWIFTNESS. valueOf throws
        // IllegalArgumentException for unknown names instead of returning null.
        functions.put("setbasepotiontype", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var effect = (String) pins.values[1];
            PotionType type = PotionType.valueOf(effect.replace("minecraft:", "").toUpperCase().replace(" ", "_"));
            if(type == null) return new Pins();
            if(!item.hasItemMeta()) return new Pins();

            var meta = item.getItemMeta();
            if(meta instanceof PotionMeta pmeta){
                try {
                    pmeta.setBasePotionType(type);
                    item.setItemMeta(pmeta);
                }catch (NoSuchMethodError e) {}
            }
            return new Pins();
        });
        // Outputs whether a base type exists and its enum name. NoSuchMethodError is caught for
        // APIs without base-type access.
        functions.put("getbasepotiontype", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            if(!item.hasItemMeta()) return new Pins(false, "");

            var meta = item.getItemMeta();
            if(meta instanceof PotionMeta pmeta){
                try {
                    if(!pmeta.hasBasePotionType()) return new Pins(false, "");
                    return new Pins(true, pmeta.getBasePotionType().toString());
                }catch (NoSuchMethodError e) {}
            }
            return new Pins(false, "");
        });
        // Accepts hex with or without "#": "#FF8800" parses to 0xFF8800. Parsing happens before
        // the meta check, so malformed hex throws even for items without meta.
        functions.put("setpotioncolor", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var color = (String) pins.values[1];
            Color col = Color.fromRGB(Integer.parseInt(color.replace("#", ""), 16));
            if(!item.hasItemMeta()){
                return new Pins();
            }
            var meta = item.getItemMeta();
            if(meta instanceof PotionMeta pmeta){
                pmeta.setColor(col);
                item.setItemMeta(pmeta);
            }
            return new Pins();
        });
        // Masks to 24 bits and formats as six uppercase hex digits, for example "#FF8800", the
        // form setpotioncolor accepts.
        functions.put("getpotioncolor", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            if(!item.hasItemMeta()){
                return new Pins("");
            }
            var meta = item.getItemMeta();
            if(meta instanceof PotionMeta pmeta){
                if(!pmeta.hasColor()){
                    return new Pins("");
                }
                Color col = pmeta.getColor();
                String color = String.format("#%06X", (0xFFFFFF & col.asRGB()));
                return new Pins(color);
            }
            return new Pins("");
        });

        functions.put("newtext", (pins) -> {
            return new Pins(pins.values[0]);
        });
        // Plain literal replacement of every occurrence; no regex is involved.
        functions.put("textreplace", (pins) -> {
            var text = (String) pins.values[0];
            var seq1 = (String) pins.values[1];
            var seq2 = (String) pins.values[2];
            return new Pins(text.replace(seq1, seq2));
        });
        functions.put("textconcat", (pins) -> {
            var text1 = (String) pins.values[0];
            var text2 = (String) pins.values[1];
            return new Pins(text1.concat(text2));
        });
        // Indices are truncated and must satisfy 0 <= start <= end <= length, because
        // String.substring throws otherwise. "minecraft" with 0 and 4 gives "mine".
        functions.put("textsubstring", (pins) -> {
            var text = (String) pins.values[0];
            var start = (Double) pins.values[1];
            var end = (Double) pins.values[2];
            return new Pins(text.substring(start.intValue(), end.intValue()));
        });
        // The count is compared as a double, so 2.5 repeats the text three times (i = 0, 1, 2); 0
        // or a negative count gives "".
        functions.put("textrepeat", (pins) -> {
            var text = (String) pins.values[0];
            var times = (Double) pins.values[1];
            final StringBuilder builder = new StringBuilder();
            for(int i = 0; i < times; i++){
                builder.append(text);
            }
            return new Pins(builder.toString());
        });
        // Outputs -1 when the sequence is absent.
        functions.put("textindexof", (pins) -> {
            var text = (String) pins.values[0];
            var seq = (String) pins.values[1];
            return new Pins((double)text.indexOf(seq));
        });
        functions.put("textlength", (pins) -> {
            var text = (String) pins.values[0];
            return new Pins((double)text.length());
        });
        functions.put("lowercasetext", (pins) -> {
            var text = (String) pins.values[0];
            return new Pins(text.toLowerCase());
        });
        functions.put("uppercasetext", (pins) -> {
            var text = (String) pins.values[0];
            return new Pins(text.toUpperCase());
        });
        // The length is truncated to an int before generating.
        functions.put("randomtext", (pins) -> {
            var length = (Double) pins.values[0];
            String text = RandomStringUtils.randomString(length.intValue());
            return new Pins(text);
        });
        functions.put("randomuuid", (pins) -> {
            return new Pins(UUID.randomUUID().toString());
        });
        // Replaces only the first "%s". The argument is a regex replacement string, so $ and \ in
        // it are interpreted rather than copied.
        functions.put("formattext", (pins) -> {
            var text = (String) pins.values[0];
            var arg = (String) pins.values[1];
            return new Pins(text.replaceFirst("%s", arg));
        });

        // Runs as the console sender, so no player permission checks apply; the command is given
        // without a leading slash.
        functions.put("execcommand", (pins) -> {
            var command = (String) pins.values[0];
            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), command);
            return new Pins();
        });

        // Power is the explosion strength; the flags control fire and block damage.
        functions.put("createexplosion", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var power = (Double) pins.values[2];
            var setFire = (Boolean) pins.values[3];
            var breakBlock = (Boolean) pins.values[4];
            world.createExplosion(new Location(world, vect.values[0], vect.values[1], vect.values[2]), power.floatValue(), setFire, breakBlock);
            return new Pins();
        });
        // Same as createexplosion but credits the explosion to the source entity.
        functions.put("createexplosion2", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var power = (Double) pins.values[2];
            var setFire = (Boolean) pins.values[3];
            var breakBlock = (Boolean) pins.values[4];
            var source = (org.bukkit.entity.Entity) pins.values[5];
            world.createExplosion(new Location(world, vect.values[0], vect.values[1], vect.values[2]), power.floatValue(), setFire, breakBlock, source);
            return new Pins();
        });
        // the primed TNT entity type was renamed between server versions
        functions.put("createexplosion3", (pins) -> {
            // Yield sets the blast strength of the primed TNT and fuse ticks set the delay; if
            // neither type name exists the flow stops with null.
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var yield = (Double) pins.values[2];
            var setFire = (Boolean) pins.values[3];
            var fuseTicks = (Double) pins.values[4];
            EntityType type;
            try{
                type = EntityType.valueOf("TNT");
            }catch(IllegalArgumentException ignored) {
                try {
                    type = EntityType.valueOf("PRIMED_TNT");
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            // spawnEntity with the TNT type returns a TNTPrimed entity, so the cast succeeds.
            TNTPrimed tntPrimed = (TNTPrimed) world.spawnEntity(vect.getLocation(world), type);
            tntPrimed.setFuseTicks(fuseTicks.intValue());
            tntPrimed.setIsIncendiary(setFire);
            tntPrimed.setYield(yield.floatValue());
            return new Pins(tntPrimed);
        });
        // Same as createexplosion3 but also records the source entity on the TNT.
        functions.put("createexplosion4", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var yield = (Double) pins.values[2];
            var setFire = (Boolean) pins.values[3];
            var fuseTicks = (Double) pins.values[4];
            var source = (org.bukkit.entity.Entity) pins.values[5];
            EntityType type;
            try{
                type = EntityType.valueOf("TNT");
            }catch(IllegalArgumentException ignored) {
                try {
                    type = EntityType.valueOf("PRIMED_TNT");
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            TNTPrimed tntPrimed = (TNTPrimed) world.spawnEntity(vect.getLocation(world), type);
            tntPrimed.setFuseTicks(fuseTicks.intValue());
            tntPrimed.setIsIncendiary(setFire);
            tntPrimed.setYield(yield.floatValue());
            tntPrimed.setSource(source);
            return new Pins(tntPrimed);
        });

        // The name is uppercased to an EntityType constant; an unknown name stops the flow by
        // returning null.
        functions.put("summonentity", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var type = (String) pins.values[2];
            EntityType entityType = null;
            try{
                entityType = EntityType.valueOf(type.toUpperCase().replace("minecraft:", ""));
            }catch(IllegalArgumentException ignored) {}
            if(entityType == null){
                return null;
            }
            return new Pins(world.spawnEntity(new Location(world, vect.values[0], vect.values[1], vect.values[2]), entityType));
        });
        // Outputs the dropped item entity, which can be passed to entity nodes.
        functions.put("dropitem", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var item = (org.bukkit.inventory.ItemStack) pins.values[2];
            return new Pins(world.dropItem(new Location(world, vect.values[0], vect.values[1], vect.values[2]), item));
        });

        // The world UID string is what getworld tries first.
        functions.put("worldid", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            return new Pins(world.getUID().toString());
        });
        // Tries the text as a world UID, then as a world name, and finally falls back to the
        // server's first world, so the output is never null.
        functions.put("getworld", (pins) -> {
            String str = (String) pins.values[0];
            try{
                UUID uuid = UUID.fromString(str);
                var world = org.bukkit.Bukkit.getWorld(uuid);
                if(world != null){
                    return new Pins(world);
                }
            }catch (IllegalArgumentException ignored){}
            var world = org.bukkit.Bukkit.getWorld(str);
            if(world != null){
                return new Pins(world);
            }else{
                return new Pins(org.bukkit.Bukkit.getWorlds().get(0));
            }
        });

        // Requires exactly six pins, otherwise the node does nothing. All particles spawn at one
        // point with zero spread; ParticleUtils resolves the id and builds data from the text.
        functions.put("spawnparticle", (pins) -> {
            if(pins.values.length != 6)return new Pins();
            var world = (org.bukkit.World) pins.values[0];
            float[] pos =((Vector) pins.values[1]).values;
            var particleID = (String) pins.values[2];
            var particleData = (String) pins.values[3];
            var count = (Double) pins.values[4];
            var speed = (Double) pins.values[5];
            var particle = ParticleUtils.getParticle(particleID);
            if(particle != null){
                var data = ParticleUtils.getParticleData(particle, particleData);
                world.spawnParticle(particle, new Location(world, pos[0], pos[1], pos[2]), count.intValue(), 0, 0, 0, speed.doubleValue(), data);
            }
            return new Pins();
        });
        // The offset vector sets the random spread of the particles along each axis around the
        // position.
        functions.put("spawnparticlebox", (pins) -> {
            if(pins.values.length != 7)return new Pins();
            var world = (org.bukkit.World) pins.values[0];
            float[] pos =((Vector) pins.values[1]).values;
            var particleID = (String) pins.values[2];
            var particleData = (String) pins.values[3];
            float[] offset = ((Vector) pins.values[4]).values;
            var count = (Double) pins.values[5];
            var speed = (Double) pins.values[6];
            org.bukkit.Particle particle = null;
            try {
                particle = ParticleUtils.getParticle(particleID);
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                world.spawnParticle(particle, new Location(world, pos[0], pos[1], pos[2]), count.intValue(), offset[0], offset[1], offset[2],
                        speed.doubleValue(), ParticleUtils.getParticleData(particle, particleData));
            }
            return new Pins();
        });
        // Spreads count particles evenly over distance along the normalized direction. Distance 4
        // and count 5 give a step of 1, so particles appear at 0, 1, 2, 3 and 4 blocks.
        functions.put("spawnparticleline", (pins) -> {
            if(pins.values.length != 8)return new Pins();
            var world = (org.bukkit.World) pins.values[0];
            float[] pos =((Vector) pins.values[1]).values;
            var particleID = (String) pins.values[2];
            var particleData = (String) pins.values[3];
            float[] direction = ((Vector) pins.values[4]).normalize().values;
            var distance = (Double) pins.values[5];
            var count = (Double) pins.values[6];
            var speed = (Double) pins.values[7];
            org.bukkit.Particle particle = null;
            try {
                particle = ParticleUtils.getParticle(particleID);
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                // The direction is held in a Location only so that clone, multiply and add can be
                // used; the world field plays no part in the arithmetic.
                Location dir = new Location(world, direction[0], direction[1], direction[2]);
                double increment = 0d;
                // A single particle keeps a step of 0 and appears at the start, which avoids
                // dividing by zero.
                if(count > 1d){
                    increment = distance/(count-1d);
                }
                var data = ParticleUtils.getParticleData(particle, particleData);
                for (int i = 0; i < count.intValue(); i++) {
                    Location loc = new Location(world, pos[0], pos[1], pos[2]);
                    world.spawnParticle(particle, loc.add(dir.clone().multiply(increment * i)), 1, 0, 0, 0, speed.doubleValue(), data);
                }
            }
            return new Pins();
        });
        // a count of 0 makes the offsets act as the particle's velocity
        functions.put("spawnparticledirection", (pins) -> {
            // The direction is normalized, so speed alone sets how fast each particle moves.
            if(pins.values.length != 6)return new Pins();
            var world = (org.bukkit.World) pins.values[0];
            float[] pos =((Vector) pins.values[1]).values;
            var particleID = (String) pins.values[2];
            var particleData = (String) pins.values[3];
            float[] dir = ((Vector) pins.values[4]).normalize().values;
            var speed = (Double) pins.values[5];
            org.bukkit.Particle particle = null;
            try {
                particle = ParticleUtils.getParticle(particleID);
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                world.spawnParticle(particle, new Location(world, pos[0], pos[1], pos[2]), 0, dir[0], dir[1], dir[2], speed.doubleValue(), ParticleUtils.getParticleData(particle, particleData));
            }
            return new Pins();
        });
        // Fires count particles, each tilted away from the direction by a random angle of up to ±
        // angle degrees around a random axis.
        functions.put("spawnparticledirectionrandom", (pins) -> {
            if(pins.values.length != 8)return new Pins();
            var world = (org.bukkit.World) pins.values[0];
            float[] pos =((Vector) pins.values[1]).values;
            var particleID = (String) pins.values[2];
            var particleData = (String) pins.values[3];
            float[] dir = ((Vector) pins.values[4]).normalize().values;
            var count = (Double) pins.values[5];
            var speed = (Double) pins.values[6];
            var angle = (Double) pins.values[7];
            org.bukkit.Particle particle = null;
            try {
                particle = ParticleUtils.getParticle(particleID);
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                var data = ParticleUtils.getParticleData(particle, particleData);
                for (int i = 0; i < count.intValue(); i++) {
                    Vector v = new Vector(dir);

                    // The axis components and the angle factor each come from [-1, 1), so the
                    // cone's half-width is at most the angle pin in degrees.
                    v.rotateVector(new float[]{(float) (Math.random() * 2 - 1), (float) (Math.random() * 2 - 1), (float) (Math.random() * 2 - 1)}, Math.toRadians((Math.random() * 2 - 1) * angle));
                    float[] dir2 = v.values;
                    world.spawnParticle(particle, new Location(world, pos[0], pos[1], pos[2]), 0, dir2[0], dir2[1], dir2[2], speed.doubleValue(), data);
                }
            }
            return new Pins();
        });
        // The id must be a UUID string of a particle in ParticleEditor.particles; a malformed or
        // unknown id does nothing. One ParticleInstance is made per emitter.
        functions.put("spawncustomparticles", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            Vector pos = (Vector) pins.values[1];
            var particleID = (String) pins.values[2];
            var ticks = ((Double) pins.values[3]).intValue();
            Vector dir = ((Vector) pins.values[4]).normalize();
            CustomParticle particle = null;
            try {
                particle = ParticleEditor.particles.get(UUID.fromString(particleID));
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                Location loc = pos.getLocation(world);
                loc.setDirection(dir.getVector());
                List<ParticleInstance> instances = new ArrayList<>();
                for(var emitter : particle.data.emitters) {
                    ParticleInstance instance = new ParticleInstance();
                    instance.setEmitter(emitter);
                    instances.add(instance);
                }
                // The yaw is negated and both angles are converted to radians; the empty callback
                // leaves the engine at its starting location.
                ParticleEngine engine = new ParticleEngine(loc, -Math.toRadians(loc.getYaw()), Math.toRadians(loc.getPitch()), 0, particle.data.ticks, instances, (e) -> {
                });
                // A positive tick count overrides the particle's own duration; 0 or less uses the
                // particle's stored ticks.
                if(ticks > 0){
                    engine.start(ticks);
                }else{
                    engine.start(particle.data.ticks);
                }
            }
            return new Pins();
        });
        // Takes yaw, pitch and roll in degrees directly instead of a direction vector; the yaw is
        // negated as in spawncustomparticles.
        functions.put("spawncustomparticles2", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            Vector pos = (Vector) pins.values[1];
            var particleID = (String) pins.values[2];
            var ticks = ((Double) pins.values[3]).intValue();
            var yaw = (Double) pins.values[4];
            var pitch = (Double) pins.values[5];
            var roll = (Double) pins.values[6];
            CustomParticle particle = null;
            try {
                particle = ParticleEditor.particles.get(UUID.fromString(particleID));
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                Location loc = pos.getLocation(world);
                List<ParticleInstance> instances = new ArrayList<>();
                for(var emitter : particle.data.emitters) {
                    ParticleInstance instance = new ParticleInstance();
                    instance.setEmitter(emitter);
                    instances.add(instance);
                }
                ParticleEngine engine = new ParticleEngine(loc, -Math.toRadians(yaw), Math.toRadians(pitch), Math.toRadians(roll), particle.data.ticks, instances, (e) -> {
                });
                if(ticks > 0){
                    engine.start(ticks);
                }else{
                    engine.start(particle.data.ticks);
                }
            }
            return new Pins();
        });
        // Starts at the entity's feet with pitch fixed at 0; the callback moves the effect and
        // updates only its yaw.
        functions.put("attachcustomparticles", (pins) -> {
            var entity = (org.bukkit.entity.Entity) pins.values[0];
            var particleID = (String) pins.values[1];
            var ticks = ((Double) pins.values[2]).intValue();
            CustomParticle particle = null;
            try {
                particle = ParticleEditor.particles.get(UUID.fromString(particleID));
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                Location loc = entity.getLocation();
                List<ParticleInstance> instances = new ArrayList<>();
                for(var emitter : particle.data.emitters) {
                    ParticleInstance instance = new ParticleInstance();
                    instance.setEmitter(emitter);
                    instances.add(instance);
                }
                // follows the entity on every tick
                ParticleEngine engine = new ParticleEngine(loc, -Math.toRadians(loc.getYaw()), 0, 0, particle.data.ticks, instances, (e) -> {
                    e.location = entity.getLocation();
                    e.yaw = -Math.toRadians(e.location.getYaw());
                });
                if(ticks > 0){
                    engine.start(ticks);
                }else{
                    engine.start(particle.data.ticks);
                }
            }
            return new Pins();
        });
        // Only living entities have eyes, so others return at once. The callback also tracks
        // pitch, so the effect follows where the entity looks.
        functions.put("attachcustomparticleseye", (pins) -> {
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            if(!(ent instanceof LivingEntity)){
                return new Pins();
            }
            LivingEntity entity = (LivingEntity) ent;
            var particleID = (String) pins.values[1];
            var ticks = ((Double) pins.values[2]).intValue();
            CustomParticle particle = null;
            try {
                particle = ParticleEditor.particles.get(UUID.fromString(particleID));
            }catch (IllegalArgumentException ignored) {}
            if(particle != null){
                Location loc = entity.getEyeLocation();
                List<ParticleInstance> instances = new ArrayList<>();
                for(var emitter : particle.data.emitters) {
                    ParticleInstance instance = new ParticleInstance();
                    instance.setEmitter(emitter);
                    instances.add(instance);
                }
                ParticleEngine engine = new ParticleEngine(loc, -Math.toRadians(loc.getYaw()), Math.toRadians(loc.getPitch()), 0, particle.data.ticks, instances, (e) -> {
                    e.location = entity.getEyeLocation();
                    e.yaw = -Math.toRadians(e.location.getYaw());
                    e.pitch = Math.toRadians(e.location.getPitch());
                });
                if(ticks > 0){
                    engine.start(ticks);
                }else{
                    engine.start(particle.data.ticks);
                }
            }
            return new Pins();
        });

        // The direction vector goes through a Location only to be read back with toVector. A hit
        // outputs the block, the face vector and true; a miss outputs the start block, zero and
        // false.
        functions.put("raytraceblockworld", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            var position = ((Vector) pins.values[2]).getLocation(world);
            var direction = ((Vector) pins.values[3]).getLocation(world);
            var result = world.rayTraceBlocks(position, direction.toVector(), maxDistance);
            if(result != null){
                var block = result.getHitBlock();
                if(block != null){
                    var face = result.getHitBlockFace();
                    var faceVect =  new Vector(face.getModX(), face.getModY(), face.getModZ());
                    return new Pins(block, faceVect, true);
                }
            }
            return new Pins(position.getBlock(), new Vector(0,0,0), false);
        });
        functions.put("raytraceentityworld", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            var position = ((Vector) pins.values[2]).getLocation(world);
            var direction = ((Vector) pins.values[3]).getLocation(world);
            // Entities whose bounding box contains the start point are skipped, so a ray cast from
            // inside an entity does not hit it.
            var result = world.rayTraceEntities(position, direction.toVector(), maxDistance, (ent) -> {
                if(!ent.getBoundingBox().contains(position.toVector())){
                    return true;
                }
                return false;
            });
            if(result != null){
                var ent = result.getHitEntity();
                if(ent != null){
                    return new Pins(ent, true);
                }
            }
            // Unlike raytraceentity, a miss here outputs a null entity.
            return new Pins(null, false);
        });
        // Returns the hit position of the first block or entity, using the same fluid, passable
        // and 0.1 radius settings as raytracevect.
        functions.put("raytracevectworld", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var maxDistance = (Double) pins.values[1];
            var position = ((Vector) pins.values[2]).getLocation(world);
            var direction = ((Vector) pins.values[3]).getLocation(world);
            var result = world.rayTrace(position, direction.toVector(), maxDistance, org.bukkit.FluidCollisionMode.ALWAYS, false, .1d, (ent) -> {
                if(!ent.getBoundingBox().contains(position.toVector())){
                    return true;
                }
                return false;
            });
            if(result != null){
                org.bukkit.util.Vector loc = result.getHitPosition();
                if(loc != null) {
                    return new Pins(new Vector(loc.getX(), loc.getY(), loc.getZ()), true);
                }
            }
            return new Pins(new Vector(0,0,0), false);
        });

        // Reads a Double from the shared serverData map; missing keys, String values and cooldown
        // Long values all read 0.
        functions.put("serverproperty", (pins) -> {
            String name = (String) pins.values[0];
            if(!name.isEmpty()){
                var value = serverData.get(name);
                if(value != null && value instanceof Double){
                    return new Pins(value);
                }
            }
            return new Pins(0d);
        });
        // 0 removes the key to match the getter's default. The whole map, including cooldown
        // entries, is then written to the data file.
        functions.put("setserverproperty", (pins) -> {
            String name = (String) pins.values[0];
            var value = (Double) pins.values[1];
            if(!name.isEmpty()){
                if(value == 0){
                    serverData.remove(name);
                }else {
                    serverData.put(name, value);
                }
                // Every save rewrites the full file, so frequent calls cost a full write each
                // time. A failed save is printed and the in-memory change is kept.
                File serverDataFile = new File(Main.INSTANCE.getDataFolder(), "ServerProperties.dat");
                try {
                    SLAPI.save(serverData, serverDataFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return new Pins();
        });
        // String values share the map with numbers, so a name holding a number reads "" here.
        functions.put("serverpropertystr", (pins) -> {
            String name = (String) pins.values[0];
            if(!name.isEmpty()){
                var value = serverData.get(name);
                if(value != null && value instanceof String){
                    return new Pins(value);
                }
            }
            return new Pins("");
        });
        // An empty value removes the key, and the map is then saved in the same way as
        // setserverproperty.
        functions.put("setserverpropertystr", (pins) -> {
            String name = (String) pins.values[0];
            var value = (String) pins.values[1];
            if(!name.isEmpty()){
                if(value.isEmpty()){
                    serverData.remove(name);
                }else {
                    serverData.put(name, value);
                }
                File serverDataFile = new File(Main.INSTANCE.getDataFolder(), "ServerProperties.dat");
                try {
                    SLAPI.save(serverData, serverDataFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return new Pins();
        });

        // Works like entityproperty but on the world's persistent data; it shares the "cp" key
        // prefix and the NamespacedKey character rules.
        functions.put("worldproperty", (pins) -> {
            var entity = (org.bukkit.World) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.DOUBLE)){
                    return new Pins(container.get(key, PersistentDataType.DOUBLE));
                }
            }
            return new Pins(0d);
        });
        // 0 removes the key, as it does for entity properties.
        functions.put("setworldproperty", (pins) -> {
            var entity = (org.bukkit.World) pins.values[0];
            var name = (String) pins.values[1];
            var value = (Double) pins.values[2];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value == 0){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.DOUBLE, value);
                }
            }
            return new Pins();
        });
        functions.put("worldpropertystr", (pins) -> {
            var entity = (org.bukkit.World) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.STRING)){
                    return new Pins(container.get(key, PersistentDataType.STRING));
                }
            }
            return new Pins("");
        });
        // An empty string removes the key.
        functions.put("setworldpropertystr", (pins) -> {
            var entity = (org.bukkit.World) pins.values[0];
            var name = (String) pins.values[1];
            var value = (String) pins.values[2];
            if(!name.isEmpty()){
                PersistentDataContainer container = entity.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value.isEmpty()){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.STRING, value);
                }
            }
            return new Pins();
        });

        // Logs at INFO through the plugin's logger.
        functions.put("debug", (pins) -> {
            String message = (String) pins.values[0];
            Main.INSTANCE.getLogger().info(message);
            return new Pins();
        });

        // Volume and pitch come as text parsed with Double.valueOf. The sound plays at the
        // position for everyone nearby, not just one player.
        functions.put("worldplaysound", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var loc = ((Vector) pins.values[1]).getLocation(world);
            String value = (String) pins.values[2];
            Double volume = Double.valueOf((String) pins.values[3]);
            Double pitch = Double.valueOf((String) pins.values[4]);
            world.playSound(loc, value.strip().toLowerCase(), volume.floatValue(), pitch.floatValue());
            return new Pins();
        });
        // Same as worldplaysound but with numeric pins.
        functions.put("worldplaysound2", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var loc = ((Vector) pins.values[1]).getLocation(world);
            String value = (String) pins.values[2];
            Double volume = (Double) pins.values[3];
            Double pitch = (Double) pins.values[4];
            world.playSound(loc, value.strip().toLowerCase(), volume.floatValue(), pitch.floatValue());
            return new Pins();
        });

        // Milliseconds as a double; current values stay far below 2^53, so no precision is lost.
        functions.put("currenttimemillis", (pins) -> {
            return new Pins((double) System.currentTimeMillis());
        });
        functions.put("broadcast", (pins) -> {
            var message = (String) pins.values[0];
            org.bukkit.Bukkit.broadcastMessage(ColorUtils.color(message));
            return new Pins();
        });
        // Only players holding the permission receive the message.
        functions.put("broadcastperm", (pins) -> {
            var message = (String) pins.values[0];
            var permission = (String) pins.values[1];
            org.bukkit.Bukkit.broadcast(ColorUtils.color(message), permission);
            return new Pins();
        });

        // Same seconds-to-milliseconds conversion as entitycooldown, but the timestamp is a Long
        // in serverData under "srvcldwn" + id. It is shared by all players and stops the flow with
        // null while active.
        functions.put("servercooldown", (pins) -> {
            int cooldown = (int) ((Double) pins.values[0] * 1000d);
            var id = (String) pins.values[1];
            var value = serverData.get("srvcldwn" + id);
            if(value != null && value instanceof Long){
                if(System.currentTimeMillis() - (long) value < cooldown){
                    return null;
                }
            }
            // This only updates memory. The entry reaches disk only when a later setserverproperty
            // or setserverpropertystr saves the whole map.
            serverData.put("srvcldwn" + id, System.currentTimeMillis());
            return new Pins();
        });
        // The boolean-output twin of servercooldown, using the same key, so the two and
        // resetservercooldown share one timer per id.
        functions.put("servercooldown2", (pins) -> {
            int cooldown = (int) ((Double) pins.values[0] * 1000d);
            var id = (String) pins.values[1];
            var value = serverData.get("srvcldwn" + id);
            if (value != null && value instanceof Long) {
                if (System.currentTimeMillis() - (long) value < cooldown) {
                    return new Pins(false);
                }
            }
            serverData.put("srvcldwn" + id, System.currentTimeMillis());
            return new Pins(true);
        });
        functions.put("resetservercooldown", (pins) -> {
            var id = (String) pins.values[0];
            serverData.remove("srvcldwn" + id);
            return new Pins();
        });

        // Counts currently online players.
        functions.put("getplayerscount", (pins) -> {
            return new Pins((double) Bukkit.getOnlinePlayers().size());
        });

        // getItemMeta returns a copy, so the renamed meta is written back; the item is also output
        // for chaining.
        functions.put("setitemname", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var name = (String) pins.values[1];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            meta.setDisplayName(ColorUtils.color(name));
            item.setItemMeta(meta);
            return new Pins(item);
        });
        functions.put("getitemname", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var meta = item.getItemMeta();
            if(meta != null && meta.hasDisplayName()) {
                return new Pins(meta.getDisplayName());
            }
            return new Pins("");
        });
        // An unknown type name leaves the item unchanged.
        functions.put("setitemtype", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String type = (String) pins.values[1];
            Material material = null;
            try{
                material = Material.getMaterial(type.replace(" ", "_").toUpperCase());
            }catch (IllegalArgumentException ignored) {}
            if(material != null) {
                item.setType(material);
            }
            return new Pins(item);
        });
        functions.put("getitemtype", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            return new Pins(item.getType().toString().toLowerCase());
        });
        // Delegates to TagManager.checkItemTags with the tag text as given.
        functions.put("hasitemtag", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var tag = (String) pins.values[1];
            return new Pins(TagManager.checkItemTags(item, tag));
        });
        functions.put("setloreline", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var line = ((Double) pins.values[1]).intValue();
            var text = ColorUtils.color((String) pins.values[2]);
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            if(!meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for(int i = 0; i < line; i++) {
                    lore.add("");
                }
                lore.add(text);
                meta.setLore(lore);
            }else{
                if(meta.getLore().size() <= line) {
                    List<String> lore = meta.getLore();
                    for(int i = lore.size(); i < line; i++) {
                        lore.add("");
                    }
                    lore.add(text);
                    meta.setLore(lore);
                }else {
                    List<String> lore = meta.getLore();
                    lore.set(line, text);
                    meta.setLore(lore);
                }
            }
            item.setItemMeta(meta);
            return new Pins(item);
        });
        // Out-of-range indices, or items without lore, give "".
        functions.put("getloreline", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var line = ((Double) pins.values[1]).intValue();
            var meta = item.getItemMeta();
            if(meta != null && meta.hasLore() && meta.getLore().size() > line){
                return new Pins(meta.getLore().get(line));
            }
            return new Pins("");
        });
        // "sharpness" is looked up as minecraft:sharpness, and "ns:name" uses that namespace; a
        // name with more colons is ignored. addUnsafeEnchantment skips level and item-type limits,
        // so level 10 on any item is accepted.
        functions.put("addenchantment", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String enchantment = ((String) pins.values[1]).toLowerCase();
            int level = ((Double) pins.values[2]).intValue();
            Enchantment ench = null;
            var name = enchantment.split(":");
            if(name.length == 1){
                ench = Enchantment.getByKey(NamespacedKey.minecraft(name[0]));
            }else if(name.length == 2){
                ench = Enchantment.getByKey(new NamespacedKey(name[0], name[1]));
            }
            if(ench != null){
                item.addUnsafeEnchantment(ench, level);
            }
            return new Pins(item);
        });
        // Resolves the name the same way as addenchantment.
        functions.put("removeenchantment", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String enchantment = ((String) pins.values[1]).toLowerCase();
            Enchantment ench = null;
            var name = enchantment.split(":");
            if(name.length == 1){
                ench = Enchantment.getByKey(NamespacedKey.minecraft(name[0]));
            }else if(name.length == 2){
                ench = Enchantment.getByKey(new NamespacedKey(name[0], name[1]));
            }
            if(ench != null){
                item.removeEnchantment(ench);
            }
            return new Pins(item);
        });
        // Outputs the level, or 0 when the item lacks the enchantment or the name is unknown.
        functions.put("getenchantment", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            String enchantment = ((String) pins.values[1]).toLowerCase();
            Enchantment ench = null;
            var name = enchantment.split(":");
            if(name.length == 1){
                ench = Enchantment.getByKey(NamespacedKey.minecraft(name[0]));
            }else if(name.length == 2){
                ench = Enchantment.getByKey(new NamespacedKey(name[0], name[1]));
            }
            if(ench != null){
                return new Pins((double) item.getEnchantmentLevel(ench));
            }
            return new Pins(0d);
        });
        // Amounts outside 0 to the material's max stack size are ignored; the item is output
        // either way.
        functions.put("setitemamount", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int amount = ((Double) pins.values[1]).intValue();
            if(amount >= 0 && amount <= item.getMaxStackSize()) {
                item.setAmount(amount);
            }
            return new Pins(item);
        });
        // Lowers the stack by one; at amount 1 it becomes 0, which Bukkit treats as an empty
        // stack.
        functions.put("itemconsume", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            item.setAmount(item.getAmount() - 1);
            return new Pins();
        });
        functions.put("itemamount", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            return new Pins((double)item.getAmount());
        });
        // Uses the item-meta Damageable, so the value is durability used, not remaining; items
        // without durability are ignored.
        functions.put("setitemdamage", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int damage = ((Double) pins.values[1]).intValue();
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            if(meta instanceof Damageable) {
                Damageable damageable = (Damageable) meta;
                damageable.setDamage(damage);
                item.setItemMeta(damageable);
            }
            return new Pins(item);
        });
        functions.put("getitemdamage", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var meta = item.getItemMeta();
            if(meta != null && meta instanceof Damageable) {
                Damageable damageable = (Damageable) meta;
                return new Pins((double)damageable.getDamage());
            }
            return new Pins(0d);
        });
        // Adds to the current damage; unlike setitemdamage it outputs nothing.
        functions.put("additemdamage", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int damage = ((Double) pins.values[1]).intValue();
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            if(meta instanceof Damageable) {
                Damageable damageable = (Damageable) meta;
                damageable.setDamage(damageable.getDamage() + damage);
                item.setItemMeta(damageable);
            }
            return new Pins();
        });
        // An unknown name, a non-item material or an invalid amount gives a single STONE.
        functions.put("newitem", (pins) -> {
            String type = (String) pins.values[0];
            int amount = ((Double) pins.values[1]).intValue();
            Material material = null;
            try{
                material = Material.getMaterial(type.replace(" ", "_").toUpperCase());
            }catch (IllegalArgumentException ignored) {}
            // Only AIR may exceed the max stack size, so an empty stack can be requested with any
            // non-negative amount.
            if(material != null && material.isItem() && amount >= 0 && (amount <= material.getMaxStackSize() || material == Material.AIR)) {
                return new Pins(new org.bukkit.inventory.ItemStack(material, amount));
            }else{
                return new Pins(new org.bukkit.inventory.ItemStack(Material.STONE));
            }
        });
        // The property lives in the item meta's persistent data under "cp" + name; items without
        // meta read 0.
        functions.put("itemproperty", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty() && item.hasItemMeta()){
                PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.DOUBLE)){
                    return new Pins(container.get(key, PersistentDataType.DOUBLE));
                }
            }
            return new Pins(0d);
        });
        // Creates meta if needed. 0 removes the key, and the meta must be written back because
        // getItemMeta returns a copy.
        functions.put("setitemproperty", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var name = (String) pins.values[1];
            var value = (Double) pins.values[2];
            if(!name.isEmpty()){
                var meta = item.getItemMeta();
                if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value == 0){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.DOUBLE, value);
                }
                item.setItemMeta(meta);
            }
            return new Pins();
        });
        functions.put("itempropertystr", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var name = (String) pins.values[1];
            if(!name.isEmpty() && item.hasItemMeta()){
                PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(container.has(key, PersistentDataType.STRING)){
                    return new Pins(container.get(key, PersistentDataType.STRING));
                }
            }
            return new Pins("");
        });
        functions.put("setitempropertystr", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var name = (String) pins.values[1];
            var value = (String) pins.values[2];
            if(!name.isEmpty()){
                var meta = item.getItemMeta();
                if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
                PersistentDataContainer container = meta.getPersistentDataContainer();
                NamespacedKey key = new NamespacedKey(Main.INSTANCE, "cp" + name);
                if(value.isEmpty()){
                    container.remove(key);
                }else {
                    container.set(key, PersistentDataType.STRING, value);
                }
                item.setItemMeta(meta);
            }
            return new Pins();
        });
        // SerializationManager turns the item into a map, which is then Java-serialized and
        // Base64-encoded; texttoitem reverses this.
        functions.put("itemtotext", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var map = SerializationManager.serialize(item);
            try (var bo = new ByteArrayOutputStream();
                 var so = new ObjectOutputStream(bo)) {
                so.writeObject(map);
                so.flush();
                return new Pins(Base64.getEncoder().encodeToString(bo.toByteArray()));
            } catch (IOException ignored) {}
            return new Pins("");
        });
        // A decode or class failure gives AIR; malformed Base64 itself throws
        // IllegalArgumentException, which is not caught.
        functions.put("texttoitem", (pins) -> {
            var str = (String) pins.values[0];
            byte[] b = Base64.getDecoder().decode(str);
            try(ByteArrayInputStream bi = new ByteArrayInputStream(b);){
                var si = objectInput(bi);
                return new Pins(SerializationManager.deserialize(HashMap.class.cast(si.readObject())));
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {}
            return new Pins(new ItemStack(Material.AIR));
        });
        // A clone lets scripts change a copy without touching the original stack.
        functions.put("itemclone", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            return new Pins(item.clone());
        });
        // Same pattern as entitycooldown, but the timestamp is stored in the item's own data, so
        // it travels with that stack.
        functions.put("itemcooldown", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int cooldown = (int) ((Double) pins.values[1] * 1000d);
            var id = (String) pins.values[2];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "itmcldwn" + id);
            if(container.has(key, PersistentDataType.LONG)){
                var last = (long) container.get(key, PersistentDataType.LONG);
                if(System.currentTimeMillis() - last < cooldown){
                    return null;
                }
            }
            container.set(key, PersistentDataType.LONG, System.currentTimeMillis());
            // Without writing the meta back, the timestamp would live only in the detached copy
            // and the cooldown would never apply.
            item.setItemMeta(meta);
            return new Pins();
        });
        // Boolean-output twin of itemcooldown on the same key.
        functions.put("itemcooldown2", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int cooldown = (int) ((Double) pins.values[1] * 1000d);
            var id = (String) pins.values[2];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "itmcldwn" + id);
            if(container.has(key, PersistentDataType.LONG)){
                var last = (long) container.get(key, PersistentDataType.LONG);
                if(System.currentTimeMillis() - last < cooldown){
                    return new Pins(false);
                }
            }
            container.set(key, PersistentDataType.LONG, System.currentTimeMillis());
            item.setItemMeta(meta);
            return new Pins(true);
        });
        // Removes the key from a meta copy and writes it back.
        functions.put("resetitemcooldown", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var id = (String) pins.values[1];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "itmcldwn" + id);
            container.remove(key);
            item.setItemMeta(meta);
            return new Pins();
        });
        // shows a 20-segment action bar progress while the held item is on cooldown
        functions.put("itemcooldownanim", (pins) -> {
            // Unlike itemcooldown, every item shares one key with no id, so an item can run only
            // one animated cooldown at a time.
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int cooldown = (int) ((Double) pins.values[1] * 1000d);
            var player = (org.bukkit.entity.Player) pins.values[2];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            PersistentDataContainer container = meta.getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(Main.INSTANCE, "animitmcldwn");
            if(container.has(key, PersistentDataType.LONG)){
                var last = (long) container.get(key, PersistentDataType.LONG);
                if(System.currentTimeMillis() - last < cooldown){
                    return null;
                }
            }
            // The timestamp goes into the captured container; the timer below keeps reading this
            // same container.
            container.set(key, PersistentDataType.LONG, System.currentTimeMillis());
            // A running progress task for an equal ItemStack is cancelled, and its bar is cleared
            // before the new one starts. It is looked up before the new timestamp changes the
            // item's hash.
            var t = cooldownTasks.remove(item);
            if(t != null){
                t.cancel();
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
            }
            item.setItemMeta(meta);
            // Runs at once and then every 2 ticks. Each run re-stores its own handle in
            // cooldownTasks, so the map holds the live task.
            CrashScheduler.runTaskTimer(Main.INSTANCE, (task) -> {
                cooldownTasks.put(item, task);
                if(container.has(key, PersistentDataType.LONG)){
                    var last = (long) container.get(key, PersistentDataType.LONG);
                    var passedTime = System.currentTimeMillis() - last;
                    if(passedTime < cooldown){
                        ItemStack mainHand = player.getInventory().getItemInMainHand();
                        // The bar shows when the main hand holds this item, or when the off hand
                        // does and the main hand carries no animated cooldown; this avoids two
                        // bars fighting.
                        if(mainHand.equals(item) || (player.getInventory().getItemInOffHand().equals(item) && (mainHand == null || !mainHand.hasItemMeta() || mainHand.getItemMeta() == null || !mainHand.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.LONG)))){
                            // Each of the 20 segments is 5% of the time: 1500 ms into 3000 gives
                            // 10.0, which draws 10 yellow bars. 1545 ms gives 10.3, which draws
                            // 11, because the loop runs while i < progress.
                            float progress = (((float)passedTime)/cooldown)*20f;
                            StringBuilder str = new StringBuilder();
                            str.append("§e§l");
                            int i;
                            for(i = 0; i < progress; i++) str.append("|");
                            str.append("§7§l");
                            for(; i < 20; i++) str.append("|");
                            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(str.toString()));
                        }else{
                            ItemStack offHand = player.getInventory().getItemInOffHand();
                            // The bar is cleared only when neither hand holds any animated
                            // cooldown, so another item's running bar is not wiped.
                            if((mainHand == null || !mainHand.hasItemMeta() || mainHand.getItemMeta() == null || !mainHand.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.LONG)) && (offHand == null || !offHand.hasItemMeta() || offHand.getItemMeta() == null || !offHand.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.LONG))) {
                                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                            }
                        }
                    }else{
                        // When time runs out, the task stops, drops its map entry, clears the bar
                        // and removes the key from the item so it no longer counts as cooling
                        // down.
                        task.cancel();
                        cooldownTasks.remove(item);
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                        var m = item.getItemMeta();
                        m.getPersistentDataContainer().remove(key);
                        item.setItemMeta(m);
                    }
                }
            }, 0, 2);
            return new Pins();
        });
        // isSimilar ignores the stack amount but compares type and meta.
        functions.put("similaritems", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var item2 = (org.bukkit.inventory.ItemStack) pins.values[1];
            return new Pins(item.isSimilar(item2));
        });

        // Makes a player head whose skin comes from the given player.
        functions.put("getskullfromplayer", (pins) -> {
            var player = (org.bukkit.entity.Player) pins.values[0];
            var item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            meta.setOwningPlayer(player);
            item.setItemMeta(meta);
            return new Pins(item);
        });
        // Delegates entirely to SkullUtils.getSkull with the text.
        functions.put("getskullfromurl", (pins) -> {
            var url = (String) pins.values[0];
            ItemStack item = SkullUtils.getSkull(url);
            return new Pins(item);
        });
        // Each channel is clamped to 0 to 255 because Color.fromRGB throws outside that range; 300
        // becomes 255. Non-leather items are ignored.
        functions.put("setarmorcolor", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            int r = ((Double) pins.values[1]).intValue();
            int g = ((Double) pins.values[2]).intValue();
            int b = ((Double) pins.values[3]).intValue();
            if(r < 0) r = 0;
            if(r > 255) r = 255;
            if(g < 0) g = 0;
            if(g > 255) g = 255;
            if(b < 0) b = 0;
            if(b > 255) b = 255;
            ItemMeta meta = item.getItemMeta();
            if(meta instanceof LeatherArmorMeta){
                LeatherArmorMeta armor = (LeatherArmorMeta) meta;
                armor.setColor(Color.fromRGB(r, g, b));
                item.setItemMeta(armor);
            }
            return new Pins();
        });
        // NoSuchMethodError is caught for APIs without food components; the meta is written back
        // either way.
        functions.put("setfoodcomponent", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var nutrition = (Double) pins.values[1];
            var saturation = (Double) pins.values[2];
            var canalwayseat = (Boolean) pins.values[3];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            try {
                FoodComponent food = meta.getFood();
                food.setNutrition(nutrition.intValue());
                food.setSaturation(saturation.floatValue());
                food.setCanAlwaysEat(canalwayseat);
                meta.setFood(food);
            }catch (NoSuchMethodError ignored) {}
            item.setItemMeta(meta);
            return new Pins();
        });
        // Items without meta, or APIs without food components, give 0, 0 and false.
        functions.put("getfoodcomponent", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var meta = item.getItemMeta();
            if(meta != null) {
                try {
                    FoodComponent food = meta.getFood();
                    return new Pins((double)food.getNutrition(), (double)food.getSaturation(), food.canAlwaysEat());
                }catch (NoSuchMethodError ignored) {}
            }
            return new Pins(0d, 0d, false);
        });
        // NoSuchMethodError is caught for APIs without consumable components.
        functions.put("setconsumablecomponent", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var seconds = (Double) pins.values[1];
            var particles = (Boolean) pins.values[2];
            var sound = (String) pins.values[3];
            var animation = (String) pins.values[4];
            var meta = item.getItemMeta();
            if(meta == null) meta = org.bukkit.Bukkit.getItemFactory().getItemMeta(item.getType());
            try {
                ConsumableComponent consumable = meta.getConsumable();
                // The sound key is parsed with NamespacedKey.fromString; an unknown sound keeps
                // the component's current sound.
                var s = Bukkit.getRegistry(Sound.class).get(NamespacedKey.fromString(sound));
                if(s != null) consumable.setSound(s);
                // The animation name is uppercased with spaces turned into underscores; an unknown
                // name throws IllegalArgumentException, which is not caught here.
                var a = ConsumableComponent.Animation.valueOf(animation.toUpperCase().replace(" ", "_"));
                if(a != null) consumable.setAnimation(a);
                consumable.setConsumeSeconds(seconds.floatValue());
                consumable.setConsumeParticles(particles);
                meta.setConsumable(consumable);
            }catch (NoSuchMethodError ignored) {}
            item.setItemMeta(meta);
            return new Pins();
        });
        // Outputs the consume seconds, the particles flag, the sound key (or "" when there is
        // none) and the animation name.
        functions.put("getconsumablecomponent", (pins) -> {
            var item = (org.bukkit.inventory.ItemStack) pins.values[0];
            var meta = item.getItemMeta();
            if(meta != null) {
                try {
                    var consumable = meta.getConsumable();
                    return new Pins((double) consumable.getConsumeSeconds(), consumable.hasConsumeParticles(),
                            consumable.getSound() == null ? "" : consumable.getSound().getKeyOrNull() == null ? "" : consumable.getSound().getKeyOrNull().getKey(),
                            consumable.getAnimation().toString());
                }catch (NoSuchMethodError ignored) {}
            }
            return new Pins(0d, false, "", "");
        });

        // The material predicates below share the name normalization and output false for unknown
        // names.
        functions.put("istypeblock", (pins) -> {
            var m = (String) pins.values[0];
            var mat = Material.getMaterial(m.replace(" ", "_").toUpperCase());
            if(mat == null) return new Pins(false);
            return new Pins(mat.isBlock());
        });
        functions.put("istypeburnable", (pins) -> {
            var m = (String) pins.values[0];
            var mat = Material.getMaterial(m.replace(" ", "_").toUpperCase());
            if(mat == null) return new Pins(false);
            return new Pins(mat.isBurnable());
        });
        functions.put("istypefuel", (pins) -> {
            var m = (String) pins.values[0];
            var mat = Material.getMaterial(m.replace(" ", "_").toUpperCase());
            if(mat == null) return new Pins(false);
            return new Pins(mat.isFuel());
        });
        functions.put("istypeoccluding", (pins) -> {
            var m = (String) pins.values[0];
            var mat = Material.getMaterial(m.replace(" ", "_").toUpperCase());
            if(mat == null) return new Pins(false);
            return new Pins(mat.isOccluding());
        });
        functions.put("istypesolid", (pins) -> {
            var m = (String) pins.values[0];
            var mat = Material.getMaterial(m.replace(" ", "_").toUpperCase());
            if(mat == null) return new Pins(false);
            return new Pins(mat.isSolid());
        });

        // The size is forced into a valid chest size: 3 becomes 9, 60 becomes 54, and 20 is
        // rounded down to 18.
        functions.put("newinventory", (pins) -> {
            var title = (String) pins.values[0];
            int size = ((Double) pins.values[1]).intValue();
            if(size < 9) size = 9;
            if(size > 54) size = 54;
            if(size % 9 != 0) size -= size % 9;
            return new Pins(org.bukkit.Bukkit.createInventory(null, size, ColorUtils.color(title)));
        });
        // Inventory titles cannot be changed, so chests are copied into a new retitled inventory;
        // players viewing the old one keep seeing it. Other inventory types are returned as they
        // are.
        functions.put("setinventorytitle", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            var title = (String) pins.values[1];
            if(inv.getType() == InventoryType.CHEST) {
                var inv2 = org.bukkit.Bukkit.createInventory(null, inv.getSize(), ColorUtils.color(title));
                inv2.setContents(inv.getContents());
                return new Pins(inv2);
            }else {
                return new Pins(inv);
            }
        });
        // Out-of-range slots are ignored.
        functions.put("setitemslot", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            int slot = ((Double) pins.values[1]).intValue();
            var item = (org.bukkit.inventory.ItemStack) pins.values[2];
            if(slot >= 0 && slot < inv.getSize()) {
                inv.setItem(slot, item);
            }
            return new Pins();
        });
        // Out-of-range and empty slots both give AIR, so the output is never null.
        functions.put("getitemslot", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            int slot = ((Double) pins.values[1]).intValue();
            org.bukkit.inventory.ItemStack item = null;
            if(slot >= 0 && slot < inv.getSize()) {
                item = inv.getItem(slot);
            }
            if(item == null) item = new org.bukkit.inventory.ItemStack(Material.AIR);
            return new Pins(item);
        });
        functions.put("getinvsize", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            return new Pins((double) inv.getSize());
        });
        // addItem returns the leftovers that did not fit; the first one is output, or AIR with
        // amount 0 when everything fit.
        functions.put("additeminv", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            org.bukkit.inventory.ItemStack itemNotGiven = new org.bukkit.inventory.ItemStack(Material.AIR, 0);
            for(org.bukkit.inventory.ItemStack i : inv.addItem(item).values()){
                itemNotGiven = i;
                break;
            }
            return new Pins(itemNotGiven);
        });
        // removeItem removes matching stacks up to the given amount across all slots.
        functions.put("removeiteminv", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            inv.removeItem(item);
            return new Pins();
        });

        // Finds the first slot holding a similar item and sums the amounts in it and every later
        // slot. Stacks of 16 in slot 2 and 32 in slot 5 give (true, slot-2 stack, 2, 48).
        functions.put("finditemininv", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            for(int i = 0; i < inv.getSize(); i++){
                var it = inv.getItem(i);
                if(item.isSimilar(it)){
                    int sum = it.getAmount();
                    for(int l = i+1; l < inv.getSize(); l++) {
                        var it2 = inv.getItem(l);
                        if(item.isSimilar(it2)) {
                            sum += it2.getAmount();
                        }
                    }
                    return new Pins(true, it, (double)i, (double)sum);
                }
            }
            return new Pins(false, item, 0d, 0d);
        });
        // Matches by material only, ignoring meta. An unknown name leaves material null, so no
        // slot matches.
        functions.put("finditemininv2", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            var type = (String) pins.values[1];
            Material material = null;
            try{
                material = Material.getMaterial(type.replace(" ", "_").toUpperCase());
            }catch (IllegalArgumentException ignored) {}
            for(int i = 0; i < inv.getSize(); i++){
                var it = inv.getItem(i);
                if(it != null && it.getType() == material){
                    int sum = it.getAmount();
                    for(int l = i+1; l < inv.getSize(); l++) {
                        var it2 = inv.getItem(l);
                        if(it2 != null && it2.getType() == material) {
                            sum += it2.getAmount();
                        }
                    }
                    return new Pins(true, it, (double)i, (double)sum);
                }
            }
            return new Pins(false, null, 0d, 0d);
        });
        // Empty slots stay null in the array, so slot positions survive the round trip.
        functions.put("invtotext", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            SItemStack[] list = new SItemStack[inv.getSize()];
            for(int i = 0; i < inv.getSize(); i++) {
                var item = inv.getItem(i);
                if(item != null) {
                    list[i] = new SItemStack(item);
                }
            }
            try (var bo = new ByteArrayOutputStream();
                 var so = new ObjectOutputStream(bo)) {
                so.writeObject(list);
                so.flush();
                return new Pins(Base64.getEncoder().encodeToString(bo.toByteArray()));
            } catch (IOException ignored) {}
            return new Pins("");
        });
        // Decodes through the filtered objectInput stream; a decode or class failure gives an
        // empty 9-slot inventory.
        functions.put("texttoinv", (pins) -> {
            var str = (String) pins.values[0];
            byte[] b = Base64.getDecoder().decode(str);
            try(ByteArrayInputStream bi = new ByteArrayInputStream(b);){
                var si = objectInput(bi);
                SItemStack[] list = SItemStack[].class.cast(si.readObject());
                // Rounds up to a multiple of 9: a 41-slot player inventory becomes 45 slots.
                Inventory inv =  org.bukkit.Bukkit.createInventory(null, (int)(Math.ceil((double)list.length / 9d)*9d));
                for(int i = 0; i < list.length; i++){
                    if(list[i] != null) {
                        inv.setItem(i, list[i].getItemStack());
                    }
                }
                return new Pins(inv);
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {}
            return new Pins(org.bukkit.Bukkit.createInventory(null, 9));
        });
        // Both indices must be valid, otherwise nothing changes.
        functions.put("swapiteminv", (pins) -> {
            var inv = (org.bukkit.inventory.Inventory) pins.values[0];
            int slotA = ((Double) pins.values[1]).intValue();
            int slotB = ((Double) pins.values[2]).intValue();
            if(slotA >= 0 && slotA < inv.getSize() && slotB >= 0 && slotB < inv.getSize()) {
                var itemA = inv.getItem(slotA);
                var itemB = inv.getItem(slotB);
                inv.setItem(slotA, itemB);
                inv.setItem(slotB, itemA);
            }
            return new Pins();
        });
        // Swaps between two inventories, possibly the same one; both slots are checked against
        // their own inventory's size.
        functions.put("swapiteminv2", (pins) -> {
            var invA = (org.bukkit.inventory.Inventory) pins.values[0];
            int slotA = ((Double) pins.values[1]).intValue();
            var invB = (org.bukkit.inventory.Inventory) pins.values[2];
            int slotB = ((Double) pins.values[3]).intValue();
            if(slotA >= 0 && slotA < invA.getSize() && slotB >= 0 && slotB < invB.getSize()) {
                var itemA = invA.getItem(slotA);
                var itemB = invB.getItem(slotB);
                invA.setItem(slotA, itemB);
                invB.setItem(slotB, itemA);
            }
            return new Pins();
        });

        // Lists hold strings only; other values must be converted to text first.
        functions.put("newlist", (pins) -> {
            return new Pins(new ArrayList<String>());
        });
        functions.put("addtolist", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            String element = (String) pins.values[1];
            list.add(element);
            return new Pins();
        });
        // Removes by index; an out-of-range index is ignored. removefromlist2 removes by value.
        functions.put("removefromlist", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            var index = (Double) pins.values[1];
            if(index < list.size() && index >= 0) {
                list.remove(index.intValue());
            }
            return new Pins();
        });
        // Removes only the first equal string.
        functions.put("removefromlist2", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            String element = (String) pins.values[1];
            list.remove(element);
            return new Pins();
        });
        // An index inside the list overwrites that element, any other index appends. With two
        // elements, index 5 puts the value at index 2.
        functions.put("putinlist", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            var index = (Double) pins.values[1];
            String element = (String) pins.values[2];
            if(index < list.size() && index >= 0) {
                list.set(index.intValue(), element);
            }else {
                list.add(element);
            }
            return new Pins();
        });
        // An out-of-range index gives "", which cannot be told apart from a stored empty string.
        functions.put("getfromlist", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            var index = (Double) pins.values[1];
            if(index < list.size() && index >= 0) {
                return new Pins(list.get(index.intValue()));
            }
            return new Pins("");
        });
        // Outputs -1 when the element is absent.
        functions.put("indexoflist", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            String element = (String) pins.values[1];
            return new Pins((double) list.indexOf(element));
        });
        functions.put("listcontains", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            String element = (String) pins.values[1];
            return new Pins(list.contains(element));
        });
        functions.put("listsize", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            return new Pins((double) list.size());
        });
        // Java serialization plus Base64, read back by stringtolist; listtojson gives readable
        // text instead.
        functions.put("listtostring", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            try (var bo = new ByteArrayOutputStream();
                 var so = new ObjectOutputStream(bo)) {
                so.writeObject(list);
                so.flush();
                return new Pins(Base64.getEncoder().encodeToString(bo.toByteArray()));
            } catch (IOException ignored) {}
            return new Pins("");
        });
        // The decoded object must be an ArrayList, otherwise the ClassCastException is caught and
        // an empty list is returned.
        functions.put("stringtolist", (pins) -> {
            var str = (String) pins.values[0];
            byte[] b = Base64.getDecoder().decode(str);
            try(ByteArrayInputStream bi = new ByteArrayInputStream(b);){
                var si = objectInput(bi);
                return new Pins(ArrayList.class.cast(si.readObject()));
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {}
            return new Pins(new ArrayList<String>());
        });
        // Produces a JSON array of strings, for example ["a","b"].
        functions.put("listtojson", (pins) -> {
            List<String> list = (List<String>) pins.values[0];
            var array = new JsonArray();
            for(String s : list) {
                array.add(s);
            }
            return new Pins(array.toString());
        });
        // Non-array JSON throws IllegalStateException, which is caught and gives an empty list.
        // Each element is read with getAsString, so numbers become their text form.
        functions.put("jsontolist", (pins) -> {
            String str = (String) pins.values[0];
            try {
                JsonArray array = JsonParser.parseString(str).getAsJsonArray();
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < array.size(); i++) {
                    list.add(array.get(i).getAsString());
                }
                return new Pins(list);
            }catch (JsonParseException | IllegalStateException ignored) {
                return new Pins(new ArrayList<String>());
            }
        });

        // Maps hold string keys and values.
        functions.put("newmap", (pins) -> {
            return new Pins(new HashMap<String, String>());
        });
        functions.put("putinmap", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            var key = (String) pins.values[1];
            var element = (String) pins.values[2];
            map.put(key, element);
            return new Pins();
        });
        functions.put("getfrommap", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            var key = (String) pins.values[1];
            String element = map.get(key);
            if(element != null) {
                return new Pins(element);
            }else {
                return new Pins("");
            }
        });
        // Outputs the removed value, or "" when the key was absent.
        functions.put("removefrommap", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            var key = (String) pins.values[1];
            String element = map.remove(key);
            if(element != null) {
                return new Pins(element);
            }else {
                return new Pins("");
            }
        });
        functions.put("mapsize", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            return new Pins((double) map.size());
        });
        // Both key and value lists come out in the HashMap's iteration order, which is not sorted.
        functions.put("mapkeys", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            return new Pins(new ArrayList<String>(map.keySet()));
        });
        functions.put("mapvalues", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            return new Pins(new ArrayList<String>(map.values()));
        });
        functions.put("maptostring", (pins) -> {
            var map = (HashMap<String, String>) pins.values[0];
            try (var bo = new ByteArrayOutputStream();
                 var so = new ObjectOutputStream(bo)) {
                so.writeObject(map);
                so.flush();
                return new Pins(Base64.getEncoder().encodeToString(bo.toByteArray()));
            } catch (IOException ignored) {}
            return new Pins("");
        });
        // The decoded object must be a HashMap, otherwise an empty map is returned.
        functions.put("stringtomap", (pins) -> {
            var str = (String) pins.values[0];
            byte[] b = Base64.getDecoder().decode(str);
            try(ByteArrayInputStream bi = new ByteArrayInputStream(b);){
                var si = objectInput(bi);
                return new Pins(HashMap.class.cast(si.readObject()));
            } catch (IOException | ClassNotFoundException | ClassCastException ignored) {}
            return new Pins(new HashMap<String, String>());
        });
        // Produces a flat JSON object of string properties.
        functions.put("maptojson", (pins) -> {
            HashMap<String, String> map = (HashMap<String, String>) pins.values[0];
            JsonObject json = new JsonObject();
            for(Map.Entry<String, String> entry : map.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
            return new Pins(json.toString());
        });
        // Nested objects or arrays make getAsString throw; IllegalStateException is among the
        // caught types.
        functions.put("jsontomap", (pins) -> {
            String str = (String) pins.values[0];
            try {
                JsonObject json = JsonParser.parseString(str).getAsJsonObject();
                HashMap<String, String> map = new HashMap<String, String>();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    map.put(entry.getKey(), entry.getValue().getAsString());
                }
                return new Pins(map);
            } catch (JsonParseException | IllegalStateException e) {
                return new Pins(new HashMap<String, String>());
            }
        });

        // Every display created here starts with an interpolation delay of 4 ticks.
        functions.put("createdisplayentity", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] pos = ((Vector) pins.values[1]).values;
            var item = (org.bukkit.inventory.ItemStack) pins.values[2];
            ItemDisplay display = (ItemDisplay) world.spawnEntity(new org.bukkit.Location(world, pos[0], pos[1], pos[2]), EntityType.ITEM_DISPLAY);
            display.setItemStack(item);
            display.setInterpolationDelay(4);
            return new Pins(display);
        });
        functions.put("createdisplayentityblock", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] pos = ((Vector) pins.values[1]).values;
            var block = (org.bukkit.block.Block) pins.values[2];
            BlockDisplay display = (BlockDisplay) world.spawnEntity(new org.bukkit.Location(world, pos[0], pos[1], pos[2]), EntityType.BLOCK_DISPLAY);
            display.setBlock(block.getBlockData());
            display.setInterpolationDelay(4);
            return new Pins(display);
        });
        // A literal backslash-n in the text becomes a real line break before colour translation.
        functions.put("createdisplayentitytext", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] pos = ((Vector) pins.values[1]).values;
            var str = (String) pins.values[2];
            TextDisplay display = (TextDisplay) world.spawnEntity(new org.bukkit.Location(world, pos[0], pos[1], pos[2]), EntityType.TEXT_DISPLAY);
            display.setText(ColorUtils.color(str.replace("\\n", "\n")));
            display.setInterpolationDelay(4);
            return new Pins(display);
        });

        // 4 is added to the given delay, matching the 4-tick delay set at creation.
        // displayinterpolation returns the stored value, so it includes the 4.
        functions.put("setdisplayinterpolation", (pins) -> {
            var display = (Display) pins.values[0];
            Double delay = (Double) pins.values[1];
            Double duration = (Double) pins.values[2];
            display.setInterpolationDelay(delay.intValue() + 4);
            display.setInterpolationDuration(duration.intValue());
            return new Pins();
        });
        functions.put("displayinterpolation", (pins) -> {
            var display = (Display) pins.values[0];
            return new Pins((double) display.getInterpolationDelay(), (double) display.getInterpolationDuration());
        });

        // Overwrites the translation inside the current transformation and applies it again; the
        // other parts stay unchanged.
        functions.put("setdisplaytranslation", (pins) -> {
            var display = (Display) pins.values[0];
            float[] offset = ((Vector) pins.values[1]).values;
            var t = display.getTransformation();
            t.getTranslation().set(offset.clone());
            display.setTransformation(t);
            return new Pins();
        });
        // Outputs the stored translation offset, not the entity's world position.
        functions.put("displaytranslation", (pins) -> {
            var display = (Display) pins.values[0];
            var t = display.getTransformation();
            var v = t.getTranslation();
            return new Pins(new Vector(v.x, v.y, v.z));
        });

        // Sets the right rotation from a degree angle around the axis. JOML expects a unit axis
        // for setAngleAxis, so normalize the vector first.
        functions.put("setdisplayrotation", (pins) -> {
            var display = (Display) pins.values[0];
            float[] axis = ((Vector) pins.values[1]).values;
            Double angle = (Double) pins.values[2];
            var t = display.getTransformation();
            t.getRightRotation().setAngleAxis(Math.toRadians(angle.floatValue()), axis[0], axis[1], axis[2]);
            display.setTransformation(t);
            return new Pins();
        });
        // Converts the right-rotation quaternion back to an axis and a degree angle.
        functions.put("displayrotation", (pins) -> {
            var display = (Display) pins.values[0];
            var t = display.getTransformation();
            AxisAngle4f q = t.getRightRotation().get(new org.joml.AxisAngle4f());
            return new Pins(new Vector(q.x, q.y, q.z), Math.toDegrees(q.angle));
        });

        // Sets the scale on each axis independently.
        functions.put("setdisplayscale", (pins) -> {
            var display = (Display) pins.values[0];
            float[] scale = ((Vector) pins.values[1]).values;
            var t = display.getTransformation();
            t.getScale().set(scale.clone());
            display.setTransformation(t);
            return new Pins();
        });
        functions.put("displayscale", (pins) -> {
            var display = (Display) pins.values[0];
            var t = display.getTransformation();
            var v = t.getScale();
            return new Pins(new Vector(v.x, v.y, v.z));
        });

        // Radius and strength are narrowed to float.
        functions.put("setdisplayshadow", (pins) -> {
            var display = (Display) pins.values[0];
            Double radius = (Double) pins.values[1];
            Double strength = (Double) pins.values[2];
            display.setShadowRadius(radius.floatValue());
            display.setShadowStrength(strength.floatValue());
            return new Pins();
        });
        functions.put("displayshadow", (pins) -> {
            var display = (Display) pins.values[0];
            return new Pins((double) display.getShadowRadius(), (double) display.getShadowStrength());
        });

        // Non-item displays are ignored.
        functions.put("setdisplayitem", (pins) -> {
            var display = (Display) pins.values[0];
            var item = (org.bukkit.inventory.ItemStack) pins.values[1];
            if(display instanceof ItemDisplay i){
                i.setItemStack(item);
            }
            return new Pins();
        });
        // Sets a single item of the named material; unknown or non-item materials are ignored.
        functions.put("setdisplayitem2", (pins) -> {
            var display = (Display) pins.values[0];
            String type = (String) pins.values[1];
            if(display instanceof ItemDisplay i) {
                Material material = null;
                try {
                    material = Material.getMaterial(type.replace(" ", "_").toUpperCase());
                } catch (IllegalArgumentException ignored) {
                }
                if (material != null && material.isItem()) {
                    i.setItemStack(new ItemStack(material));
                }
            }
            return new Pins();
        });
        // Non-item displays output a STONE stack so the pin is never null.
        functions.put("displayitem", (pins) -> {
            var display = (Display) pins.values[0];
            if(display instanceof ItemDisplay i){
                return new Pins(i.getItemStack());
            }
            return new Pins(new ItemStack(Material.STONE));
        });

        functions.put("setdisplaytext", (pins) -> {
            var display = (Display) pins.values[0];
            var str = (String) pins.values[1];
            if(display instanceof TextDisplay i){
                i.setText(ColorUtils.color(str.replace("\\n", "\n")));
            }
            return new Pins();
        });
        functions.put("displaytext", (pins) -> {
            var display = (Display) pins.values[0];
            if(display instanceof TextDisplay i){
                return new Pins(i.getText());
            }
            return new Pins("");
        });

        // Opacity is clamped to -1 to 127 and then stored as a byte: 200 becomes 127 and -5
        // becomes -1. The width is truncated to an int.
        functions.put("setdisplaytextoption", (pins) -> {
            var display = (Display) pins.values[0];
            Double width = (Double) pins.values[1];
            Double opacity = (Double) pins.values[2];
            Boolean shadow = (Boolean) pins.values[3];
            Boolean seeTrough = (Boolean) pins.values[4];
            Boolean defaultBackground = (Boolean) pins.values[5];
            String alignment = (String) pins.values[6];
            if(opacity > 127){
                opacity = 127d;
            }else if(opacity < -1){
                opacity = (double) -1;
            }
            if(display instanceof TextDisplay i){
                i.setLineWidth(width.intValue());
                i.setTextOpacity(opacity.byteValue());
                i.setShadowed(shadow);
                i.setSeeThrough(seeTrough);
                i.setDefaultBackground(defaultBackground);
                try {
                    TextDisplay.TextAlignment align = TextDisplay.TextAlignment.CENTER;
                    // Only RIGHT and LEFT are recognised, case-insensitive; anything else stays
                    // CENTER. APIs without TextAlignment skip alignment.
                    switch (alignment.toUpperCase().strip()) {
                        case "RIGHT": {
                            align = TextDisplay.TextAlignment.RIGHT;
                            break;
                        }
                        case "LEFT": {
                            align = TextDisplay.TextAlignment.LEFT;
                            break;
                        }
                    }
                    i.setAlignment(align);
                }catch (NoClassDefFoundError ignored) {}
            }

            return new Pins();
        });
        functions.put("displaytextoption", (pins) -> {
            var display = (Display) pins.values[0];
            if(display instanceof TextDisplay i){
                return new Pins((double)i.getLineWidth(), (double)i.getTextOpacity(), i.isShadowed(), i.isSeeThrough(), i.isDefaultBackground(), i.getAlignment().toString());
            }
            return new Pins(0d, 0d, false, false, false, "");
        });

        // Outputs the float that DisplayUtils.rotateBlock returns for the player's eye yaw and the
        // rotation input.
        functions.put("placedisplayentity", (pins) -> {
            var display = (Display) pins.values[0];
            var player = (org.bukkit.entity.Player) pins.values[1];
            Double rot = (Double) pins.values[2];
            float f = DisplayUtils.rotateBlock(display, player.getEyeLocation().getYaw(), rot.floatValue());
            return new Pins((double)f);
        });

        // Returns the input Pins object itself, so the same values flow out; only the script-level
        // type changes.
        functions.put("displaytoentity", (pins) -> {
            return pins;
        });
        functions.put("entitytodisplay", (pins) -> {
            return pins;
        });

        // New interaction entities start responsive.
        functions.put("createinteractionentity", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            float[] pos = ((Vector) pins.values[1]).values;
            Interaction interaction = (Interaction) world.spawnEntity(new org.bukkit.Location(world, pos[0], pos[1], pos[2]), EntityType.INTERACTION);
            interaction.setResponsive(true);
            return new Pins(interaction);
        });
        // Sets width and height of the clickable box.
        functions.put("setinteractionsize", (pins) -> {
            var interaction = (Interaction) pins.values[0];
            Double width = (Double) pins.values[1];
            Double height = (Double) pins.values[2];
            interaction.setInteractionWidth(width.floatValue());
            interaction.setInteractionHeight(height.floatValue());
            return new Pins();
        });
        functions.put("interactionsize", (pins) -> {
            var interaction = (Interaction) pins.values[0];
            return new Pins((double) interaction.getInteractionWidth(), (double) interaction.getInteractionHeight());
        });
        functions.put("setinteractionresponse", (pins) -> {
            var interaction = (Interaction) pins.values[0];
            Boolean response = (Boolean) pins.values[1];
            interaction.setResponsive(response);
            return new Pins();
        });
        functions.put("interactionresponse", (pins) -> {
            var interaction = (Interaction) pins.values[0];
            return new Pins(interaction.isResponsive());
        });

        // Returns the input unchanged, like displaytoentity.
        functions.put("interactiontoentity", (pins) -> {
            return pins;
        });
        functions.put("entitytointeraction", (pins) -> {
            return pins;
        });

        // The id must be a UUID of a model in ModelEditor.models; a malformed or unknown id stops
        // the flow. Outputs the new entity and its fresh random UUID string.
        functions.put("spawncustommodel", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            Vector vect = (Vector) pins.values[1];
            var id = (String) pins.values[2];
            CustomModel model = null;
            try {
                UUID uuid = UUID.fromString(id);
                model = ModelEditor.models.get(uuid);
            }catch (IllegalArgumentException ignored) {}
            if(model == null){
                return null;
            }
            Location loc = vect.getLocation(world);
            ModelEntity entity = new ModelEntity(UUID.randomUUID(), model.data.uuid);
            entity.spawn(model, loc);
            return new Pins(entity, entity.data.uuid.toString());
        });

        // A model already removed stops the flow instead of being removed twice.
        functions.put("removecustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            if(model.removed){
                return null;
            }
            model.remove();
            return new Pins();
        });

        // A malformed UUID throws IllegalArgumentException, which is not caught. A model entity
        // that is not registered stops the flow.
        functions.put("getcustommodel", (pins) -> {
            UUID id = UUID.fromString((String) pins.values[0]);
            ModelEntity model = ModelEditor.entities.get(id);
            if(model == null){
                return null;
            }else{
                return new Pins(model);
            }
        });

        functions.put("custommodeluuid", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            return new Pins(model.data.uuid.toString());
        });

        // An animation that is already running restarts with the new duration; otherwise it is
        // added. toSave is set in both cases.
        functions.put("playanimationcustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            String animationID = (String) pins.values[1];
            int duration = ((Double) pins.values[2]).intValue();
            for(ModelEntity.ModelEntityAnimationData data : model.data.currentAnimations){
                if(data.anim.equals(animationID)){
                    data.tick = duration;
                    model.toSave = true;
                    return new Pins();
                }
            }
            model.data.currentAnimations.add(new ModelEntity.ModelEntityAnimationData(animationID, duration));
            model.toSave = true;
            return new Pins();
        });

        // The loop stops right after removing, so the list is not iterated again once it has
        // changed.
        functions.put("removeanimationcustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            String animationID = (String) pins.values[1];
            for(ModelEntity.ModelEntityAnimationData data : model.data.currentAnimations){
                if(data.anim.equals(animationID)){
                    model.data.currentAnimations.remove(data);
                    break;
                }
            }
            model.toSave = true;
            return new Pins();
        });

        functions.put("clearanimationcustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            model.data.currentAnimations.clear();
            model.toSave = true;
            return new Pins();
        });

        functions.put("setcustommodelpersistent", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            var bool = (Boolean) pins.values[1];
            model.setPersistent(bool);
            return new Pins();
        });

        // Changes only the stored origin and marks the model dirty; the world is unchanged.
        functions.put("teleportcustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            Vector vect = (Vector) pins.values[1];
            model.data.origin[0] = vect.values[0];
            model.data.origin[1] = vect.values[1];
            model.data.origin[2] = vect.values[2];
            model.dirty = true;
            return new Pins();
        });
        // Sets yaw and pitch in the stored rotation and marks the model dirty; other stored
        // rotation values keep their current state.
        functions.put("rotatecustommodel", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            float yaw = ((Double) pins.values[1]).floatValue();
            float pitch = ((Double) pins.values[2]).floatValue();
            model.data.rotation[0] = yaw;
            model.data.rotation[1] = pitch;
            model.dirty = true;
            return new Pins();
        });

        // Outputs the boolean returned by model.sendData.
        functions.put("transmitcustommodeldata", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            String key = (String) pins.values[1];
            String value = (String) pins.values[2];
            boolean cancelled = model.sendData(key, value);
            return new Pins(cancelled);
        });

        // Outputs the stored origin and the world looked up by the stored world UID.
        functions.put("getmodelposition", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            return new Pins(new Vector(model.data.origin), Bukkit.getWorld(model.data.worldUID));
        });
        functions.put("getmodelrotation", (pins) -> {
            ModelEntity model = (ModelEntity) pins.values[0];
            return new Pins((double)model.data.rotation[0], (double)model.data.rotation[1]);
        });

        // A model part carries its model entity's UUID in persistent data. An untagged entity, a
        // malformed UUID or an unregistered model all give (false, null).
        functions.put("getmodelfromelement", (pins) -> {
            var ent = (org.bukkit.entity.Entity) pins.values[0];
            if(!ent.getPersistentDataContainer().has(ModelEditor.MODEL, PersistentDataType.STRING)){
                return new Pins(false, null);
            }
            try {
                ModelEntity model = ModelEditor.entities.get(UUID.fromString(ent.getPersistentDataContainer().get(ModelEditor.MODEL, PersistentDataType.STRING)));
                if(model == null){
                    return new Pins(false, null);
                }else{
                    return new Pins(true, model);
                }
            }catch (IllegalArgumentException e) {
                return new Pins(false, null);
            }
        });


        // Power is clamped to 0 to 127 before it is stored in the firework meta.
        functions.put("spawnfirework", (pins) -> {
            var world = (org.bukkit.World) pins.values[0];
            var vect = (Vector) pins.values[1];
            var power = (Double) pins.values[2];
            if(power < 0){
                power = (double) 0;
            } else if (power > 127) {
                power = (double) 127;
            }
            Location loc = vect.getLocation(world);
            Firework f = world.spawn(loc, Firework.class);
            FireworkMeta meta = f.getFireworkMeta();
            meta.setPower(power.intValue());
            f.setFireworkMeta(meta);
            return new Pins(f);
        });

        // The type name must match the enum exactly, such as BALL_LARGE; an invalid name keeps the
        // builder's default. A colour counts only as 7 or 9 characters, and build requires at
        // least one colour.
        functions.put("addfireworkeffect", (pins) -> {
            Firework f = (Firework) pins.values[0];
            String type = (String) pins.values[1];
            Boolean flicker = (Boolean) pins.values[2];
            Boolean trail = (Boolean) pins.values[3];
            String color = (String) pins.values[4];
            String fade = (String) pins.values[5];
            FireworkEffect.Builder builder = FireworkEffect.builder();
            try{
                FireworkEffect.Type t = FireworkEffect.Type.valueOf(type);
                if(t != null){
                    builder = builder.with(t);
                }
            }catch (IllegalArgumentException ignored) {}
            builder = builder.flicker(flicker).trail(trail);
            // 7 chars is #RRGGBB, 9 chars includes alpha
            if(color.length() == 7){
                builder = builder.withColor(HexUtils.hex2Rgb(color));
            }else if(color.length() == 9) {
                builder = builder.withColor(HexUtils.hex2Argb(color));
            }
            if(fade.length() == 7){
                builder = builder.withFade(HexUtils.hex2Rgb(fade));
            }else if(fade.length() == 9) {
                builder = builder.withFade(HexUtils.hex2Argb(fade));
            }

            // getFireworkMeta returns a copy, so the effect is applied only once the meta is set
            // back.
            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(builder.build());
            f.setFireworkMeta(meta);
            return new Pins();
        });
        // List version: entries whose length is not 7 or 9 are skipped. An empty colour list still
        // makes build fail.
        functions.put("addfireworkeffect2", (pins) -> {
            Firework f = (Firework) pins.values[0];
            String type = (String) pins.values[1];
            Boolean flicker = (Boolean) pins.values[2];
            Boolean trail = (Boolean) pins.values[3];
            List<String> colors = (List<String>) pins.values[4];
            List<String> fades = (List<String>) pins.values[5];
            FireworkEffect.Builder builder = FireworkEffect.builder();
            try{
                FireworkEffect.Type t = FireworkEffect.Type.valueOf(type);
                if(t != null){
                    builder = builder.with(t);
                }
            }catch (IllegalArgumentException ignored) {}
            builder = builder.flicker(flicker).trail(trail);

            List<Color> color = new ArrayList<>();
            for(String c : colors){
                if(c.length() == 7){
                    color.add(HexUtils.hex2Rgb(c));
                }else if(c.length() == 9) {
                    color.add(HexUtils.hex2Argb(c));
                }
            }
            builder = builder.withColor(color);

            List<Color> fade = new ArrayList<>();
            for(String c : fades){
                if(c.length() == 7){
                    fade.add(HexUtils.hex2Rgb(c));
                }else if(c.length() == 9) {
                    fade.add(HexUtils.hex2Argb(c));
                }
            }
            builder = builder.withFade(fade);

            FireworkMeta meta = f.getFireworkMeta();
            meta.addEffect(builder.build());
            f.setFireworkMeta(meta);
            return new Pins();
        });

        // Sends a JSON message on the discordcontroller info channel, with the type in t, the
        // command id in c and the response text in r.
        functions.put("discord_sendresponse", (pins) -> {
            var command = (ScriptCommandData) pins.values[0];
            String response = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "sendresponse");
            json.addProperty("c", command.command_id);
            json.addProperty("r", response);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        // Same packet as discord_sendresponse with a different type value.
        functions.put("discord_sendephemeralresponse", (pins) -> {
            var command = (ScriptCommandData) pins.values[0];
            String response = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "sendephemeralresponse");
            json.addProperty("c", command.command_id);
            json.addProperty("r", response);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        // Sends a message to the member's user id.
        functions.put("discord_senddirectmessage", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            String message = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "senddirectmessage");
            json.addProperty("u", member.user_id);
            json.addProperty("m", message);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });

        // Includes user id, guild id and reason.
        functions.put("discord_kickmember", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            String reason = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "kickmember");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("r", reason);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        functions.put("discord_banmember", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            String reason = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "banmember");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("r", reason);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        functions.put("discord_addrole", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            String role = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "addrole");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("r", role);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        functions.put("discord_removerole", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            String role = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "removerole");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("r", role);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        // the session id matches the asynchronous reply to the waiting callback
        specialFunctions.put("discord_checkrole", (payload) -> {
            // Like the other special nodes here, the result becomes available only when the reply
            // arrives.
            var member = (ScriptMemberData) payload.inputPins.values[0];
            String role = (String) payload.inputPins.values[1];

            // The session is a random non-negative int sent as s. The reply is matched to the
            // callback through DiscordBotManager.callbacks.
            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "checkrole");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("r", role);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            // On reply, the boolean in f becomes this node's output and the downstream outputs run
            // from inside the callback.
            DiscordBotManager.callbacks.put(session, (response) -> {
                boolean bool = response.get("f").getAsBoolean();
                payload.execution.put(payload.instance, new Pins(bool));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });
        functions.put("discord_memberid", (pins) -> {
            var member = (ScriptMemberData) pins.values[0];
            return new Pins(member.user_id);
        });
        // The reply's n field becomes this node's output text.
        specialFunctions.put("discord_membername", (payload) -> {
            var member = (ScriptMemberData) payload.inputPins.values[0];

            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "membername");
            json.addProperty("u", member.user_id);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            DiscordBotManager.callbacks.put(session, (response) -> {
                String str = response.get("n").getAsString();
                payload.execution.put(payload.instance, new Pins(str));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });
        // Also sends the guild id, since the displayed name is per guild.
        specialFunctions.put("discord_displayedmembername", (payload) -> {
            var member = (ScriptMemberData) payload.inputPins.values[0];

            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "displayedmembername");
            json.addProperty("u", member.user_id);
            json.addProperty("g", member.guild_id);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            DiscordBotManager.callbacks.put(session, (response) -> {
                String str = response.get("n").getAsString();
                payload.execution.put(payload.instance, new Pins(str));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });

        // The reply's i field becomes this node's output.
        specialFunctions.put("discord_sendmessage", (payload) -> {
            var channel = (ScriptChannelData) payload.inputPins.values[0];
            String message = (String) payload.inputPins.values[1];

            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "sendmessage");
            json.addProperty("c", channel.channel_id);
            json.addProperty("m", message);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            DiscordBotManager.callbacks.put(session, (response) -> {
                String str = response.get("i").getAsString();
                payload.execution.put(payload.instance, new Pins(str));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });
        // These data objects are built locally without contacting the controller.
        functions.put("discord_channelid", (pins) -> {
            var channel = (ScriptChannelData) pins.values[0];
            return new Pins(channel.channel_id);
        });
        // The reply's n field becomes the output.
        specialFunctions.put("discord_channelname", (payload) -> {
            var channel = (ScriptChannelData) payload.inputPins.values[0];

            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "channelname");
            json.addProperty("c", channel.channel_id);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            DiscordBotManager.callbacks.put(session, (response) -> {
                String str = response.get("n").getAsString();
                payload.execution.put(payload.instance, new Pins(str));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });
        // Builds a channel reference from the id alone; nothing is checked.
        functions.put("discord_getchannel", (pins) -> {
            String channelid = (String) pins.values[0];
            return new Pins(new ScriptChannelData(channelid));
        });
        // Note the argument order: the user id pin comes first, but the constructor takes the
        // guild first.
        functions.put("discord_getmember", (pins) -> {
            String userid = (String) pins.values[0];
            String guildid = (String) pins.values[1];
            return new Pins(new ScriptMemberData(guildid, userid));
        });

        // Message and reaction travel as text in m and r.
        functions.put("discord_addreaction", (pins) -> {
            var channel = (ScriptChannelData) pins.values[0];
            String message = (String) pins.values[1];
            String reaction = (String) pins.values[2];

            JsonObject json = new JsonObject();
            json.addProperty("t", "addreaction");
            json.addProperty("c", channel.channel_id);
            json.addProperty("m", message);
            json.addProperty("r", reaction);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        functions.put("discord_removereaction", (pins) -> {
            var channel = (ScriptChannelData) pins.values[0];
            String message = (String) pins.values[1];
            String reaction = (String) pins.values[2];

            JsonObject json = new JsonObject();
            json.addProperty("t", "removereaction");
            json.addProperty("c", channel.channel_id);
            json.addProperty("m", message);
            json.addProperty("r", reaction);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        functions.put("discord_deletemessage", (pins) -> {
            var channel = (ScriptChannelData) pins.values[0];
            String message = (String) pins.values[1];

            JsonObject json = new JsonObject();
            json.addProperty("t", "deletemessage");
            json.addProperty("c", channel.channel_id);
            json.addProperty("m", message);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            return new Pins();
        });
        // The reply's m field becomes the output.
        specialFunctions.put("discord_getmessage", (payload) -> {
            var channel = (ScriptChannelData) payload.inputPins.values[0];
            String message = (String) payload.inputPins.values[1];

            int session = (int) (Math.random() * Integer.MAX_VALUE);

            JsonObject json = new JsonObject();
            json.addProperty("t", "getmessage");
            json.addProperty("c", channel.channel_id);
            json.addProperty("m", message);
            json.addProperty("s", session);

            ConnectionClientHandler.sendInfoPacket("discordcontroller", json);
            DiscordBotManager.callbacks.put(session, (response) -> {
                String str = response.get("m").getAsString();
                payload.execution.put(payload.instance, new Pins(str));
                for (var output : payload.execOutput) {
                    output.run(payload.execution);
                }
            });
        });

        // The group id must be a UUID string, and the file is looked up through
        // CustomConfigManager. A malformed id or a missing file stops the flow.
        functions.put("loadcustomconfig", (pins) -> {
            var groupid = (String)  pins.values[0];
            var fileid = (String)  pins.values[1];
            UUID uuid;
            try{
                uuid = UUID.fromString(groupid);
            }catch (IllegalArgumentException ignored) {
                return null;
            }
            var file = CustomConfigManager.getConfigFile(uuid, fileid);
            if(file != null) {
                return new Pins(file);
            }
            return null;
        });
        // A malformed group id gives false instead of stopping the flow.
        functions.put("customconfigexists", (pins) -> {
            var groupid = (String)  pins.values[0];
            var fileid = (String)  pins.values[1];
            UUID uuid;
            try{
                uuid = UUID.fromString(groupid);
            }catch (IllegalArgumentException ignored) {
                return new Pins(false);
            }
            return new Pins(CustomConfigManager.configFileExists(uuid, fileid));
        });
        // Saves the in-memory configuration through the instance that owns it.
        functions.put("savecustomconfig", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            file.instance.saveSingleFile(file.id, file.file);
            return new Pins();
        });
        // Copies a loaded configuration into another group and file id: the clone is stored in the
        // target's files map and the source contents are saved under fileid. The target must
        // already exist, otherwise nothing happens.
        functions.put("savecustomconfig2", (pins) -> {
            var groupid = (String)  pins.values[0];
            var fileid = (String)  pins.values[1];
            var file = (ConfigFile) pins.values[2];
            UUID uuid;
            try{
                uuid = UUID.fromString(groupid);
            }catch (IllegalArgumentException ignored) {
                return new Pins();
            }
            var newFile = CustomConfigManager.getConfigFile(uuid, fileid);
            if(newFile != null){
                YamlConfiguration config = ConfigInstance.optimizedClone((YamlConfiguration) file.file);
                newFile.instance.files.put(fileid, config);
                newFile.instance.saveSingleFile(fileid, file.file);
            }
            return new Pins();
        });
        // Drops the file from its instance's loaded files without saving it.
        functions.put("unloadcustomconfig", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            file.instance.files.remove(file.id);
            return new Pins();
        });
        // Deletion goes through the owning instance.
        functions.put("deletecustomconfig", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            file.instance.deleteSingleFile(file.id);
            return new Pins();
        });

        // An empty path would address the configuration root, so it short-circuits to the default.
        functions.put("getcustomconfigtext", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            if(key.equals("")) return new Pins("");
            return new Pins(file.file.getString(key, ""));
        });
        functions.put("getcustomconfignumber", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            if(key.equals("")) return new Pins(0d);
            return new Pins(file.file.getDouble(key, 0d));
        });
        functions.put("getcustomconfigbool", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            if(key.equals("")) return new Pins(false);
            return new Pins(file.file.getBoolean(key, false));
        });
        functions.put("getcustomconfiglist", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            if(key.equals("")) return new Pins(new ArrayList<String>());
            return new Pins(file.file.getStringList(key));
        });
        // An empty key returns an empty map; otherwise CustomConfigUtils.getMapList builds the
        // map.
        functions.put("getcustomconfigmap", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            if(key.equals("")) return new Pins(new HashMap<String, String>());
            return new Pins(CustomConfigUtils.getMapList(file.file, key));
        });

        functions.put("hascustomconfig", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            return new Pins(file.file.contains(key));
        });

        // Setters change memory only; nothing reaches disk until savecustomconfig.
        functions.put("setcustomconfigtext", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            var value = (String) pins.values[2];
            file.file.set(key, value);
            return new Pins();
        });
        functions.put("setcustomconfignumber", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            var value = (Double) pins.values[2];
            file.file.set(key, value);
            return new Pins();
        });
        functions.put("setcustomconfigbool", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            var value = (Boolean) pins.values[2];
            file.file.set(key, value);
            return new Pins();
        });
        functions.put("setcustomconfiglist", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            var value = (List<String>) pins.values[2];
            file.file.set(key, value);
            return new Pins();
        });
        // Writes each entry under key.entry without clearing the section first. Entries already
        // under key that are absent from the map remain, and a key containing "." nests deeper.
        functions.put("setcustomconfigmap", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            var value = (Map<String, String>) pins.values[2];
            for(var entry : value.entrySet()){
                file.file.set(key + "." + entry.getKey(), entry.getValue());
            }
            return new Pins();
        });
        // Setting null removes the path and anything under it.
        functions.put("removecustomconfig", (pins) -> {
            var file = (ConfigFile) pins.values[0];
            var key = (String) pins.values[1];
            file.file.set(key, null);
            return new Pins();
        });
    }

    /**
     * Deserialisation filter for every text-to-object node: classes in the plugin's own package
     * tree (the ** matches subpackages), in java.lang and in java.util, and org.joml.Vector3i (held
     * by a BlockVolume) are accepted, and "!*"
     * rejects everything else. For arrays the element type is checked, so SItemStack[] passes. A
     * rejected class raises an InvalidClassException, which is an IOException, so each caller
     * falls back to its empty default.
     */
    private static final ObjectInputFilter TEXT_DATA_FILTER = ObjectInputFilter.Config.createFilter(
            "com.meltador.crashcore.**;java.lang.*;java.util.*;org.joml.Vector3i;!*");

    /**
     * The filter must be set before the first readObject, because ObjectInputStream does not allow
     * changing it afterwards.
     */
    private static ObjectInputStream objectInput(ByteArrayInputStream in) throws IOException {
        ObjectInputStream stream = new ObjectInputStream(in);
        stream.setObjectInputFilter(TEXT_DATA_FILTER);
        return stream;
    }

    /**
     * Maps an item to its running cooldown bar task. Keys are ItemStacks, so lookups depend on
     * equals and hashCode matching the item's state at insertion time.
     */
    public static HashMap<ItemStack, CrashScheduler.CancelHandle> cooldownTasks = new HashMap<>();

    /**
     * Holds named server properties and cooldown timestamps under the "srvcldwn" prefix. The
     * property setters save the whole map to ServerProperties.dat.
     */
    public static HashMap<String, Object> serverData = new HashMap<>();
}
