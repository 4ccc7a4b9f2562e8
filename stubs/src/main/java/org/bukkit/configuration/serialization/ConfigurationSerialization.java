// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

// Turns the maps of ConfigurationSerializable.serialize() back into objects: the "==" key names the class
// (by a registered alias or its class name), whose static deserialize(Map) / valueOf(Map) or Map constructor is called.
public class ConfigurationSerialization {
	public static final String SERIALIZED_TYPE_KEY = "==";
	private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new HashMap<>();

	static {
		registerClass(ItemStack.class, "ItemStack");
	}

	public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
		aliases.put(alias, clazz);
	}

	public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
		Class<? extends ConfigurationSerializable> clazz = aliases.get(alias);
		if (clazz != null) return clazz;
		try {
			return Class.forName(alias).asSubclass(ConfigurationSerializable.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}

	public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
		for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : aliases.entrySet()) {
			if (e.getValue() == clazz) return e.getKey();
		}
		// The stand-in server's engine objects (proxies, e.g. item metas) can't carry @DelegateDeserialization:
		// they go by the alias of the registered class whose deserialize method returns one of their interfaces.
		if (Proxy.isProxyClass(clazz)) {
			for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : aliases.entrySet()) {
				Method m = factory(e.getValue());
				if (m != null && m.getReturnType().isAssignableFrom(clazz)) return e.getKey();
			}
		}
		return clazz.getName();
	}

	public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
		Object alias = args.get(SERIALIZED_TYPE_KEY);
		if (alias == null) throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
		Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
		if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
		return deserializeObject(args, clazz);
	}

	public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
		try {
			Method m = factory(clazz);
			if (m != null) return (ConfigurationSerializable) m.invoke(null, args);
			return clazz.getConstructor(Map.class).newInstance(args);
		} catch (ReflectiveOperationException e) {
			Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE, "Could not deserialize " + clazz.getName(), e);
			return null;
		}
	}

	private static Method factory(Class<?> clazz) {
		for (String name : new String[] {"deserialize", "valueOf"}) {
			try {
				Method m = clazz.getDeclaredMethod(name, Map.class);
				if (Modifier.isStatic(m.getModifiers()) && ConfigurationSerializable.class.isAssignableFrom(m.getReturnType())) return m;
			} catch (NoSuchMethodException ignored) {
			}
		}
		return null;
	}
}
