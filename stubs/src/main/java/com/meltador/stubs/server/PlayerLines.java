// Stand-in for the Minecraft server (Bukkit API): console lines that act for a player, each firing the events the
// real server fires for that action (on the main thread, chat asynchronously), e.g. "join Steve", "chat Steve hi".
package com.meltador.stubs.server;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class PlayerLines {
    private static final Set<String> WORDS = Set.of("join", "quit", "chat", "cmd", "sneak", "jump", "move", "world", "death", "respawn",
            "gamemode", "kick", "tp", "pack", "rightclick", "leftclick", "click", "close", "op", "perm", "entities");

    // chat arrives off the main thread, as from a client's connection
    private static final java.util.concurrent.ExecutorService CHAT = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });

    private PlayerLines() {}

    public static boolean handle(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w.length == 0 || !WORDS.contains(w[0])) return false;
        ServerImpl s = ServerImpl.INSTANCE;
        String rest = w.length > 2 ? w[2] : "";
        try {
            if (w[0].equals("entities")) {
                s.describeEntities().forEach(s::log);
                return true;
            }
            if (w.length < 2) {
                s.log("Usage: " + w[0] + " <player> ...");
                return true;
            }
            String name = w[1];
            switch (w[0]) {
                case "join": sync(() -> join(s, name)); return true;
                case "op": s.player(ServerImpl.offlineUUID(name), name).props.put("Op", true); s.log("Made " + name + " a server operator"); return true;
                case "perm": s.player(ServerImpl.offlineUUID(name), name).list("Permissions").add(rest); s.log("Gave " + name + " the permission " + rest); return true;
            }
            Player p = s.getPlayerExact(name);
            if (p == null) {
                s.log("No player " + name + " online");
                return true;
            }
            Engine e = Engine.of(p);
            switch (w[0]) {
                case "quit": sync(() -> s.quit(p, p.getName() + " left the game")); break;
                case "chat": if (rest.startsWith("/")) chat(p, rest); else CHAT.execute(() -> chat(p, rest)); break;
                case "cmd": command(p, rest.startsWith("/") ? rest : "/" + rest); break;
                case "sneak": sync(() -> {
                    PlayerToggleSneakEvent ev = s.call(new PlayerToggleSneakEvent(p, !p.isSneaking()));
                    if (!ev.isCancelled()) e.props.put("Sneaking", ev.isSneaking());
                }); break;
                case "jump": sync(() -> {
                    Location from = p.getLocation();
                    e.props.put("Velocity", new Vector(0, 0.42, 0));
                    move(e, p, from, from.clone().add(0, 1, 0));
                    e.props.put("Velocity", new Vector(0, 0, 0));
                }); break;
                case "move": sync(() -> move(e, p, p.getLocation(), at(p.getWorld(), p.getLocation(), rest))); break;
                case "tp": sync(() -> e.teleport(p, at(p.getWorld(), p.getLocation(), rest), PlayerTeleportEvent.TeleportCause.COMMAND)); break;
                case "world": {
                    World to = s.getWorld(rest.trim());
                    if (to == null) { s.log("No world " + rest); break; }
                    sync(() -> e.teleport(p, to.getSpawnLocation(), cause("NETHER_PORTAL")));
                    break;
                }
                case "death": sync(() -> e.die(p)); break;
                case "respawn": sync(() -> {
                    PlayerRespawnEvent ev = s.call(new PlayerRespawnEvent(p, s.spawnLocation(), false));
                    e.props.put("Health", e.maxHealth());
                    e.loc = ev.getRespawnLocation().clone();
                }); break;
                case "gamemode": sync(() -> p.setGameMode(GameMode.valueOf(rest.trim().toUpperCase(Locale.ROOT)))); break;
                case "kick": sync(() -> Players.kick(e, rest)); break;
                case "pack": sync(() -> {
                    String url = String.valueOf(e.props.getOrDefault("ResourcePack", ""));
                    s.call(new PlayerResourcePackStatusEvent(p, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)),
                            PlayerResourcePackStatusEvent.Status.valueOf(rest.trim().toUpperCase(Locale.ROOT))));
                }); break;
                case "rightclick": case "leftclick": {
                    Entity target = s.getEntity(UUID.fromString(rest.trim()));
                    if (target == null) { s.log("No entity " + rest); break; }
                    remember(s, target, w[0].equals("rightclick") ? "LastInteraction" : "LastAttack", p);
                    if (w[0].equals("rightclick")) sync(() -> rightClick(s, p, target));
                    else sync(() -> {
                        if (target instanceof LivingEntity) Engine.of(target).damage(target, 1.0, p);
                        else s.call(new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
                    });
                    break;
                }
                case "click": sync(() -> click(s, p, rest)); break;
                case "close": sync(p::closeInventory); break;
            }
        } catch (RuntimeException ex) {
            s.log("Could not run '" + line + "': " + ex);
        }
        return true;
    }

    private static void sync(Runnable r) {
        try {
            ServerImpl.INSTANCE.host.sync(() -> { r.run(); return null; });
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static PlayerTeleportEvent.TeleportCause cause(String name) {
        for (PlayerTeleportEvent.TeleportCause c : PlayerTeleportEvent.TeleportCause.values()) if (c.name().equals(name)) return c;
        return PlayerTeleportEvent.TeleportCause.PLUGIN;
    }

    private static Location at(World w, Location from, String xyz) {
        String[] c = xyz.trim().split("\\s+");
        if (c.length < 3) throw new IllegalArgumentException("expected <x> <y> <z>");
        return new Location(w, Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]), from.getYaw(), from.getPitch());
    }

    private static void join(ServerImpl s, String name) {
        if (s.getPlayerExact(name) != null) {
            s.log(name + " is already online");
            return;
        }
        Player p = s.join(name);
        PlayerJoinEvent ev = s.call(new PlayerJoinEvent(p, name + " joined the game"));
        if (ev.getJoinMessage() != null && !ev.getJoinMessage().isEmpty()) s.log(ev.getJoinMessage());
        s.log(name + "[" + p.getUniqueId() + "] logged in at " + Engine.fmt(p.getLocation()));
    }

    private static void move(Engine e, Player p, Location from, Location to) {
        PlayerMoveEvent ev = e.server.call(new PlayerMoveEvent(p, from, to));
        if (!ev.isCancelled()) e.loc = ev.getTo().clone();
    }

    // chat from a player (the chat line, Player.chat): a leading "/" makes it a command
    static void chat(Player p, String message) {
        if (message.startsWith("/")) {
            command(p, message);
            return;
        }
        ServerImpl s = ServerImpl.INSTANCE;
        Set<Player> recipients = new HashSet<>(s.getOnlinePlayers());
        try {
            AsyncPlayerChatEvent ev = s.call(new AsyncPlayerChatEvent(!s.isPrimaryThread(), p, message, recipients));
            // The real server formats the line with the event's format and the player's display
            // name and sends it to the event's recipients. This stub ignores getFormat and
            // getRecipients and only logs "<name> message" to the console.
            if (!ev.isCancelled()) s.log("<" + p.getName() + "> " + ev.getMessage());
        } catch (RuntimeException ex) {
            s.log("Could not pass chat of " + p.getName() + ": " + ex);
        }
    }

    static void command(Player p, String message) {
        ServerImpl s = ServerImpl.INSTANCE;
        Runnable r = () -> {
            PlayerCommandPreprocessEvent ev = s.call(new PlayerCommandPreprocessEvent(p, message));
            if (ev.isCancelled()) return;
            s.log(p.getName() + " issued server command: " + ev.getMessage());
            s.dispatchCommand(p, ev.getMessage().substring(1));
        };
        if (s.isPrimaryThread()) r.run(); else sync(r);
    }

    // an Interaction entity keeps its last click (getLastInteraction / getLastAttack), when the API has them
    private static void remember(ServerImpl s, Entity target, String what, Player p) {
        Class<?> prev = Items.cls("org.bukkit.entity.Interaction$PreviousInteraction", null);
        if (prev == null || !target.getClass().getInterfaces()[0].getSimpleName().equals("Interaction")) return;
        Object o = Engine.make(s, prev);
        Engine.of(o).props.put("Player", Engine.of(p).alt);
        Engine.of(o).props.put("Timestamp", System.currentTimeMillis());
        Engine.of(target).props.put(what, o);
    }

    // as Paper for a right-click on an entity: the "at" event (when the API has it), then PlayerInteractEntityEvent
    private static void rightClick(ServerImpl s, Player p, Entity target) {
        try {
            Class<?> at = Class.forName("org.bukkit.event.player.PlayerInteractAtEntityEvent");
            Location l = target.getLocation();
            Vector pos = p.getEyeLocation().toVector().subtract(l.toVector());
            Constructor<?> c = Arrays.stream(at.getConstructors()).filter(k -> k.getParameterCount() == 4).findFirst().orElse(null);
            if (c != null) s.call((org.bukkit.event.Event) c.newInstance(p, target, pos, EquipmentSlot.HAND));
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        s.call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }

    // a left click on a raw slot of the open inventory (top inventory first), optionally "click <name> <slot> RIGHT|SHIFT_LEFT..."
    private static void click(ServerImpl s, Player p, String args) {
        String[] a = args.trim().split("\\s+");
        int raw = Integer.parseInt(a[0]);
        ClickType type = a.length > 1 ? ClickType.valueOf(a[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        InventoryView v = p.getOpenInventory();
        ItemStack item = Engine.of(v).viewItem(raw);
        InventoryType.SlotType slot = raw < 0 ? InventoryType.SlotType.OUTSIDE : InventoryType.SlotType.CONTAINER;
        // Unlike the real server, the action comes only from whether the slot holds an item and
        // whether the click type starts with SHIFT. The cursor item is never considered, so the
        // result is one of NOTHING, MOVE_TO_OTHER_INVENTORY and PICKUP_ALL.
        InventoryAction action = item == null ? InventoryAction.NOTHING : type.name().startsWith("SHIFT") ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        // Unlike the real server, no items move after an uncancelled click. The event's outcome is
        // only logged.
        InventoryClickEvent ev = s.call(new InventoryClickEvent(v, slot, raw, type, action));
        s.log("[click] " + p.getName() + " slot " + raw + " of \"" + Players.title(v) + "\"" + (item == null ? "" : " on " + item.getType()) + (ev.isCancelled() ? " (cancelled)" : ""));
    }
}
