// Stand-in for the LuckPerms plug-in's API implementation (LuckPerms can't be had here): the served API's interfaces, behind java.lang.reflect.Proxy, with only the members the plug-in's bridge reaches.
package com.meltador.stubs.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.entity.Player;

/**
 * Users and groups kept in memory. Each API object is a proxy over a plain object of this file: a call runs the
 * target's public method of the same name and parameter types, else the interface's default method (so
 * Node.builder, NodeBuilder.expiry(long, TimeUnit) and UserManager.modifyUser work as the real API's do), else
 * fails as not stood in for.
 */
public class StandInLuckPerms {

    final Map<String, Holder> groups = new ConcurrentHashMap<>();
    final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    final LuckPerms api = proxy(LuckPerms.class, this);
    private final UserManager userManager = proxy(UserManager.class, new Users());
    private final GroupManager groupManager = proxy(GroupManager.class, new Groups());
    private final NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, new Builders());

    public StandInLuckPerms() {
        // As in LuckPerms, every user inherits the group "default".
        createGroup("default");
    }

    static <T> T proxy(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                return target.toString();
            }
            Method impl;
            try {
                impl = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                throw new UnsupportedOperationException("The LuckPerms stand-in has no " + type.getSimpleName() + "." + method.getName());
            }
            try {
                Object result = impl.invoke(target, args);
                // Builders return themselves: hand back the proxy, not its target.
                return result == target ? proxy : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    public Holder createGroup(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Holder(n, Group.class));
    }

    public Holder user(UUID uuid) {
        return users.computeIfAbsent(uuid, u -> {
            Holder user = new Holder(u.toString(), User.class);
            user.add(node(InheritanceNode.class, "group.default", true, null));
            return user;
        });
    }

    static Node node(Class<? extends Node> type, String key, boolean value, Instant expiry) {
        return proxy(type, new NodeData(key, value, expiry));
    }

    // LuckPerms
    public UserManager getUserManager() {
        return userManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public NodeBuilderRegistry getNodeBuilderRegistry() {
        return builders;
    }

    public PlayerAdapter<?> getPlayerAdapter(Class<?> playerClass) {
        if (!Player.class.isAssignableFrom(playerClass)) throw new IllegalArgumentException("Player class " + playerClass.getName() + " is not Bukkit's");
        return proxy(PlayerAdapter.class, new Adapter());
    }

    /** A user or a group: its nodes by key, one node per key. */
    public class Holder {
        final String name;
        final Object api;
        final Map<String, Node> nodes = new ConcurrentHashMap<>();
        private final NodeMap data = proxy(NodeMap.class, this);

        Holder(String name, Class<?> type) {
            this.name = name;
            this.api = proxy(type, this);
        }

        // User / Group
        public String getName() {
            return name;
        }

        public NodeMap data() {
            return data;
        }

        /** The groups reached through unexpired inheritance nodes, parents of parents included (no contexts here). */
        public Collection<Group> getInheritedGroups(QueryOptions options) {
            Set<Group> found = new LinkedHashSet<>();
            collect(this, found);
            return found;
        }

        private void collect(Holder holder, Set<Group> found) {
            for (Node node : holder.nodes.values()) {
                if (node instanceof InheritanceNode && node.getValue() && !node.hasExpired()) {
                    Holder group = groups.get(((InheritanceNode) node).getGroupName());
                    if (group != null && found.add((Group) group.api)) collect(group, found);
                }
            }
        }

        // NodeMap (data())
        public DataMutateResult add(Node node) {
            Node old = nodes.put(node.getKey(), node);
            return old != null && old.getValue() == node.getValue() && Objects.equals(old.getExpiry(), node.getExpiry()) ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.SUCCESS;
        }

        public DataMutateResult remove(Node node) {
            return nodes.remove(node.getKey()) != null ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    class Users {
        public CompletableFuture<User> loadUser(UUID uuid, String username) {
            // The future is already complete and the username is ignored, whereas LuckPerms loads
            // a user from its storage asynchronously.
            return CompletableFuture.completedFuture((User) user(uuid).api);
        }

        public CompletableFuture<Void> saveUser(User user) {
            // Kept in memory only: nothing to write.
            return CompletableFuture.completedFuture(null);
        }

        public User getUser(UUID uuid) {
            Holder user = users.get(uuid);
            return user == null ? null : (User) user.api;
        }
    }

    class Groups {
        public Group getGroup(String name) {
            Holder group = groups.get(name.toLowerCase(Locale.ROOT));
            return group == null ? null : (Group) group.api;
        }
    }

    class Adapter {
        public User getUser(Object player) {
            return (User) user(((Player) player).getUniqueId()).api;
        }

        public QueryOptions getQueryOptions(Object player) {
            // Calls on this QueryOptions reach a String, so any call that is neither a default
            // method nor a method String has throws here, whereas LuckPerms answers with the
            // player's contextual options.
            return proxy(QueryOptions.class, "QueryOptions(contextual, no contexts in the stand-in)");
        }
    }

    static class Builders {
        public Object forKey(String key) {
            // Only two node types come out here: keys starting "group." make inheritance nodes and
            // all others make permission nodes, so "prefix." or "meta." keys give permission
            // nodes, whereas LuckPerms picks the node type from the key's pattern.
            return new Builder(key.toLowerCase(Locale.ROOT).startsWith("group.") ? InheritanceNode.class : PermissionNode.class, key).api;
        }

        public Object forInheritance() {
            return new Builder(InheritanceNode.class, null).api;
        }
    }

    static class Builder {
        final Class<? extends Node> type;
        final Object api;
        String key;
        boolean value = true;
        Instant expiry;

        Builder(Class<? extends Node> type, String key) {
            this.type = type;
            this.key = key;
            Class<?> builderType = type == InheritanceNode.class ? InheritanceNode.Builder.class : PermissionNode.Builder.class;
            this.api = proxy(builderType, this);
        }

        public Builder value(boolean value) {
            this.value = value;
            return this;
        }

        public Builder expiry(TemporalAmount duration) {
            this.expiry = Instant.now().plus(duration);
            return this;
        }

        public Builder group(Group group) {
            this.key = "group." + group.getName().toLowerCase(Locale.ROOT);
            return this;
        }

        public Node build() {
            if (key == null) throw new IllegalStateException("No group set");
            return node(type, key, value, expiry);
        }
    }

    static class NodeData {
        final String key;
        final boolean value;
        final Instant expiry;

        NodeData(String key, boolean value, Instant expiry) {
            this.key = key;
            this.value = value;
            this.expiry = expiry;
        }

        public String getKey() {
            return key;
        }

        public boolean getValue() {
            return value;
        }

        public boolean hasExpiry() {
            return expiry != null;
        }

        public Instant getExpiry() {
            return expiry;
        }

        public boolean hasExpired() {
            return expiry != null && Instant.now().isAfter(expiry);
        }

        public String getGroupName() {
            return key.substring("group.".length());
        }

        @Override
        public String toString() {
            return key + "=" + value + (expiry == null ? "" : " until " + expiry);
        }
    }
}
