// Stand-in for the Minecraft server (Bukkit API): a map-backed PersistentDataContainer (entities, item metas, block states).
package com.meltador.stubs.server;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class DataContainer implements PersistentDataContainer {
    // key -> {type, value}; the value is kept in its complex form
    final Map<NamespacedKey, Object[]> data = new LinkedHashMap<>();

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The complex value is stored as given, not turned into its primitive and back as Bukkit
        // does, so later changes to a mutable value show through get.
        data.put(Objects.requireNonNull(key), new Object[]{type, Objects.requireNonNull(value)});
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object[] e = data.get(key);
        return e != null && (e[0] == type || Objects.equals(primitive(e[0]), primitive(type)) && primitive(type) != null);
    }

    public synchronized boolean has(NamespacedKey key) {
        return data.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A value stored under another primitive type gives null here, whereas Bukkit throws
        // IllegalArgumentException.
        return has(key, type) ? (C) data.get(key)[1] : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v != null ? v : defaultValue;
    }

    public synchronized Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(data.keySet());
    }

    public synchronized void remove(NamespacedKey key) {
        data.remove(key);
    }

    public synchronized boolean isEmpty() {
        return data.isEmpty();
    }

    synchronized DataContainer copy() {
        DataContainer c = new DataContainer();
        data.forEach((k, v) -> c.data.put(k, v.clone()));
        return c;
    }

    // the stored primitive class of a type, when the API type tells it (two types with one primitive read each other's values)
    private static Object primitive(Object type) {
        try {
            Method m = type.getClass().getMethod("getPrimitiveType");
            m.setAccessible(true);
            return m.invoke(type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof DataContainer d)) return false;
        if (d.data.size() != data.size()) return false;
        for (Map.Entry<NamespacedKey, Object[]> e : data.entrySet()) {
            Object[] v = d.data.get(e.getKey());
            if (v == null || !Objects.deepEquals(v[1], e.getValue()[1])) return false;
        }
        return true;
    }

    @Override
    public synchronized int hashCode() {
        return data.keySet().hashCode();
    }

    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder("{");
        data.forEach((k, v) -> b.append(b.length() > 1 ? ", " : "").append(k).append('=').append(v[1]));
        return b.append('}').toString();
    }
}
