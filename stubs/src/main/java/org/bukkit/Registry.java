// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

// The registries of the keyed types this stand-in knows, each filled from the public constants of its class.
public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.class);
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.class);
    Registry<Attribute> ATTRIBUTE = of(Attribute.class);

    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(Class<T> type) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                try {
                    T value = type.cast(field.get(null));
                    byKey.put(value.getKey(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return byKey::get;
    }
}
