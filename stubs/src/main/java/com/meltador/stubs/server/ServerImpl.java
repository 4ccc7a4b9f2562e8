// Stand-in for the Minecraft server (Bukkit API): the Server behind Bukkit's static calls. It keeps the worlds, entities,
// players, blocks, boss bars, ban lists and scoreboards; plug-ins, scheduler, commands and the console are the host's.
package com.meltador.stubs.server;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class ServerImpl implements Server {
    public static ServerImpl INSTANCE;
    final StandInServer host;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Object> entities = new ConcurrentHashMap<>();
    private final Map<UUID, Engine> players = new ConcurrentHashMap<>();
    private final Map<String, Object> blocks = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, KeyedBossBar> bossBars = new ConcurrentHashMap<>();
    private final Map<Object, Object> singles = new ConcurrentHashMap<>();

    public ServerImpl(StandInServer host) {
        this.host = host;
        INSTANCE = this;
        // Only these two worlds are created, and in this order, so world 0 is "world"; a server
        // with default settings also loads world_the_end.
        world("world", "NORMAL");
        world("world_nether", "NETHER");
        ConfigurationSerialization.registerClass(Items.SerializableMeta.class, "ItemMeta");
        load();
        Runtime.getRuntime().addShutdownHook(new Thread(this::save, "World saver"));
    }

    // the worlds are saved as a real server saves them: persistent entities and set blocks, in world/standin-world.dat
    private File saveFile() {
        return new File(new File(host.getRoot(), "world"), "standin-world.dat");
    }

    public synchronized void save() {
        List<Map<String, Object>> ents = new ArrayList<>(), blks = new ArrayList<>();
        for (Object o : entities.values()) {
            Engine e = Engine.of(o);
            if (o instanceof Player || e.dead || Boolean.FALSE.equals(e.props.get("Persistent"))) continue;
            Location l = e.location();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", e.uuid.toString());
            m.put("class", e.type.getName());
            m.put("type", e.entityType == null ? null : e.entityType.name());
            m.put("loc", new ArrayList<>(List.of(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), (double) l.getYaw(), (double) l.getPitch())));
            m.put("props", Items.enc(new LinkedHashMap<>(e.props)));
            List<String> pass = new ArrayList<>();
            for (Object x : e.passengers) pass.add(Engine.of(x).uuid.toString());
            m.put("passengers", pass);
            ents.add(m);
        }
        blocks.forEach((k, b) -> {
            Engine e = Engine.of(b);
            if (e.props.isEmpty()) return;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", k);
            m.put("props", Items.enc(new LinkedHashMap<>(e.props)));
            blks.add(m);
        });
        File f = saveFile();
        f.getParentFile().mkdirs();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(f))) {
            out.writeObject(new ArrayList<>(List.of(ents, blks)));
        } catch (java.io.IOException ex) {
            log("Could not save the worlds: " + ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        File f = saveFile();
        if (!f.isFile()) return;
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(f))) {
            List<List<Map<String, Object>>> all = (List<List<Map<String, Object>>>) in.readObject();
            for (Map<String, Object> m : all.get(0)) {
                List<Object> l = (List<Object>) m.get("loc");
                World w = getWorld((String) l.get(0));
                if (w == null) continue;
                Object o = spawn(Class.forName((String) m.get("class")), m.get("type") == null ? null : EntityType.valueOf((String) m.get("type")),
                        new Location(w, (Double) l.get(1), (Double) l.get(2), (Double) l.get(3), ((Double) l.get(4)).floatValue(), ((Double) l.get(5)).floatValue()));
                Engine e = Engine.of(o);
                entities.remove(e.uuid);
                e.uuid = UUID.fromString((String) m.get("uuid"));
                entities.put(e.uuid, o);
            }
            for (Map<String, Object> m : all.get(0)) {
                Engine e = Engine.of(entities.get(UUID.fromString((String) m.get("uuid"))));
                if (e == null) continue;
                Map<Object, Object> props = (Map<Object, Object>) Items.dec(this, m.get("props"));
                props.forEach((k, v) -> e.put((String) k, v));
                for (String u : (List<String>) m.get("passengers")) {
                    Object p = entities.get(UUID.fromString(u));
                    if (p != null) { e.passengers.add(p); Engine.of(p).vehicle = e.self; }
                }
            }
            for (Map<String, Object> m : all.get(1)) {
                String[] k = ((String) m.get("key")).split(":");
                Block b = block(new Location(getWorld(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2]), Integer.parseInt(k[3])));
                ((Map<Object, Object>) Items.dec(this, m.get("props"))).forEach((x, v) -> Engine.of(b).put((String) x, v));
                if (Engine.of(Engine.of(b).props.get("State")) != null) Engine.of(Engine.of(b).props.get("State")).owner = b;
            }
        } catch (Exception ex) {
            log("Could not load the saved worlds: " + ex);
        }
    }

    private void world(String name, String env) {
        World w = Engine.make(this, World.class);
        Engine e = Engine.of(w);
        // The world UID is derived from the name, so it is the same on every run, whereas a real
        // server keeps a random UID in the world folder's uid.dat file.
        e.uuid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        e.props.put("Name", name);
        try {
            e.props.put("Environment", Enum.valueOf(Class.forName("org.bukkit.World$Environment").asSubclass(Enum.class), env));
        } catch (ClassNotFoundException | IllegalArgumentException ignored) {
        }
        worlds.add(w);
    }

    void log(String line) {
        host.getLogger().info(line);
    }

    <T extends Event> T call(T event) {
        host.getPluginManager().callEvent(event);
        return event;
    }

    static boolean cancelled(Event e) {
        return e instanceof Cancellable c && c.isCancelled();
    }

    // ---- entities and players ----

    Object spawn(Class<?> c, EntityType t, Location l) {
        if (l.getWorld() == null) l.setWorld(worlds.get(0));
        Object o = Engine.make(this, c);
        Engine e = Engine.of(o);
        e.uuid = UUID.randomUUID();
        e.loc = l;
        e.entityType = t;
        entities.put(e.uuid, o);
        return o;
    }

    void forget(Engine e) {
        entities.remove(e.uuid);
    }

    static EntityType typeOf(Class<?> c) {
        String n = c.getSimpleName().equals("LightningStrike") ? "LIGHTNING_BOLT" : c.getSimpleName().equals("TNTPrimed") ? "TNT"
                : c.getSimpleName().equals("Firework") ? "FIREWORK_ROCKET" : c.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        try {
            return EntityType.valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static EntityType type(String name) {
        try {
            return EntityType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Class<?> classOf(EntityType t) {
        if (t == null) return Entity.class;
        String n = switch (t.name()) {
            case "LIGHTNING_BOLT" -> "LightningStrike";
            case "TNT" -> "TNTPrimed";
            case "FIREWORK_ROCKET" -> "Firework";
            default -> {
                StringBuilder b = new StringBuilder();
                for (String part : t.name().split("_")) b.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
                yield b.toString();
            }
        };
        String tn = t.name();
        boolean thing = List.of("ARROW", "SPECTRAL_ARROW", "TRIDENT", "EXPERIENCE_ORB", "FALLING_BLOCK", "AREA_EFFECT_CLOUD", "MARKER", "EGG", "ENDER_PEARL", "EYE_OF_ENDER", "FISHING_BOBBER", "LEASH_KNOT", "PAINTING").contains(tn)
                || tn.endsWith("BOAT") || tn.endsWith("RAFT") || tn.endsWith("MINECART") || tn.endsWith("FIREBALL") || tn.endsWith("POTION") || tn.endsWith("_DISPLAY");
        for (String c : thing ? new String[]{n} : new String[]{n, "Mob", "LivingEntity"}) {
            Class<?> k = Items.cls("org.bukkit.entity." + c, null);
            if (k != null && k.isInterface()) return k;
        }
        return Entity.class;
    }

    Engine player(UUID uuid, String name) {
        Engine e = players.computeIfAbsent(uuid, u -> {
            Engine n = Engine.of(Engine.make(this, Player.class));
            n.uuid = u;
            n.entityType = EntityType.valueOf("PLAYER");
            n.alt = java.lang.reflect.Proxy.newProxyInstance(Engine.class.getClassLoader(), new Class<?>[]{OfflinePlayer.class}, n);
            n.props.put("GameMode", GameMode.SURVIVAL);
            n.loc = spawnLocation();
            return n;
        });
        if (name != null) e.props.put("Name", name);
        return e;
    }

    Location spawnLocation() {
        return worlds.get(0).getSpawnLocation();
    }

    static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // a player comes online (the join line): the caller fires PlayerJoinEvent
    Player join(String name) {
        Engine e = player(offlineUUID(name), name);
        e.props.put("Online", true);
        e.dead = false;
        if (e.loc == null || e.loc.getWorld() == null) e.loc = spawnLocation();
        entities.put(e.uuid, e.self);
        return (Player) e.self;
    }

    void quit(Player p, String message) {
        Engine e = Engine.of(p);
        call(new PlayerQuitEvent(p, message));
        Players.close(e);
        if (e.vehicle != null) Engine.of(e.vehicle).passengers.remove(p);
        e.vehicle = null;
        for (Object o : e.passengers) Engine.of(o).vehicle = null;
        e.passengers.clear();
        e.props.put("Online", false);
        e.props.put("PlayedBefore", true);
        entities.remove(e.uuid);
        if (message != null && !message.isEmpty()) log(message);
    }

    List<Entity> entities(World w, Class<?> c) {
        List<Entity> out = new ArrayList<>();
        for (Object o : entities.values()) {
            Engine e = Engine.of(o);
            if (c.isInstance(o) && e.location().getWorld() == w && !e.dead) out.add((Entity) o);
        }
        return out;
    }

    Collection<Entity> nearby(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity en : entities(l.getWorld(), Entity.class)) {
            Location el = Engine.of(en).location();
            if (Math.abs(el.getX() - l.getX()) <= x && Math.abs(el.getY() - l.getY()) <= y && Math.abs(el.getZ() - l.getZ()) <= z) out.add(en);
        }
        return out;
    }

    // steps along the ray (0.05 blocks); blocks count when set to a non-passable type, entities by their box grown by raySize
    RayTraceResult rayTrace(Location start, Vector dir, double max, boolean withBlocks, boolean withEntities, double size, Predicate<Object> filter) {
        if (dir.lengthSquared() == 0) return null;
        Vector d = dir.clone().normalize();
        World w = start.getWorld();
        List<Entity> cands = new ArrayList<>();
        if (withEntities) for (Entity en : entities(w, Entity.class)) if (filter == null || filter.test(en)) cands.add(en);
        int px = floor(start.getX()), py = floor(start.getY()), pz = floor(start.getZ());
        for (double t = 0; t <= max; t += 0.05) {
            double x = start.getX() + d.getX() * t, y = start.getY() + d.getY() * t, z = start.getZ() + d.getZ() * t;
            if (withBlocks) {
                int bx = floor(x), by = floor(y), bz = floor(z);
                Object b = blocks.get(w.getName() + ":" + bx + ":" + by + ":" + bz);
                if (b != null && !((Block) b).isPassable()) {
                    String face = bx != px ? (bx > px ? "WEST" : "EAST") : by != py ? (by > py ? "DOWN" : "UP") : bz != pz ? (bz > pz ? "NORTH" : "SOUTH") : "UP";
                    return new RayTraceResult(new Vector(x, y, z), (Block) b, BlockFace.valueOf(face));
                }
                px = bx; py = by; pz = bz;
            }
            for (Entity en : cands) {
                Engine e = Engine.of(en);
                Location l = e.location();
                double[] s = e.size();
                double hw = s[0] / 2 + size;
                if (x >= l.getX() - hw && x <= l.getX() + hw && z >= l.getZ() - hw && z <= l.getZ() + hw && y >= l.getY() - size && y <= l.getY() + s[1] + size)
                    return new RayTraceResult(new Vector(x, y, z), en, null);
            }
        }
        return null;
    }

    static int floor(double v) {
        return (int) Math.floor(v);
    }

    // ---- blocks ----

    Block block(Location l) {
        World w = l.getWorld() != null ? l.getWorld() : worlds.get(0);
        int x = floor(l.getX()), y = floor(l.getY()), z = floor(l.getZ());
        return (Block) blocks.computeIfAbsent(w.getName() + ":" + x + ":" + y + ":" + z, k -> {
            Block b = Engine.make(this, Block.class);
            Engine.of(b).loc = new Location(w, x, y, z);
            return b;
        });
    }

    BlockState state(Object block, Material t) {
        String n = t.name();
        String c = n.endsWith("_SIGN") ? "Sign" : n.equals("SPAWNER") ? "CreatureSpawner"
                : List.of("CHEST", "TRAPPED_CHEST", "BARREL", "HOPPER", "DISPENSER", "DROPPER", "FURNACE").contains(n) || n.endsWith("SHULKER_BOX") ? "Container" : "BlockState";
        BlockState s = (BlockState) Engine.make(this, Items.cls("org.bukkit.block." + c, BlockState.class));
        Engine.of(s).owner = block;
        return s;
    }

    public BlockData createBlockData(Material m) {
        String n = m.name();
        List<Class<?>> more = new ArrayList<>();
        // Stairs get only Directional and Bisected here, not Bukkit's Stairs interface, and slabs
        // are the only material with a type-specific class; Bukkit gives each material its own
        // BlockData type.
        boolean directional = n.endsWith("_STAIRS") || n.endsWith("_DOOR") || n.endsWith("FURNACE") || n.equals("CHEST") || n.equals("OBSERVER") || n.endsWith("PISTON") || n.endsWith("GLAZED_TERRACOTTA") || n.endsWith("_WALL_SIGN");
        if (directional) more.add(Items.cls("org.bukkit.block.data.Directional", BlockData.class));
        if (n.endsWith("_STAIRS") || n.endsWith("_DOOR") || List.of("TALL_GRASS", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "LARGE_FERN").contains(n)) more.add(Items.cls("org.bukkit.block.data.Bisected", BlockData.class));
        if (n.endsWith("_FENCE") || n.endsWith("_PANE") || n.equals("IRON_BARS") || n.equals("VINE")) more.add(Items.cls("org.bukkit.block.data.MultipleFacing", BlockData.class));
        Class<?> main = n.endsWith("_SLAB") ? Items.cls("org.bukkit.block.data.type.Slab", BlockData.class) : BlockData.class;
        BlockData d = (BlockData) Engine.make(this, main, more.toArray(new Class<?>[0]));
        Engine e = Engine.of(d);
        e.props.put("Material", m);
        if (d instanceof org.bukkit.block.data.Bisected) e.put("Half", constant("org.bukkit.block.data.Bisected$Half", "BOTTOM"));
        if (main != BlockData.class) e.put("Type", constant("org.bukkit.block.data.type.Slab$Type", "BOTTOM"));
        if (directional || n.endsWith("_FENCE") || n.endsWith("_PANE")) {
            // Every directional block here allows only the four horizontal faces, whereas in
            // Bukkit observers and pistons can also face UP and DOWN.
            e.props.put("AllowedFaces", EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
            e.props.put("Faces", e.props.get("AllowedFaces"));
            if (directional) e.props.put("Facing", BlockFace.NORTH);
        }
        return d;
    }

    // ---- inventories ----

    Inventory inventory(Object holder, InventoryType type, int size, String title) {
        Class<?> c = size == 41 ? PlayerInventory.class : Inventory.class;
        Inventory inv = (Inventory) Engine.make(this, c);
        Engine e = Engine.of(inv);
        e.items = new ItemStack[size];
        e.owner = holder;
        e.props.put("Type", type);
        e.props.put("Title", title == null ? "" : title);
        return inv;
    }

    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return inventory(owner, InventoryType.CHEST, size, title);
    }

    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        // Types not listed get 27 slots and their enum name as the title, whereas Bukkit uses the
        // type's getDefaultSize() and getDefaultTitle().
        int size = switch (type.name()) { case "HOPPER", "BREWING" -> 5; case "DISPENSER", "DROPPER" -> 9; case "WORKBENCH" -> 10; case "FURNACE", "SMOKER", "BLAST_FURNACE" -> 3; case "ANVIL" -> 3; default -> 27; };
        return inventory(owner, type, size, type.name());
    }

    // ---- Server ----

    public String getName() { return "StandIn"; }
    public String getVersion() { return "StandIn-1 (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * The player limit is a fixed 20, whereas a real server reads max-players from
     * server.properties.
     */
    public int getMaxPlayers() { return 20; }

    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (Engine e : players.values()) if (Boolean.TRUE.equals(e.props.get("Online"))) out.add((Player) e.self);
        return out;
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // The first online player whose name starts with the prefix is returned, in map iteration
        // order; Bukkit instead picks the prefix match whose name length is closest to the given
        // name.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(UUID id) {
        Engine e = players.get(id);
        return e != null && Boolean.TRUE.equals(e.props.get("Online")) ? (Player) e.self : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Engine e = player(id, null);
        return Boolean.TRUE.equals(e.props.get("Online")) ? (Player) e.self : (OfflinePlayer) e.alt;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Engine e : players.values()) if (name.equalsIgnoreCase((String) e.props.get("Name"))) return getOfflinePlayer(e.uuid);
        // A name not seen before always gets the offline-mode UUID from offlineUUID, with none of
        // the account lookup an online-mode server does.
        return getOfflinePlayer(player(offlineUUID(name), name).uuid);
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    public Entity getEntity(UUID uuid) { return (Entity) entities.get(uuid); }

    public KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style, BarFlag... flags) {
        KeyedBossBar bar = Engine.make(this, KeyedBossBar.class);
        Engine e = Engine.of(bar);
        e.props.put("Key", key);
        e.put("Title", title);
        e.put("Color", color);
        e.put("Style", style);
        e.list("Flags").addAll(List.of(flags));
        bossBars.put(key, bar);
        return bar;
    }

    public KeyedBossBar getBossBar(NamespacedKey key) { return bossBars.get(key); }

    public boolean removeBossBar(NamespacedKey key) {
        KeyedBossBar bar = bossBars.remove(key);
        if (bar != null) Engine.of(bar).props.remove("Players");
        return bar != null;
    }

    public ScoreboardManager getScoreboardManager() {
        return (ScoreboardManager) singles.computeIfAbsent(ScoreboardManager.class, k -> Engine.make(this, ScoreboardManager.class));
    }

    Scoreboard mainScoreboard() {
        return (Scoreboard) singles.computeIfAbsent(Scoreboard.class, k -> Engine.make(this, Scoreboard.class));
    }

    public ItemFactory getItemFactory() {
        return (ItemFactory) singles.computeIfAbsent(ItemFactory.class, k -> Engine.make(this, ItemFactory.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) singles.computeIfAbsent(type, k -> Engine.make(this, BanList.class));
    }

    boolean banned(String name) {
        return Boolean.TRUE.equals(ban(Engine.of(getBanList(BanList.Type.NAME)), "isBanned", new Object[]{name}));
    }

    // BanList: entries keyed by the lower-case target name
    Object ban(Engine list, String n, Object[] a) {
        String target = a.length == 0 ? null : (a[0] instanceof OfflinePlayer p ? p.getName() : String.valueOf(a[0])).toLowerCase(Locale.ROOT);
        switch (n) {
            case "addBan": {
                BanEntry<?> entry = Engine.make(this, BanEntry.class);
                Engine e = Engine.of(entry);
                e.props.put("Target", a[0] instanceof OfflinePlayer p ? p.getName() : a[0]);
                e.put("Reason", a[1]);
                e.put("Expiration", a[2]);
                e.put("Source", a[3]);
                e.props.put("Created", new Date());
                list.props.put(Engine.key("Entry", target), entry);
                log("[ban] " + a[0] + (a[1] != null ? ": " + a[1] : "") + (a[2] != null ? " until " + a[2] : ""));
                return entry;
            }
            case "pardon": list.props.remove(Engine.key("Entry", target)); return null;
            case "getBanEntry": case "isBanned": {
                Object entry = list.props.get(Engine.key("Entry", target));
                Object until = entry == null ? null : Engine.of(entry).props.get("Expiration");
                if (until instanceof Date d && d.before(new Date())) { list.props.remove(Engine.key("Entry", target)); entry = null; }
                return n.equals("isBanned") ? entry != null : entry;
            }
            case "getEntries": case "getBanEntries": {
                List<Object> out = new ArrayList<>();
                list.props.forEach((k, v) -> { if (k.startsWith("Entry#")) out.add(v); });
                return new java.util.HashSet<>(out);
            }
        }
        return Engine.NONE;
    }

    // the public static constant of class c (an enum or a registry-like class) with that key
    static Object constant(Class<?> c, NamespacedKey key) {
        for (Object v : constants(c)) if (v instanceof Keyed k && key != null && key.equals(k.getKey())) return v;
        return null;
    }

    static List<Object> constants(Class<?> c) {
        List<Object> out = new ArrayList<>();
        if (c.isEnum()) return new ArrayList<>(List.of(c.getEnumConstants()));
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !c.isAssignableFrom(f.getType())) continue;
            try {
                Object v = f.get(null);
                if (v != null && !out.contains(v)) out.add(v);
            } catch (IllegalAccessException ignored) {
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object constant(String enumClass, String name) {
        Class<?> c = Items.cls(enumClass, null);
        return c != null && c.isEnum() ? Enum.valueOf((Class) c, name) : null;
    }

    static Class<?> primitiveOr(String name) throws ClassNotFoundException {
        return switch (name) {
            case "int" -> int.class; case "long" -> long.class; case "double" -> double.class; case "float" -> float.class;
            case "byte" -> byte.class; case "short" -> short.class; case "boolean" -> boolean.class; case "char" -> char.class;
            default -> Class.forName(name);
        };
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(Class<T> c) {
        return (Registry<T>) singles.computeIfAbsent("registry:" + c.getName(), k -> {
            Registry<T> r = Engine.make(this, Registry.class);
            Engine.of(r).props.put("Class", c);
            return r;
        });
    }

    static Object registryLookup(Engine e, String n, Object[] a) {
        Class<?> c = (Class<?>) e.props.get("Class");
        switch (n) {
            case "get": return constant(c, (NamespacedKey) a[0]);
            case "getOrThrow": {
                Object v = constant(c, (NamespacedKey) a[0]);
                if (v == null) throw new IllegalArgumentException("No " + c.getSimpleName() + " with key " + a[0]);
                return v;
            }
            case "match": return constant(c, NamespacedKey.fromString(String.valueOf(a[0]).toLowerCase(Locale.ROOT)));
            case "iterator": return constants(c).iterator();
            case "stream": return constants(c).stream();
        }
        return Engine.NONE;
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Iterable<Tag<T>> getTags(String registry, Class<T> clazz) {
        List<Tag<T>> out = new ArrayList<>();
        // The registry and clazz arguments are ignored, so every public Tag constant is returned;
        // Bukkit returns only the tags of the named registry.
        for (Object t : constants(Tag.class)) out.add((Tag<T>) t);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        // The registry and class are ignored here too, so a key can yield a Tag of another
        // registry than the one asked for.
        return (Tag<T>) constant(Tag.class, tag);
    }

    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        org.bukkit.profile.PlayerProfile p = Engine.make(this, org.bukkit.profile.PlayerProfile.class);
        Engine.of(p).put("UniqueId", uniqueId);
        Engine.of(p).put("Name", name);
        return p;
    }

    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId) { return createPlayerProfile(uniqueId, null); }
    public org.bukkit.profile.PlayerProfile createPlayerProfile(String name) { return createPlayerProfile(null, name); }

    public int broadcastMessage(String message) {
        // No permission is checked, so every online player gets the message; Bukkit's
        // broadcastMessage sends only to holders of bukkit.broadcast.user.
        return broadcast(message, null);
    }

    public int broadcast(String message, String permission) {
        int n = 0;
        log("[broadcast] " + message);
        for (Player p : getOnlinePlayers()) if (permission == null || p.hasPermission(permission)) { p.sendMessage(message); n++; }
        return n;
    }

    public File getUpdateFolderFile() { return new File(new File(host.getRoot(), "plugins"), getUpdateFolder()); }
    /**
     * The value is fixed at "update", which is bukkit.yml's default; a real server reads it from
     * settings.update-folder.
     */
    public String getUpdateFolder() { return "update"; }
    public File getWorldContainer() { return host.getRoot(); }
    public boolean dispatchCommand(CommandSender sender, String commandLine) { return host.dispatchCommand(sender, commandLine); }
    public PluginManager getPluginManager() { return host.getPluginManager(); }
    public BukkitScheduler getScheduler() { return host.getScheduler(); }
    public ConsoleCommandSender getConsoleSender() { return host.getConsoleSender(); }
    public PluginCommand getPluginCommand(String name) { return host.getPluginCommand(name); }
    public Logger getLogger() { return host.getLogger(); }
    public boolean isPrimaryThread() { return host.isPrimaryThread(); }

    // for the console's "entities" line
    List<String> describeEntities() {
        List<String> out = new ArrayList<>();
        Map<UUID, Object> sorted = new LinkedHashMap<>(entities);
        sorted.forEach((u, o) -> {
            Engine e = Engine.of(o);
            out.add((e.entityType == null ? e.type.getSimpleName() : e.entityType.name()) + " " + u + " " + Engine.fmt(e.location())
                    + (o instanceof Player p ? " " + p.getName() : "") + (e.passengers.isEmpty() ? "" : " passengers " + e.passengers.size()));
        });
        return out;
    }
}
