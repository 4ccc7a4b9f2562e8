// Stand-in for the Minecraft server (Bukkit API): item metas (engine proxies), the ItemFactory, and the meta's
// serialize()/deserialize as plain java.lang/java.util maps.
package com.meltador.stubs.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

final class Items {
    private Items() {}

    static Class<?> metaClass(Material m) {
        String n = m.name();
        // Only player heads, potions and tipped arrows, items whose names begin with LEATHER_, and
        // firework rockets get their own meta type here. Every other material gets plain ItemMeta,
        // including those the real server gives BookMeta, BannerMeta or another type.
        String c = n.equals("PLAYER_HEAD") ? "SkullMeta" : n.endsWith("POTION") || n.equals("TIPPED_ARROW") ? "PotionMeta"
                : n.startsWith("LEATHER_") ? "LeatherArmorMeta" : n.equals("FIREWORK_ROCKET") ? "FireworkMeta" : "ItemMeta";
        return cls("org.bukkit.inventory.meta." + c, ItemMeta.class);
    }

    static Class<?> cls(String name, Class<?> fallback) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return fallback;
        }
    }

    static ItemMeta newMeta(ServerImpl s, Class<?> c) {
        return (ItemMeta) Engine.make(s, c, cls("org.bukkit.inventory.meta.Damageable", ItemMeta.class));
    }

    static ItemMeta copy(ServerImpl s, Engine from, Class<?> c) {
        ItemMeta m = newMeta(s, c);
        from.props.forEach((k, v) -> Engine.of(m).props.put(k, copyValue(v)));
        return m;
    }

    static Object copyValue(Object v) {
        if (v instanceof DataContainer d) return d.copy();
        if (v instanceof List<?> l) return new CopyOnWriteArrayList<>(l.stream().map(Items::copyValue).toList());
        if (v instanceof Map<?, ?> m) return new java.util.concurrent.ConcurrentHashMap<>(m);
        if (v instanceof ItemStack i) return i.clone();
        Engine e = Engine.of(v);
        if (e != null && !(v instanceof Entity) && !(v instanceof org.bukkit.OfflinePlayer)) {
            Object c = Engine.make(e.server, e.type);
            e.props.forEach((k, x) -> Engine.of(c).props.put(k, copyValue(x)));
            return c;
        }
        return v;
    }

    static Object meta(Engine e, String n, Object[] a, Method m) {
        switch (n) {
            case "clone": return copy(e.server, e, e.type);
            case "serialize": {
                Map<String, Object> out = new LinkedHashMap<>();
                // This map differs from the real server's. "meta-type" holds the interface's
                // simple name, such as "PotionMeta", rather than a value like "UNSPECIFIC". Each
                // stored property also keeps the stub's own key, with its value in the tagged
                // plain encoding. SerializableMeta.deserialize below reads this form back.
                out.put("meta-type", e.type.getSimpleName());
                e.props.forEach((k, v) -> out.put(k, enc(v)));
                return out;
            }
            case "getAsString": return e.props.isEmpty() ? "" : String.valueOf(enc(new LinkedHashMap<>(e.props)));
            // The real addEnchant stores a level outside the enchantment's start-to-max range only
            // when its third argument (ignoreLevelRestriction) is true, and otherwise returns
            // false. This stub ignores that argument and stores any level. It returns true only
            // when the stored level changed.
            case "addEnchant": { Object old = enchants(e).put(a[0], a[1]); return !a[1].equals(old); }
            case "removeEnchant": return enchants(e).remove(a[0]) != null;
            case "getEnchantLevel": return ((Number) enchants(e).getOrDefault(a[0], 0)).intValue();
            case "getOwner": {
                Object p = e.props.get("OwningPlayer");
                return p != null ? ((org.bukkit.OfflinePlayer) p).getName() : e.props.get("Owner");
            }
            case "removeCustomEffect": return e.list("CustomEffects").removeIf(x -> Engine.call(x, "getType") == a[0]);
            case "getColor": if (e.type.getSimpleName().equals("LeatherArmorMeta") && !e.props.containsKey("Color")) return Color.fromRGB(0xA06540); break;
        }
        return Engine.NONE;
    }

    @SuppressWarnings("unchecked")
    static Map<Object, Object> enchants(Engine e) {
        return (Map<Object, Object>) e.props.computeIfAbsent("Enchants", z -> new java.util.concurrent.ConcurrentHashMap<>());
    }

    static Object factory(ServerImpl s, String n, Object[] a) {
        switch (n) {
            case "getItemMeta": return a[0] == Material.AIR ? null : newMeta(s, metaClass((Material) a[0]));
            case "asMetaFor": return a[0] == null ? null : copy(s, Engine.of(a[0]), metaClass((Material) a[1]));
            case "equals": return plain(a[0]).equals(plain(a[1]));
        }
        return Engine.NONE;
    }

    private static Map<String, Object> plain(Object meta) {
        Engine e = Engine.of(meta);
        Map<String, Object> m = new LinkedHashMap<>();
        if (e != null) e.props.forEach((k, v) -> {
            if (!(v instanceof Collection<?> c && c.isEmpty()) && !(v instanceof Map<?, ?> mm && mm.isEmpty()) && !(v instanceof DataContainer d && d.isEmpty())) m.put(k, same(v));
        });
        return m;
    }

    // a value to compare by equals, whatever the order of its sets and maps
    private static Object same(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> out = new java.util.HashMap<>();
            m.forEach((k, x) -> out.put(same(k), same(x)));
            return out;
        }
        if (v instanceof Set<?> st) return new java.util.HashSet<>(st.stream().map(Items::same).toList());
        if (v instanceof List<?> l) return l.stream().map(Items::same).toList();
        if (v instanceof DataContainer d) {
            Map<Object, Object> out = new java.util.HashMap<>();
            synchronized (d) {
                d.data.forEach((k, x) -> out.put(k.toString(), x[1].getClass().isArray() ? enc(x[1]) : x[1]));
            }
            return out;
        }
        Engine e = Engine.of(v);
        if (e != null && !(v instanceof Entity) && !(v instanceof org.bukkit.OfflinePlayer)) return same(new java.util.HashMap<>(e.props));
        return enc(v);
    }

    // ---- plain encoding: only java.lang / java.util values, tagged maps ("=") for the rest ----

    static Map<String, Object> tag(String t, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("=", t);
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Object enc(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) return v;
        if (v instanceof Enum<?> e) return tag("enum", "c", e.getDeclaringClass().getName(), "n", e.name());
        if (v instanceof DataContainer d) {
            Map<String, Object> m = new LinkedHashMap<>();
            synchronized (d) {
                d.data.forEach((k, x) -> m.put(k.toString(), new ArrayList<>(List.of(typeName(x[0]), enc(x[1])))));
            }
            return tag("pdc", "d", m);
        }
        if (v instanceof Set<?> s) return tag("set", "v", new ArrayList<>(s.stream().map(Items::enc).toList()));
        if (v instanceof Collection<?> c) return new ArrayList<>(c.stream().map(Items::enc).toList());
        if (v instanceof Map<?, ?> m) {
            List<Object> ks = new ArrayList<>(), vs = new ArrayList<>();
            m.forEach((k, x) -> { ks.add(enc(k)); vs.add(enc(x)); });
            return tag("map", "k", ks, "v", vs);
        }
        if (v instanceof World w) return tag("world", "n", w.getName());
        if (v instanceof org.bukkit.OfflinePlayer p) return tag("player", "u", p.getUniqueId().toString());
        if (v instanceof Entity en) return tag("entity", "u", en.getUniqueId().toString());
        Engine e = Engine.of(v);
        if (e != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.props.forEach((k, x) -> m.put(k, enc(x)));
            return tag("proxy", "c", e.type.getName(), "p", m);
        }
        if (v instanceof Keyed k)
            for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass())
                if (ServerImpl.constant(c, k.getKey()) == v) return tag("keyed", "c", c.getName(), "k", k.getKey().toString());
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(enc(java.lang.reflect.Array.get(v, i)));
            return tag("array", "c", v.getClass().getComponentType().getName(), "v", l);
        }
        if (v instanceof java.util.Date dt) return tag("date", "t", dt.getTime());
        if (v.getClass().getName().startsWith("java.")) return tag("str", "c", v.getClass().getName(), "v", v.toString());
        Map<String, Object> f = new LinkedHashMap<>();
        for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field fd : c.getDeclaredFields()) {
                if (Modifier.isStatic(fd.getModifiers())) continue;
                try {
                    fd.setAccessible(true);
                    f.put(c.getName() + "." + fd.getName(), enc(fd.get(v)));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    throw new IllegalStateException("cannot serialize " + v.getClass().getName(), ex);
                }
            }
        return tag("obj", "c", v.getClass().getName(), "f", f);
    }

    static String typeName(Object pdt) {
        for (Field f : PersistentDataType.class.getFields()) {
            try {
                if (f.get(null) == pdt) return f.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "STRING";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object dec(ServerImpl s, Object v) throws Exception {
        if (v instanceof List<?> l) {
            List<Object> out = new CopyOnWriteArrayList<>();
            for (Object o : l) out.add(dec(s, o));
            return out;
        }
        if (!(v instanceof Map<?, ?> m) || !(m.get("=") instanceof String t)) return v;
        switch (t) {
            case "enum": return Enum.valueOf((Class) Class.forName((String) m.get("c")), (String) m.get("n"));
            case "pdc": {
                DataContainer d = new DataContainer();
                for (Map.Entry<?, ?> en : ((Map<?, ?>) m.get("d")).entrySet()) {
                    List<?> tv = (List<?>) en.getValue();
                    d.data.put(NamespacedKey.fromString((String) en.getKey()), new Object[]{PersistentDataType.class.getField((String) tv.get(0)).get(null), dec(s, tv.get(1))});
                }
                return d;
            }
            case "set": return new LinkedHashSet<>((List<Object>) dec(s, m.get("v")));
            case "map": {
                Map<Object, Object> out = new java.util.concurrent.ConcurrentHashMap<>();
                List<?> ks = (List<?>) m.get("k"), vs = (List<?>) m.get("v");
                for (int i = 0; i < ks.size(); i++) out.put(dec(s, ks.get(i)), dec(s, vs.get(i)));
                return out;
            }
            case "date": return new java.util.Date(((Number) m.get("t")).longValue());
            case "str": {
                Class<?> c = Class.forName((String) m.get("c"));
                if (c == UUID.class) return UUID.fromString((String) m.get("v"));
                if (c == java.net.URL.class) return java.net.URI.create((String) m.get("v")).toURL();
                return c.getConstructor(String.class).newInstance(m.get("v"));
            }
            case "world": return s.getWorld((String) m.get("n"));
            case "player": return s.getOfflinePlayer(UUID.fromString((String) m.get("u")));
            case "entity": return s.getEntity(UUID.fromString((String) m.get("u")));
            case "proxy": {
                Object o = Engine.make(s, Class.forName((String) m.get("c")));
                for (Map.Entry<?, ?> en : ((Map<?, ?>) m.get("p")).entrySet()) Engine.of(o).props.put((String) en.getKey(), dec(s, en.getValue()));
                return o;
            }
            case "keyed": return ServerImpl.constant(Class.forName((String) m.get("c")), NamespacedKey.fromString((String) m.get("k")));
            case "array": {
                List<?> l = (List<?>) m.get("v");
                Object arr = java.lang.reflect.Array.newInstance(ServerImpl.primitiveOr((String) m.get("c")), l.size());
                for (int i = 0; i < l.size(); i++) java.lang.reflect.Array.set(arr, i, dec(s, l.get(i)));
                return arr;
            }
            case "obj": {
                Class<?> c = Class.forName((String) m.get("c"));
                Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                uf.setAccessible(true);
                Object unsafe = uf.get(null);
                Object o = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
                for (Map.Entry<?, ?> en : ((Map<?, ?>) m.get("f")).entrySet()) {
                    String fn = (String) en.getKey();
                    int dot = fn.lastIndexOf('.');
                    Field fd = Class.forName(fn.substring(0, dot)).getDeclaredField(fn.substring(dot + 1));
                    fd.setAccessible(true);
                    fd.set(o, dec(s, en.getValue()));
                }
                return o;
            }
        }
        return v;
    }

    // registered with ConfigurationSerialization as "ItemMeta" (as the real server does), so ItemStack.deserialize gets its meta back
    public static final class SerializableMeta implements ConfigurationSerializable {
        private SerializableMeta() {}

        public Map<String, Object> serialize() {
            return new LinkedHashMap<>();
        }

        public static ItemMeta deserialize(Map<String, Object> map) throws Exception {
            ServerImpl s = ServerImpl.INSTANCE;
            ItemMeta meta = newMeta(s, cls("org.bukkit.inventory.meta." + map.getOrDefault("meta-type", "ItemMeta"), ItemMeta.class));
            for (Map.Entry<String, Object> en : map.entrySet())
                if (!en.getKey().equals("==") && !en.getKey().equals("meta-type")) Engine.of(meta).props.put(en.getKey(), dec(s, en.getValue()));
            return meta;
        }
    }
}
