// Stand-in for the Minecraft server (Bukkit API): the one java.lang.reflect.Proxy handler behind every engine object
// (entities, players, worlds, blocks, block states and data, item metas, inventories, scoreboards, boss bars...).
// A getter returns what its setter stored, else a plain default; the calls listed in special() are done for real.
package com.meltador.stubs.server;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Engine implements InvocationHandler {
    static final Object NONE = new Object();
    // getters whose engine-typed answer is one stable object kept by its owner
    private static final Set<String> STABLE = Set.of("PersistentDataContainer", "Inventory", "PlayerInventory", "EntityEquipment",
            "AttributeInstance", "SignSide", "Score", "ScoreboardManager");
    private static final Map<String, Object> DEFAULTS = Map.ofEntries(Map.entry("Health", 20.0), Map.entry("MaxHealth", 20.0),
            Map.entry("FoodLevel", 20), Map.entry("Saturation", 5.0), Map.entry("WalkSpeed", 0.2), Map.entry("FlySpeed", 0.1),
            Map.entry("InteractionWidth", 1.0), Map.entry("InteractionHeight", 1.0), Map.entry("Progress", 1.0), Map.entry("Visible", true),
            Map.entry("AI", true), Map.entry("Gravity", true), Map.entry("Persistent", true), Map.entry("Collidable", true),
            Map.entry("ViewRange", 1.0), Map.entry("ShadowStrength", 1.0), Map.entry("TextOpacity", -1), Map.entry("LineWidth", 200),
            Map.entry("RemainingAir", 300), Map.entry("MaximumAir", 300), Map.entry("MaxStackSize", 64), Map.entry("Power", 1),
            Map.entry("Online", false), Map.entry("DisplayHeight", 0.0), Map.entry("DisplayWidth", 0.0), Map.entry("Amount", 1));
    private static final List<String> SHOWS = List.of("sendMessage", "sendRawMessage", "spawnParticle", "playSound", "stopSound",
            "stopAllSounds", "sendTitle", "resetTitle", "sendActionBar", "setResourcePack", "addResourcePack", "sendBlockChange",
            "sendSignChange", "sendBlockDamage", "sendHurtAnimation", "swingMainHand", "swingOffHand", "playEffect", "sendEquipmentChange",
            "createExplosion", "strikeLightningEffect", "showTitle", "sendPluginMessage", "playHurtAnimation");

    final ServerImpl server;
    final Class<?> type;
    final Map<String, Object> props = new ConcurrentHashMap<>();
    Object self, alt;
    // entities
    UUID uuid;
    volatile Location loc;
    volatile boolean dead;
    EntityType entityType;
    volatile Object vehicle;
    final List<Object> passengers = new CopyOnWriteArrayList<>();
    // inventories
    ItemStack[] items;
    Object owner;

    Engine(ServerImpl server, Class<?> type) {
        this.server = server;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    static <T> T make(ServerImpl server, Class<T> type, Class<?>... more) {
        Engine e = new Engine(server, type);
        Class<?>[] all = new Class<?>[more.length + 1];
        all[0] = type;
        System.arraycopy(more, 0, all, 1, more.length);
        try {
            e.self = Proxy.newProxyInstance(Engine.class.getClassLoader(), all, e);
        } catch (IllegalArgumentException clash) {
            e.self = Proxy.newProxyInstance(Engine.class.getClassLoader(), new Class<?>[]{type}, e);
        }
        return (T) e.self;
    }

    static Engine of(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Engine e ? e : null;
    }

    boolean is(Class<?> c) {
        return c.isAssignableFrom(type);
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        String n = m.getName();
        if (a == null) a = new Object[0];
        switch (n) {
            // Equality is identity here, whereas Bukkit compares entities by id and blocks by
            // world and position.
            case "equals": if (a.length == 1) return p == a[0]; break;
            case "hashCode": if (a.length == 0) return System.identityHashCode(p); break;
            case "toString": if (a.length == 0) return describe(); break;
        }
        Object r = special(p, n, a, m);
        return r != NONE ? r : generic(p, n, a, m);
    }

    String describe() {
        if (is(Player.class)) return "Player{" + props.get("Name") + "}";
        if (is(World.class)) return "World{" + props.get("Name") + "}";
        if (is(Entity.class)) return type.getSimpleName() + "{" + uuid + " at " + fmt(loc) + "}";
        if (is(Block.class)) return "Block{" + props.get("Type") + " at " + fmt(loc) + "}";
        return type.getSimpleName() + props;
    }

    // ---- generic properties ----

    static String prop(String n) {
        for (String pre : new String[]{"get", "set", "is", "has", "add", "remove"})
            if (n.startsWith(pre) && n.length() > pre.length() && Character.isUpperCase(n.charAt(pre.length()))) return n.substring(pre.length());
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    static String plural(String x) {
        return x.endsWith("s") ? x : x.endsWith("y") ? x.substring(0, x.length() - 1) + "ies" : x + "s";
    }

    static String key(String x, Object k) {
        return x + "#" + (k instanceof Object[] arr ? Arrays.toString(arr) : k);
    }

    private Object generic(Object p, String n, Object[] a, Method m) {
        Class<?> rt = m.getReturnType();
        String x = prop(n);
        if (n.startsWith("set") && a.length > 0) {
            if (a.length == 1) put(x, a[0]); else put(key(x, a[0]), a[a.length - 1]);
            return rt == boolean.class ? true : rt.isInstance(p) ? p : zero(rt);
        }
        if (n.startsWith("add") && a.length > 0 && !x.isEmpty()) {
            List<Object> l = list(plural(x));
            boolean changed = false;
            for (Object o : flat(a[0])) if (!l.contains(o)) changed = l.add(o);
            return rt == boolean.class ? changed : rt.isInstance(p) ? p : zero(rt);
        }
        if (n.startsWith("remove") && a.length > 0) {
            boolean changed = false;
            Object l = props.get(plural(x));
            if (l instanceof List<?> list) for (Object o : flat(a[0])) changed |= list.remove(o);
            changed |= props.remove(key(x, a[0])) != null;
            return rt == boolean.class ? changed : zero(rt);
        }
        if (n.startsWith("clear") && a.length == 0 && n.length() > 5) {
            props.remove(n.substring(5));
            return zero(rt);
        }
        if (rt == void.class) return null;
        String k = a.length == 0 ? x : key(x, a[0]);
        Object v = props.get(k);
        if (v == null && a.length == 0 && !n.startsWith("has") && props.containsKey(plural(x))) v = props.get(plural(x));
        if (n.startsWith("has") && rt == boolean.class) {
            if (v == null) v = props.get(plural(x));
            if (v instanceof Boolean b) return b;
            if (v == null) return Boolean.TRUE.equals(DEFAULTS.get(x));
            if (v instanceof Collection<?> c) return !c.isEmpty();
            if (v instanceof Map<?, ?> mm) return !mm.isEmpty();
            return !(v instanceof String s) || !s.isEmpty();
        }
        if (v != null) return coerce(v, rt);
        if (DEFAULTS.containsKey(x) && a.length == 0) return coerce(DEFAULTS.get(x), rt);
        return fresh(k, rt, a);
    }

    void put(String k, Object v) {
        if (v == null) props.remove(k); else props.put(k, v);
    }

    @SuppressWarnings("unchecked")
    List<Object> list(String k) {
        return (List<Object>) props.computeIfAbsent(k, z -> new CopyOnWriteArrayList<>());
    }

    static List<Object> flat(Object o) {
        if (o instanceof Collection<?> c) return new ArrayList<>(c);
        if (o != null && o.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) l.add(Array.get(o, i));
            return l;
        }
        return new ArrayList<>(Arrays.asList(o));
    }

    static Object coerce(Object v, Class<?> rt) {
        if (v instanceof Number num) {
            if (rt == int.class || rt == Integer.class) return num.intValue();
            if (rt == double.class || rt == Double.class) return num.doubleValue();
            if (rt == float.class || rt == Float.class) return num.floatValue();
            if (rt == long.class || rt == Long.class) return num.longValue();
            if (rt == short.class || rt == Short.class) return num.shortValue();
            if (rt == byte.class || rt == Byte.class) return num.byteValue();
        }
        if (v instanceof List<?> l && rt == Set.class) return new LinkedHashSet<>(l);
        if (v instanceof Collection<?> c && (rt == List.class || rt == Collection.class)) return new ArrayList<>(c);
        if (v instanceof Collection<?> c && rt.isArray()) return c.toArray((Object[]) Array.newInstance(rt.getComponentType(), 0));
        return v;
    }

    static Object zero(Class<?> rt) {
        if (rt == boolean.class) return false;
        if (rt == void.class || !rt.isPrimitive()) return null;
        if (rt == char.class) return (char) 0;
        return coerce(0, rt);
    }

    // a default for a getter nothing was stored for
    private Object fresh(String k, Class<?> rt, Object[] a) {
        if (rt.isPrimitive()) return zero(rt);
        if (rt == String.class) return "";
        if (rt == List.class || rt == Collection.class) return new ArrayList<>();
        if (rt == Set.class) return new HashSet<>();
        if (rt == Map.class) return new HashMap<>();
        if (rt == Optional.class) return Optional.empty();
        if (rt.isArray()) return Array.newInstance(rt.getComponentType(), 0);
        if (rt.isEnum()) return rt.getEnumConstants().length > 0 ? rt.getEnumConstants()[0] : null;
        if (rt == Vector.class) return new Vector(0, 0, 0);
        if (rt == ItemStack.class) return new ItemStack(Material.AIR);
        if (rt == Transformation.class) return new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());
        if (rt == PersistentDataContainer.class) return props.computeIfAbsent(k, z -> new DataContainer());
        if (ItemMeta.class.isAssignableFrom(rt)) return Items.newMeta(server, rt);
        if (BlockData.class.isAssignableFrom(rt)) return server.createBlockData(is(Block.class) ? (Material) props.getOrDefault("Type", Material.AIR) : Material.AIR);
        if (rt.isInterface() && rt.getName().startsWith("org.bukkit") && (STABLE.contains(rt.getSimpleName()) || rt.getName().contains(".components.") || rt.getName().startsWith("org.bukkit.profile."))) {
            Object o = nested(rt, a);
            if (STABLE.contains(rt.getSimpleName())) props.put(k, o);
            return o;
        }
        return null;
    }

    private Object nested(Class<?> rt, Object[] a) {
        if (Inventory.class.isAssignableFrom(rt)) return server.inventory(self, rt == PlayerInventory.class ? InventoryType.PLAYER : InventoryType.CHEST, rt == PlayerInventory.class ? 41 : 27, "");
        Object o = make(server, rt);
        Engine e = of(o);
        e.owner = self;
        if (rt.getSimpleName().equals("Score") && a.length > 0) e.props.put("Entry", a[0]);
        if (rt.getSimpleName().equals("AttributeInstance") && a.length > 0) {
            e.props.put("Attribute", a[0]);
            String an = String.valueOf(a[0]).toUpperCase(Locale.ROOT);
            // Each entity gets a player's base values, such as 0.1 movement speed, whereas in
            // Minecraft the base depends on the entity type.
            double base = an.contains("MAX_HEALTH") ? 20 : an.contains("MOVEMENT_SPEED") ? 0.1 : an.contains("SCALE") || an.contains("ATTACK_DAMAGE") ? 1 : an.contains("ATTACK_SPEED") ? 4 : 0;
            e.props.put("BaseValue", base);
            e.props.put("DefaultValue", base);
        }
        return o;
    }

    // ---- what is done for real ----

    private Object special(Object p, String n, Object[] a, Method m) throws Exception {
        Object r = NONE;
        // These calls are only written to the server log, whereas Bukkit sends them to players'
        // clients.
        if (SHOWS.contains(n)) return show(n, a, m);
        if (is(Entity.class)) r = entity(p, n, a, m);
        else if (is(World.class)) r = world(n, a, m);
        else if (is(Block.class)) r = block(n, a);
        else if (is(BlockState.class)) r = state(n, a);
        else if (is(BlockData.class)) r = blockData(n, a);
        else if (is(Inventory.class) || is(EntityEquipment.class)) r = inventory(n, a, m);
        else if (is(InventoryView.class)) r = view(n, a);
        else if (is(ItemMeta.class)) r = Items.meta(this, n, a, m);
        else if (type.getSimpleName().equals("ItemFactory")) r = Items.factory(server, n, a);
        else if (type.getName().startsWith("org.bukkit.scoreboard")) r = scoreboard(n, a);
        else if (type.getName().startsWith("org.bukkit.attribute") && n.equals("getValue")) r = props.get("BaseValue");
        else if (type.getSimpleName().endsWith("BossBar")) r = bossBar(n, a);
        else if (type.getSimpleName().equals("BanList")) r = server.ban(this, n, a);
        else if (type.getSimpleName().equals("Registry")) r = ServerImpl.registryLookup(this, n, a);
        if (r == NONE && n.equals("clone") && a.length == 0) {
            Engine c = new Engine(server, type);
            c.self = Proxy.newProxyInstance(Engine.class.getClassLoader(), p.getClass().getInterfaces(), c);
            props.forEach((k, v) -> c.props.put(k, Items.copyValue(v)));
            return c.self;
        }
        return r;
    }

    private Object show(String n, Object[] a, Method m) {
        String who = is(Player.class) ? " to " + props.get("Name") : "";
        if (n.equals("sendMessage") || n.equals("sendRawMessage")) {
            List<Object> parts = new ArrayList<>();
            for (Object o : a) if (!(o instanceof UUID)) parts.addAll(flat(o));
            StringBuilder b = new StringBuilder();
            for (Object o : parts) b.append(b.length() > 0 ? "\n" : "").append(o);
            server.log("[" + (is(Player.class) ? "to " + props.get("Name") : type.getSimpleName()) + "] " + b);
        } else if (n.equals("spawnParticle")) {
            int i = a[1] instanceof Location ? 2 : 4;
            Location at = a[1] instanceof Location l ? l : new Location(is(World.class) ? (World) self : location().getWorld(), num(a[1]), num(a[2]), num(a[3]));
            server.log("[particle" + who + "] " + a[0] + " x" + a[i] + " at " + fmt(at) + (a.length > i + 1 && a[a.length - 1] != null && !(a[a.length - 1] instanceof Number) ? " data " + a[a.length - 1] : ""));
        } else if (n.equals("createExplosion")) {
            server.log("[explosion] power " + (a[0] instanceof Location ? a[1] : a[3]) + " at " + fmt(a[0] instanceof Location l ? l : new Location((World) self, num(a[0]), num(a[1]), num(a[2]))));
            // Only logged: no block is broken and no entity is hurt, whereas a real explosion does
            // both.
            return m.getReturnType() == boolean.class ? true : null;
        } else {
            StringBuilder b = new StringBuilder();
            for (Object o : a) b.append(b.length() > 0 ? " " : "").append(fmt(o));
            server.log("[" + n + who + "] " + b);
            if (n.equals("setResourcePack") || n.equals("addResourcePack")) props.put("ResourcePack", String.valueOf(a.length > 1 && a[0] instanceof UUID ? a[1] : a[0]));
        }
        return zero(m.getReturnType());
    }

    static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    static String fmt(Object o) {
        if (o instanceof Location l) return (l.getWorld() == null ? "?" : l.getWorld().getName()) + String.format(Locale.ROOT, " %.1f,%.1f,%.1f", l.getX(), l.getY(), l.getZ());
        if (o instanceof Object[] arr) {
            StringBuilder b = new StringBuilder();
            for (Object x : arr) b.append(b.length() > 0 ? " " : "").append(fmt(x));
            return b.toString();
        }
        if (o instanceof net.md_5.bungee.api.chat.BaseComponent c) return c.toPlainText();
        return String.valueOf(o);
    }

    // ---- entities ----

    Location location() {
        // A passenger sits at its vehicle's exact position here, whereas Minecraft raises it by
        // the vehicle's riding offset.
        Engine v = of(vehicle);
        if (v != null) {
            Location l = v.location();
            l.setYaw(loc.getYaw());
            l.setPitch(loc.getPitch());
            loc = l;
        }
        return loc.clone();
    }

    double[] size() {
        // Types not named below get a player's 0.6 by 1.8 box, whereas Minecraft sizes each entity
        // type on its own.
        if (is(Player.class)) return new double[]{0.6, 1.8};
        String t = type.getSimpleName();
        if (t.equals("Interaction")) return new double[]{stored("InteractionWidth"), stored("InteractionHeight")};
        if (t.endsWith("Display") || t.equals("Display")) return new double[]{0, 0};
        if (t.equals("Shulker")) return new double[]{1, 1};
        if (t.equals("Snowball") || t.equals("Item")) return new double[]{0.25, 0.25};
        return new double[]{0.6, 1.8};
    }

    org.bukkit.util.BoundingBox box() {
        Location l = location();
        double[] s = size();
        return new org.bukkit.util.BoundingBox(l.getX() - s[0] / 2, l.getY(), l.getZ() - s[0] / 2, l.getX() + s[0] / 2, l.getY() + s[1], l.getZ() + s[0] / 2);
    }

    private double stored(String x) {
        return num(props.getOrDefault(x, DEFAULTS.getOrDefault(x, 0)));
    }

    private Object entity(Object p, String n, Object[] a, Method m) throws Exception {
        boolean player = is(Player.class);
        switch (n) {
            case "getUniqueId": return uuid;
            case "getType": return entityType;
            case "getServer": return server;
            case "getName":
                if (player) return props.get("Name");
                return props.containsKey("CustomName") ? props.get("CustomName") : entityType == null ? type.getSimpleName() : entityType.name().charAt(0) + entityType.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
            case "getDisplayName": case "getPlayerListName": if (player && !props.containsKey(prop(n))) return props.get("Name"); break;
            case "getLocation":
                if (a.length == 1 && a[0] instanceof Location into) {
                    Location l = location();
                    into.setWorld(l.getWorld()); into.setX(l.getX()); into.setY(l.getY()); into.setZ(l.getZ()); into.setYaw(l.getYaw()); into.setPitch(l.getPitch());
                    return into;
                }
                return location();
            // A player's eyes stay at the standing 1.62 here, whereas Minecraft lowers them while
            // sneaking or swimming.
            case "getEyeLocation": { Location l = location(); return l.add(0, player ? 1.62 : size()[1] * 0.85, 0); }
            case "getWorld": return location().getWorld();
            case "getBlock": return server.block(location());
            case "getBoundingBox": return box();
            case "teleport": {
                Location to = a[0] instanceof Entity e ? e.getLocation() : ((Location) a[0]).clone();
                boolean ok = teleport(p, to, a.length > 1 ? a[1] : null);
                return ok;
            }
            case "setRotation": loc.setYaw(((Number) a[0]).floatValue()); loc.setPitch(((Number) a[1]).floatValue()); return null;
            case "remove": remove(); return null;
            case "isDead": return dead || (is(LivingEntity.class) && num(health()) <= 0);
            case "getNearbyEntities": {
                List<Entity> out = new ArrayList<>();
                for (Entity e : server.nearby(location(), num(a[0]), num(a[1]), num(a[2]))) if (e != p) out.add(e);
                return out;
            }
            case "addPassenger": {
                Engine e = of(a[0]);
                if (e == null || e == this || e.dead) return false;
                if (e.vehicle != null) of(e.vehicle).passengers.remove(a[0]);
                e.vehicle = p;
                if (!passengers.contains(a[0])) passengers.add(a[0]);
                return true;
            }
            case "removePassenger": {
                Engine e = of(a[0]);
                boolean had = passengers.remove(a[0]);
                if (had && e != null) { e.location(); e.vehicle = null; }
                return had;
            }
            case "getPassengers": return new ArrayList<>(passengers);
            case "isEmpty": return passengers.isEmpty();
            case "getHealth": return health();
            // Any value is stored, whereas Bukkit throws IllegalArgumentException for health below
            // 0 or above the maximum.
            case "setHealth": { double h = num(a[0]); props.put("Health", h); if (h <= 0) die(p); return null; }
            case "getMaxHealth": return maxHealth();
            case "damage": return damage(p, num(a[0]), a.length > 1 && a[1] instanceof Entity e ? e : null);
            case "addPotionEffect": { Object t = call(a[0], "getType"); effects().put(t, a[0]); return true; }
            case "removePotionEffect": effects().remove(a[0]); return null;
            case "getPotionEffect": return effects().get(a[0]);
            case "getActivePotionEffects": return new ArrayList<>(effects().values());
            case "getEquipment":
                if (!is(LivingEntity.class)) return null;
                Engine inv = of(is(HumanEntity.class) ? entity(p, "getInventory", a, m) : props.computeIfAbsent("Equipment#", z -> server.inventory(p, InventoryType.PLAYER, 41, "")));
                if (inv.alt == null) inv.alt = Proxy.newProxyInstance(Engine.class.getClassLoader(), new Class<?>[]{EntityEquipment.class}, inv);
                return inv.alt;
            case "getInventory": if (is(HumanEntity.class)) return props.computeIfAbsent("Inventory", z -> server.inventory(p, InventoryType.PLAYER, 41, "")); break;
            case "getEnderChest": return props.computeIfAbsent("EnderChest", z -> server.inventory(p, InventoryType.ENDER_CHEST, 27, "Ender Chest"));
            case "rayTraceBlocks": { Location eye = (Location) entity(p, "getEyeLocation", new Object[0], m); return server.rayTrace(eye, eye.getDirection(), num(a[0]), true, false, 0, null); }
            case "spigot": if (player) return new Players.PlayerSpigot(this); break;
            case "setTransformationMatrix": {
                Matrix4f mx = (Matrix4f) a[0];
                props.put("Transformation", new Transformation(mx.getTranslation(new Vector3f()), mx.getUnnormalizedRotation(new Quaternionf()).normalize(), mx.getScale(new Vector3f()), new Quaternionf()));
                return null;
            }
        }
        if (player) return Players.player(this, p, n, a, m);
        return NONE;
    }

    Object health() {
        return props.getOrDefault("Health", maxHealth());
    }

    double maxHealth() {
        Object mh = props.get("MaxHealth");
        if (mh != null) return num(mh);
        for (Map.Entry<String, Object> e : props.entrySet())
            if (e.getKey().startsWith("Attribute#") && e.getKey().toUpperCase(Locale.ROOT).contains("MAX_HEALTH")) return num(of(e.getValue()).props.get("BaseValue"));
        return 20;
    }

    @SuppressWarnings("unchecked")
    Map<Object, Object> effects() {
        return (Map<Object, Object>) props.computeIfAbsent("PotionEffects#", z -> new ConcurrentHashMap<>());
    }

    static Object call(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean teleport(Object p, Location to, Object cause) {
        if (dead) return false;
        if (!passengers.isEmpty()) return false; // as Paper: an entity carrying passengers is not teleported
        if (vehicle != null) of(vehicle).passengers.remove(p);
        vehicle = null;
        Location from = location();
        if (to.getWorld() == null) to.setWorld(from.getWorld());
        if (p instanceof Player pl) {
            org.bukkit.event.player.PlayerTeleportEvent ev = new org.bukkit.event.player.PlayerTeleportEvent(pl, from, to,
                    cause instanceof org.bukkit.event.player.PlayerTeleportEvent.TeleportCause c ? c : org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
            server.call(ev);
            if (ev.isCancelled()) return false;
            to = ev.getTo().clone();
        }
        loc = to;
        if (p instanceof Player pl && from.getWorld() != to.getWorld()) server.call(new org.bukkit.event.player.PlayerChangedWorldEvent(pl, from.getWorld()));
        return true;
    }

    void remove() {
        if (dead) return;
        dead = true;
        if (vehicle != null) of(vehicle).passengers.remove(self);
        for (Object o : passengers) of(o).vehicle = null;
        passengers.clear();
        server.forget(this);
    }

    boolean damage(Object p, double amount, Entity source) {
        if (dead || !is(LivingEntity.class)) return false;
        org.bukkit.event.entity.EntityDamageEvent ev = source != null
                ? new org.bukkit.event.entity.EntityDamageByEntityEvent(source, (Entity) p, org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount)
                : new org.bukkit.event.entity.EntityDamageEvent((Entity) p, org.bukkit.event.entity.EntityDamageEvent.DamageCause.CUSTOM, amount);
        server.call(ev);
        if (ev.isCancelled() || Boolean.TRUE.equals(props.get("Invulnerable"))) return false;
        // The full event damage is taken on every call, whereas Minecraft applies armor and the
        // brief invulnerability after a hit.
        double h = Math.max(0, num(health()) - ev.getDamage());
        props.put("Health", h);
        if (h <= 0) die(p);
        return true;
    }

    void die(Object p) {
        props.put("Health", 0.0);
        if (p instanceof Player pl) {
            // The death event gets no drops and no experience, whereas Minecraft passes the
            // player's items and experience unless inventory is kept.
            org.bukkit.event.entity.PlayerDeathEvent ev = new org.bukkit.event.entity.PlayerDeathEvent(pl, new ArrayList<>(), 0, props.get("Name") + " died");
            server.call(ev);
            props.put("LastDeathLocation", location());
            if (ev.getDeathMessage() != null && !ev.getDeathMessage().isEmpty()) server.log(ev.getDeathMessage());
        } else if (p instanceof LivingEntity le) {
            // Mobs die with an empty drop list, whereas Minecraft fills it from the mob's loot
            // table.
            server.call(new org.bukkit.event.entity.EntityDeathEvent(le, new ArrayList<>(), 0));
            remove();
        }
    }

    // ---- worlds ----

    private Object world(String n, Object[] a, Method m) throws Exception {
        World w = (World) self;
        switch (n) {
            case "getName": return props.get("Name");
            case "getUID": return uuid;
            case "getPlayers": return server.entities(w, Player.class);
            case "getNearbyEntities": {
                Collection<Entity> found = server.nearby((Location) a[0], num(a[1]), num(a[2]), num(a[3]));
                Object f = a[a.length - 1];
                if (f instanceof Predicate<?> pr) found.removeIf(e -> !((Predicate<Object>) pr).test(e));
                return found;
            }
            case "spawn": {
                Class<?> c = a[1] instanceof Class<?> k ? k : Entity.class;
                Object e = server.spawn(c, ServerImpl.typeOf(c), ((Location) a[0]).clone());
                // Each Consumer runs after the entity exists, whereas Bukkit runs it before the
                // entity is added to the world.
                for (Object o : a) if (o instanceof Consumer<?> cons) ((Consumer<Object>) cons).accept(e);
                return e;
            }
            case "spawnEntity": { EntityType t = (EntityType) a[1]; return server.spawn(ServerImpl.classOf(t), t, ((Location) a[0]).clone()); }
            case "dropItem": {
                Object e = server.spawn(ServerImpl.classOf(ServerImpl.type("ITEM")), ServerImpl.type("ITEM"), ((Location) a[0]).clone());
                of(e).props.put("ItemStack", ((ItemStack) a[1]).clone());
                server.log("[drop] " + ((ItemStack) a[1]).getType() + " x" + ((ItemStack) a[1]).getAmount() + " at " + fmt(a[0]));
                return e;
            }
            case "getBlockAt": return a[0] instanceof Location l ? server.block(l) : server.block(new Location(w, num(a[0]), num(a[1]), num(a[2])));
            case "getSpawnLocation": return props.containsKey("SpawnLocation") ? ((Location) props.get("SpawnLocation")).clone() : new Location(w, 0.5, 64, 0.5);
            case "rayTrace": case "rayTraceBlocks": case "rayTraceEntities": {
                Location start = (Location) a[0];
                Vector dir = (Vector) a[1];
                double max = num(a[2]);
                boolean blocks = !n.equals("rayTraceEntities"), entities = !n.equals("rayTraceBlocks");
                double size = 0;
                Predicate<Object> filter = null;
                for (int i = 3; i < a.length; i++) {
                    if (a[i] instanceof Number d) size = d.doubleValue();
                    if (a[i] instanceof Predicate<?> pr) filter = (Predicate<Object>) pr;
                }
                return server.rayTrace(start, dir, max, blocks, entities, size, filter);
            }
        }
        return NONE;
    }

    // ---- blocks ----

    private Object block(String n, Object[] a) {
        Material t = (Material) props.getOrDefault("Type", Material.AIR);
        String tn = t.name();
        switch (n) {
            case "getType": return t;
            case "setType": props.put("Type", a[0]); props.remove("BlockData"); props.remove("State"); return null;
            case "getBlockData": return ((BlockData) props.computeIfAbsent("BlockData", z -> server.createBlockData(t))).clone(); // a copy, as in Bukkit
            case "setBlockData": { BlockData d = (BlockData) a[0]; props.put("Type", d.getMaterial()); props.put("BlockData", d.clone()); return null; }
            // The same state object comes back until the block's type changes, whereas Bukkit
            // makes a new snapshot on each call.
            case "getState": return props.computeIfAbsent("State", z -> server.state(self, t));
            case "getLocation": return loc.clone();
            case "getWorld": return loc.getWorld();
            case "getX": return loc.getBlockX();
            case "getY": return loc.getBlockY();
            case "getZ": return loc.getBlockZ();
            case "getRelative": {
                if (a[0] instanceof BlockFace f) { int d = a.length > 1 ? ((Number) a[1]).intValue() : 1; return server.block(loc.clone().add(f.getModX() * d, f.getModY() * d, f.getModZ() * d)); }
                return server.block(loc.clone().add(num(a[0]), num(a[1]), num(a[2])));
            }
            case "isEmpty": return tn.endsWith("AIR");
            case "isLiquid": return tn.equals("WATER") || tn.equals("LAVA");
            // Only air, water, lava and grass-like plants count as passable, and everything else
            // counts as solid, so torches or flowers differ from Minecraft, where collision shapes
            // decide.
            case "isPassable": return tn.endsWith("AIR") || tn.equals("WATER") || tn.equals("LAVA") || tn.contains("GRASS") && !tn.contains("BLOCK");
            case "isSolid": return !(tn.endsWith("AIR") || tn.equals("WATER") || tn.equals("LAVA"));
            case "breakNaturally": case "breakBlock": {
                if (tn.endsWith("AIR")) return false;
                // Nothing is dropped here, whereas Minecraft's breakNaturally drops the block's
                // items.
                props.put("Type", Material.AIR); props.remove("BlockData"); props.remove("State");
                server.log("[block broken] " + tn + " at " + fmt(loc));
                return true;
            }
            // Drops are the block's own material, whereas Minecraft uses loot tables, so that
            // stone gives cobblestone.
            case "getDrops": return tn.endsWith("AIR") ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(t)));
        }
        return NONE;
    }

    private Object state(String n, Object[] a) {
        Engine b = of(owner);
        switch (n) {
            case "getBlock": return owner;
            case "getType": return b.props.getOrDefault("Type", Material.AIR);
            case "getLocation": return b.loc.clone();
            case "getWorld": return b.loc.getWorld();
            case "getX": return b.loc.getBlockX();
            case "getY": return b.loc.getBlockY();
            case "getZ": return b.loc.getBlockZ();
            // Reports success without writing anything to the block, whereas Bukkit applies the
            // snapshot's changes to the world.
            case "update": return true;
            case "getBlockData": return b.block("getBlockData", a);
            case "getInventory": return props.computeIfAbsent("Inventory", z -> server.inventory(self, InventoryType.CHEST, 27, ""));
        }
        return NONE;
    }

    private Object blockData(String n, Object[] a) {
        switch (n) {
            case "getMaterial": return props.get("Material");
            case "getAsString": {
                StringBuilder b = new StringBuilder("minecraft:" + ((Material) props.get("Material")).name().toLowerCase(Locale.ROOT));
                List<String> ks = new ArrayList<>();
                props.forEach((k, v) -> { if (!k.equals("Material") && !k.endsWith("Faces") && !k.contains("#")) ks.add(k.toLowerCase(Locale.ROOT) + "=" + String.valueOf(v).toLowerCase(Locale.ROOT)); });
                if (!ks.isEmpty()) b.append('[').append(String.join(",", ks)).append(']');
                return b.toString();
            }
        }
        return NONE;
    }

    // ---- inventories (Inventory, PlayerInventory, EntityEquipment share this) ----

    private int slotOf(Object s) {
        if (s instanceof Number i) return i.intValue();
        switch (String.valueOf(s)) {
            case "HAND": return heldSlot();
            case "OFF_HAND": return 40;
            case "FEET": return 36;
            case "LEGS": return 37;
            case "CHEST": return 38;
            case "HEAD": return 39;
        }
        return 45;
    }

    private int heldSlot() {
        return ((Number) props.getOrDefault("HeldItemSlot", 0)).intValue();
    }

    private static ItemStack air(ItemStack i) {
        return i == null ? new ItemStack(Material.AIR) : i;
    }

    private Object inventory(String n, Object[] a, Method m) {
        boolean pinv = items.length == 41;
        int storage = pinv ? 36 : items.length;
        synchronized (this) {
            switch (n) {
                case "getSize": return items.length;
                case "getItem": { int s = slotOf(a[0]); return s < items.length ? (a[0] instanceof Number ? items[s] : air(items[s])) : null; }
                case "setItem": { int s = slotOf(a[0]); if (s < items.length) items[s] = a[1] == null || ((ItemStack) a[1]).getType() == Material.AIR ? null : (ItemStack) a[1]; return null; }
                case "getContents": return items.clone();
                case "setContents": { ItemStack[] c = (ItemStack[]) a[0]; for (int i = 0; i < items.length; i++) items[i] = i < c.length ? c[i] : null; return null; }
                case "addItem": return addItem((ItemStack[]) a[0], storage);
                case "removeItem": {
                    HashMap<Integer, ItemStack> left = new HashMap<>();
                    ItemStack[] rm = (ItemStack[]) a[0];
                    for (int k = 0; k < rm.length; k++) {
                        int amount = rm[k].getAmount();
                        for (int s = 0; s < items.length && amount > 0; s++) {
                            if (items[s] == null || !items[s].isSimilar(rm[k])) continue;
                            int take = Math.min(amount, items[s].getAmount());
                            amount -= take;
                            if (take == items[s].getAmount()) items[s] = null; else items[s].setAmount(items[s].getAmount() - take);
                        }
                        if (amount > 0) { ItemStack l = rm[k].clone(); l.setAmount(amount); left.put(k, l); }
                    }
                    return left;
                }
                case "clear": if (a.length == 0) Arrays.fill(items, null); else items[slotOf(a[0])] = null; return null;
                case "isEmpty": for (ItemStack i : items) if (i != null) return false; return true;
                case "contains":
                    for (int i = 0; i < items.length; i++) if (items[i] != null && (a[0] instanceof Material mt ? items[i].getType() == mt : items[i].isSimilar((ItemStack) a[0]))) return true;
                    return false;
                case "remove": for (int i = 0; i < items.length; i++) if (items[i] != null && (a[0] instanceof Material mt ? items[i].getType() == mt : items[i].equals(a[0]))) items[i] = null; return null;
                case "getViewers": return new ArrayList<>(list("Viewers"));
                case "getType": return props.get("Type");
                case "getItemInMainHand": return air(items[heldSlot()]);
                case "getItemInOffHand": return air(items[40]);
                case "getHelmet": return items[39];
                case "getChestplate": return items[38];
                case "getLeggings": return items[37];
                case "getBoots": return items[36];
                case "setItemInMainHand": items[heldSlot()] = (ItemStack) a[0]; return null;
                case "setItemInOffHand": items[40] = (ItemStack) a[0]; return null;
                case "setHelmet": items[39] = (ItemStack) a[0]; return null;
                case "setChestplate": items[38] = (ItemStack) a[0]; return null;
                case "setLeggings": items[37] = (ItemStack) a[0]; return null;
                case "setBoots": items[36] = (ItemStack) a[0]; return null;
            }
        }
        return NONE;
    }

    private HashMap<Integer, ItemStack> addItem(ItemStack[] add, int storage) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < add.length; k++) {
            ItemStack it = add[k];
            if (it == null || it.getType() == Material.AIR) continue;
            int amount = it.getAmount(), max = Math.max(1, it.getMaxStackSize());
            for (int s = 0; s < storage && amount > 0; s++)
                if (items[s] != null && items[s].isSimilar(it) && items[s].getAmount() < max) {
                    int put = Math.min(max - items[s].getAmount(), amount);
                    items[s].setAmount(items[s].getAmount() + put);
                    amount -= put;
                }
            for (int s = 0; s < storage && amount > 0; s++)
                if (items[s] == null) {
                    ItemStack c = it.clone();
                    int put = Math.min(max, amount);
                    c.setAmount(put);
                    items[s] = c;
                    amount -= put;
                }
            if (amount > 0) { ItemStack c = it.clone(); c.setAmount(amount); left.put(k, c); }
        }
        return left;
    }

    // ---- inventory views: the top inventory, then the player's (raw slots as the server numbers them) ----

    private Object view(String n, Object[] a) {
        Inventory top = (Inventory) props.get("TopInventory"), bottom = (Inventory) props.get("BottomInventory");
        int ts = top.getSize();
        switch (n) {
            case "getTopInventory": return top;
            case "getBottomInventory": return bottom;
            case "getPlayer": return owner;
            case "getType": return top.getType();
            case "getTitle": return props.getOrDefault("Title", "");
            case "getInventory": { int r = ((Number) a[0]).intValue(); return r < 0 ? null : r < ts ? top : bottom; }
            case "getItem": return viewItem(((Number) a[0]).intValue());
            case "setItem": { int r = ((Number) a[0]).intValue(); if (r < ts) top.setItem(r, (ItemStack) a[1]); else if (r >= 0) bottom.setItem((r - ts + 9) % 36, (ItemStack) a[1]); return null; }
            case "close": ((HumanEntity) owner).closeInventory(); return null;
        }
        return NONE;
    }

    ItemStack viewItem(int r) {
        Inventory top = (Inventory) props.get("TopInventory"), bottom = (Inventory) props.get("BottomInventory");
        return r < 0 ? null : r < top.getSize() ? top.getItem(r) : bottom.getItem((r - top.getSize() + 9) % 36);
    }

    private Object bossBar(String n, Object[] a) {
        if (n.equals("removeAll")) { props.remove("Players"); return null; }
        if (n.equals("addPlayer") && !list("Players").contains(a[0])) {
            list("Players").add(a[0]);
            server.log("[bossbar to " + ((Player) a[0]).getName() + "] " + props.getOrDefault("Title", ""));
            return null;
        }
        return NONE;
    }

    // ---- scoreboards ----

    @SuppressWarnings("unchecked")
    private Object scoreboard(String n, Object[] a) {
        String t = type.getSimpleName();
        if (t.equals("ScoreboardManager")) {
            if (n.equals("getNewScoreboard")) return make(server, Scoreboard.class);
            if (n.equals("getMainScoreboard")) return server.mainScoreboard();
        }
        if (t.equals("Scoreboard")) switch (n) {
            case "registerNewObjective": {
                if (props.containsKey(key("Objective", a[0]))) throw new IllegalArgumentException("An objective of name '" + a[0] + "' already exists");
                Object o = make(server, Objective.class);
                Engine e = of(o);
                e.owner = self;
                e.props.put("Name", a[0]);
                e.props.put("Criteria", a[1]);
                e.props.put("DisplayName", a.length > 2 ? a[2] : a[0]);
                props.put(key("Objective", a[0]), o);
                return o;
            }
            case "getObjective": return props.get(key("Objective", a[0]));
            case "clearSlot": { Object o = props.remove(key("Objective", a[0])); if (o != null) of(o).props.remove("DisplaySlot"); return null; }
            case "getEntries": return new HashSet<>(list("Entries"));
        }
        if (t.equals("Objective")) switch (n) {
            case "getScoreboard": return owner;
            case "setDisplaySlot": {
                Engine sb = of(owner);
                Object old = props.get("DisplaySlot");
                if (old != null) sb.props.remove(key("Objective", old));
                put("DisplaySlot", a[0]);
                if (a[0] != null) sb.props.put(key("Objective", a[0]), self);
                return null;
            }
            case "unregister": {
                Engine sb = of(owner);
                sb.props.entrySet().removeIf(en -> en.getValue() == self);
                return null;
            }
            case "getScore": return props.computeIfAbsent(key("Score", a[0]), z -> { Object s = nested(Score.class, a); return s; });
        }
        if (t.equals("Score")) switch (n) {
            case "getObjective": return owner;
            case "getScoreboard": return of(owner).owner;
            case "isScoreSet": return props.containsKey("Score");
            case "setScore": {
                props.put("Score", a[0]);
                List<Object> entries = of(of(owner).owner).list("Entries");
                if (!entries.contains(props.get("Entry"))) entries.add(props.get("Entry"));
                return null;
            }
        }
        return NONE;
    }
}
