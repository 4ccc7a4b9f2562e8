// Stand-in for the Minecraft server (Bukkit API): what a player proxy does for real (permissions, kick, game mode,
// inventories it opens, commands it runs, its spigot() chat).
package com.meltador.stubs.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

final class Players {
    private Players() {}

    static Object player(Engine e, Object p, String n, Object[] a, Method m) throws Exception {
        Player self = (Player) e.self;
        ServerImpl s = e.server;
        switch (n) {
            case "isOnline": return Boolean.TRUE.equals(e.props.get("Online"));
            case "getPlayer": return Boolean.TRUE.equals(e.props.get("Online")) ? self : null;
            case "isBanned": return s.banned(self.getName());
            case "hasPlayedBefore": return Boolean.TRUE.equals(e.props.get("PlayedBefore"));
            case "getScoreboard": return e.props.computeIfAbsent("Scoreboard", z -> s.mainScoreboard());
            case "hasPermission": return permitted(e, a[0] instanceof String str ? str : String.valueOf(Engine.call(a[0], "getName")));
            case "addAttachment": {
                PermissionAttachment at = new PermissionAttachment((Plugin) a[0], self);
                if (a.length >= 3 && a[1] instanceof String perm) at.setPermission(perm, (Boolean) a[2]);
                e.list("Attachments").add(at);
                return at;
            }
            case "getEffectivePermissions": return effective(e);
            case "kickPlayer": kick(e, a.length > 0 ? String.valueOf(a[0]) : ""); return null;
            case "setGameMode": {
                if (a[0] == e.props.get("GameMode")) return null;
                PlayerGameModeChangeEvent ev = new PlayerGameModeChangeEvent(self, (GameMode) a[0]);
                s.call(ev);
                if (!ev.isCancelled()) e.props.put("GameMode", a[0]);
                return null;
            }
            case "chat": PlayerLines.chat(self, (String) a[0]); return null;
            // No InventoryOpenEvent is fired here, unlike Bukkit, where a listener can cancel the
            // opening.
            case "openInventory": return open(e, a[0] instanceof InventoryView v ? v.getTopInventory() : (Inventory) a[0], a[0] instanceof InventoryView v ? title(v) : null);
            // The location and force arguments are ignored, whereas in Bukkit force false with no
            // crafting table at the location opens nothing and returns null.
            case "openWorkbench": return open(e, s.inventory(null, InventoryType.WORKBENCH, 10, "Crafting"), null);
            case "closeInventory": close(e); return null;
            case "getOpenInventory": return view(e);
            case "updateInventory": return null;
            case "dropItem": {
                PlayerInventory inv = self.getInventory();
                ItemStack hand = inv.getItemInMainHand();
                if (hand.getType() == Material.AIR) return false;
                ItemStack drop = hand.clone();
                if (!(Boolean) a[0] && hand.getAmount() > 1) { drop.setAmount(1); hand.setAmount(hand.getAmount() - 1); inv.setItemInMainHand(hand); }
                else inv.setItemInMainHand(null);
                self.getWorld().dropItem(self.getEyeLocation(), drop);
                return true;
            }
            case "setPlayerListHeaderFooter": e.put("PlayerListHeader", a[0]); e.put("PlayerListFooter", a[1]); s.log("[tab list to " + self.getName() + "] " + a[0] + " / " + a[1]); return null;
            // The plug-in argument is ignored, so a showEntity call from any plug-in undoes one
            // hideEntity call, whereas Bukkit keeps the entity hidden until each plug-in that hid
            // it shows it again.
            case "hideEntity": e.list("HiddenEntities").add(a[1]); return null;
            case "showEntity": e.list("HiddenEntities").remove(a[1]); return null;
        }
        return Engine.NONE;
    }

    static boolean permitted(Engine e, String perm) {
        for (PermissionAttachmentInfo i : effective(e)) if (i.getPermission().equalsIgnoreCase(perm)) return i.getValue();
        // Op grants every permission here, unlike Bukkit, where an op still lacks permissions
        // registered with a default of false or not-op.
        return Boolean.TRUE.equals(e.props.get("Op")) || e.list("Permissions").contains(perm);
    }

    /**
     * Only the attachments' own entries are listed, whereas Bukkit's effective permissions also
     * hold default and expanded child permissions.
     */
    static Set<PermissionAttachmentInfo> effective(Engine e) {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        for (Object o : e.list("Attachments")) {
            PermissionAttachment at = (PermissionAttachment) o;
            at.getPermissions().forEach((k, v) -> out.add(new PermissionAttachmentInfo((Player) e.self, k, at, v)));
        }
        return out;
    }

    static void kick(Engine e, String reason) {
        Player self = (Player) e.self;
        if (!self.isOnline()) return;
        PlayerKickEvent ev = new PlayerKickEvent(self, reason, self.getName() + " left the game");
        e.server.call(ev);
        if (ev.isCancelled()) return;
        e.server.log(self.getName() + " was kicked: " + ev.getReason());
        e.server.quit(self, ev.getLeaveMessage());
    }

    static InventoryView view(Engine e) {
        Object v = e.props.get("OpenInventory");
        if (v == null) {
            Inventory crafting = e.server.inventory(e.self, InventoryType.CRAFTING, 5, "Crafting");
            v = newView(e, crafting, "Crafting");
            e.props.put("OpenInventory", v);
        }
        return (InventoryView) v;
    }

    static String title(InventoryView v) {
        return String.valueOf(Engine.of(v).props.getOrDefault("Title", ""));
    }

    static InventoryView newView(Engine e, Inventory top, String title) {
        InventoryView v = Engine.make(e.server, InventoryView.class);
        Engine ve = Engine.of(v);
        ve.owner = e.self;
        ve.props.put("TopInventory", top);
        ve.props.put("BottomInventory", ((Player) e.self).getInventory());
        ve.props.put("Title", title != null ? title : Engine.of(top).props.getOrDefault("Title", ""));
        return v;
    }

    static InventoryView open(Engine e, Inventory top, String title) {
        close(e);
        InventoryView v = newView(e, top, title);
        Engine.of(top).list("Viewers").add(e.self);
        e.props.put("OpenInventory", v);
        e.server.log("[inventory to " + ((Player) e.self).getName() + "] opened " + top.getType() + " \"" + title(v) + "\" (" + top.getSize() + " slots)");
        return v;
    }

    static void close(Engine e) {
        Object o = e.props.get("OpenInventory");
        if (!(o instanceof InventoryView v) || v.getTopInventory().getType() == InventoryType.CRAFTING) return;
        e.server.call(new InventoryCloseEvent(v));
        Engine.of(v.getTopInventory()).list("Viewers").remove(e.self);
        e.props.remove("OpenInventory");
    }

    // player.spigot(): BungeeCord-chat messages, logged like sendMessage
    static final class PlayerSpigot extends Player.Spigot {
        private final Engine e;

        PlayerSpigot(Engine e) {
            this.e = e;
        }

        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }

        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[]{component});
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String where = position == ChatMessageType.ACTION_BAR ? "actionbar to " : "to ";
            e.server.log("[" + where + e.props.get("Name") + "] " + BaseComponent.toPlainText(components));
        }
    }
}
