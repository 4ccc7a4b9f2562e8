// Stand-in for the LuckPerms plug-in (LuckPerms can't be had here): registers the stand-in API with LuckPermsProvider and adds console commands for groups and users.
package com.meltador.stubs.luckperms;

import java.lang.reflect.Method;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {

    private final StandInLuckPerms luckPerms = new StandInLuckPerms();

    @Override
    public void onEnable() {
        // Users and groups live only in memory here, so they are gone after a restart, whereas
        // LuckPerms keeps them in its storage.
        provider("register", luckPerms.api);
        getCommand("lpgroup").setExecutor(this::lpgroup);
        getCommand("lpuser").setExecutor(this::lpuser);
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    // LuckPermsProvider's register/unregister are package-private: the real plug-in reaches them the same way.
    private static void provider(String name, LuckPerms... api) {
        try {
            Method method = api.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name) : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, (Object[]) api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms API", e);
        }
    }

    /** lpgroup &lt;name&gt; [parent...]: makes a group (if new) that inherits from the given existing groups. */
    private boolean lpgroup(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        for (int i = 1; i < args.length; i++) {
            if (luckPerms.getGroupManager().getGroup(args[i]) == null) {
                sender.sendMessage("No group " + args[i]);
                return true;
            }
        }
        StandInLuckPerms.Holder group = luckPerms.createGroup(args[0]);
        for (int i = 1; i < args.length; i++) {
            group.add(StandInLuckPerms.node(InheritanceNode.class, "group." + luckPerms.getGroupManager().getGroup(args[i]).getName(), true, null));
        }
        sender.sendMessage("Group " + group.getName() + " inherits " + group.getInheritedGroups(null).stream().map(g -> g.getName()).toList());
        return true;
    }

    /** lpuser &lt;player|uuid&gt;: lists a user's nodes and inherited groups. */
    private boolean lpuser(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return false;
        Player player = Bukkit.getPlayerExact(args[0]);
        UUID uuid;
        try {
            uuid = player != null ? player.getUniqueId() : UUID.fromString(args[0]);
        } catch (IllegalArgumentException e) {
            sender.sendMessage("No online player or UUID " + args[0]);
            return true;
        }
        // Only users that the API has already loaded are found here, whereas LuckPerms loads each
        // player's data when they join.
        StandInLuckPerms.Holder user = luckPerms.users.get(uuid);
        if (user == null) {
            sender.sendMessage("User " + uuid + " has no LuckPerms data");
            return true;
        }
        sender.sendMessage("User " + uuid + " nodes " + user.nodes.values() + ", groups " + user.getInheritedGroups(null).stream().map(g -> g.getName()).toList());
        return true;
    }
}
