/*
 * Bridges the LuckPerms permission plugin into the scripting layer. init marks the bridge active,
 * announces the "luckperms" addon to clients, fetches the LuckPerms API and registers script
 * functions by name in FunctionsManager.functions. Write functions build a permission node or a
 * group-inheritance node and apply it through the user manager's modifyUser, which loads the user,
 * runs the change and saves it. Read functions go through the player adapter and the player's
 * inherited groups. Inputs come by position from pins.values, and a null player does nothing and
 * returns an empty Pins, or false for lp_hasgroup.
 */
package com.meltador.crashcore.bridge;

import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.entity.Player;

public class LuckPermsManager {

	/**
	 * Set at the start of init and stays false unless init runs.
	 */
	public static boolean active = false;

	/**
	 * Captured by init before any function is registered. The lambdas read it when they are
	 * called, so they depend on init having run.
	 */
	private static LuckPerms api;

	public static void init() {
		active = true;
		ConnectionClientHandler.addons.add("luckperms");
		ConnectionClientHandler.sendAddonPacket("luckperms");

        // LuckPermsProvider.get throws IllegalStateException when LuckPerms is not loaded. That
        // ends init after active is already set and the addon is already announced.
        api = LuckPermsProvider.get();


        FunctionsManager.functions.put("setpermission", (pins) -> {
            Player player = (Player) pins.values[0];
            String perm = (String) pins.values[1];
            Boolean value = (Boolean) pins.values[2];
            if (player != null) {

                // Players who have never joined (neither online now nor before) are skipped, and an
                // empty Pins is returned. Every function here follows this rule except lp_hasgroup,
                // which returns false.
                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                // The node carries the given value, so passing false stores a negated permission
                // rather than deleting one; unsetpermission is the path that removes it.
                Node node = Node.builder(perm).value(value).build();
                // modifyUser works on the player's UUID and completes asynchronously. Its future
                // is not awaited, so the change may not be saved yet when this function returns.
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().add(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("unsetpermission", (pins) -> {
            Player player = (Player) pins.values[0];
            String perm = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                Node node = Node.builder(perm).build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().remove(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_addpermission", (pins) -> {
            Player player = (Player) pins.values[0];
            String perm = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                // Same as setpermission, but with the builder's default value, which grants the
                // permission.
                Node node = Node.builder(perm).build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().add(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_addpermission_expiry", (pins) -> {
            Player player = (Player) pins.values[0];
            String perm = (String) pins.values[1];
            Double seconds = (Double) pins.values[2];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                // intValue truncates the fraction, so 90.9 seconds becomes a 90-second expiry
                // measured from now; a null seconds value throws while unboxing.
                Node node = Node.builder(perm)
                        .expiry(seconds.intValue(), TimeUnit.SECONDS)
                        .build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().add(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_removepermission", (pins) -> {
            Player player = (Player) pins.values[0];
            String perm = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                Node node = Node.builder(perm).build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().remove(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_addgroup", (pins) -> {
            Player player = (Player) pins.values[0];
            String groupid = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                // Groups are looked up by name. An unknown name leaves the player unchanged and
                // returns an empty Pins.
                Group group = api.getGroupManager().getGroup(groupid);
                if (group == null) return new Pins();

                // An inheritance node makes the user a member of the group, so the group's
                // permissions apply to them.
                Node node = InheritanceNode.builder(group).build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().add(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_addgroup_expiry", (pins) -> {
            Player player = (Player) pins.values[0];
            String groupid = (String) pins.values[1];
            Double seconds = (Double) pins.values[2];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                Group group = api.getGroupManager().getGroup(groupid);
                if (group == null) return new Pins();

                // Truncates seconds the same way as lp_addpermission_expiry, so the membership
                // lapses after the whole number of seconds.
                Node node = InheritanceNode.builder(group)
                        .expiry(seconds.intValue(), TimeUnit.SECONDS)
                        .build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().add(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_removegroup", (pins) -> {
            Player player = (Player) pins.values[0];
            String groupid = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                Group group = api.getGroupManager().getGroup(groupid);
                if (group == null) return new Pins();

                Node node = InheritanceNode.builder(group).build();
                api.getUserManager().modifyUser(player.getUniqueId(), (user) -> {
                    user.data().remove(node);
                });
            }
            return new Pins();
        });

        FunctionsManager.functions.put("lp_hasgroup", (pins) -> {
            Player player = (Player) pins.values[0];
            String groupid = (String) pins.values[1];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins(false);

                // The adapter maps the Bukkit player to its LuckPerms user and to the query
                // options for the player's current context.
                PlayerAdapter<Player> playerAdapter = api.getPlayerAdapter(Player.class);
                User user = playerAdapter.getUser(player);

                // Includes groups reached through other groups, not only direct memberships.
                Collection<Group> groups = user.getInheritedGroups(playerAdapter.getQueryOptions(player));
                // Names are compared ignoring case, so "Admin" matches a group named "admin".
                return new Pins(groups.stream().anyMatch((g) -> {
                    return g.getName().equalsIgnoreCase(groupid);
                }));
            }
            return new Pins(false);
        });

        FunctionsManager.functions.put("lp_getgroups", (pins) -> {
            Player player = (Player) pins.values[0];
            if (player != null) {

                if (!player.hasPlayedBefore() && !player.isOnline()) return new Pins();

                PlayerAdapter<Player> playerAdapter = api.getPlayerAdapter(Player.class);
                User user = playerAdapter.getUser(player);

                Collection<Group> groups = user.getInheritedGroups(playerAdapter.getQueryOptions(player));
                Stream<String> groupNames = groups.stream().map(Group::getName);
                // The single output is a list of the inherited group names.
                return new Pins(groupNames.collect(Collectors.toList()));
            }
            return new Pins();
        });
    }
	
}
