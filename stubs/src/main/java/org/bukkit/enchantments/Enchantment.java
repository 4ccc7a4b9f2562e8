// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

// In 1.21.4 a registry type: the vanilla enchantments, looked up through Registry.ENCHANTMENT.
public final class Enchantment implements Keyed {
    /**
     * Each constant is a new instance built here from its minecraft key, whereas Bukkit's class is
     * abstract and fetches every constant from Registry.ENCHANTMENT. This final class defines no
     * equals, so two instances count as equal only when they are the same object.
     */
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection");
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling");
    public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection");
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("projectile_protection");
    public static final Enchantment RESPIRATION = new Enchantment("respiration");
    public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity");
    public static final Enchantment THORNS = new Enchantment("thorns");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment FROST_WALKER = new Enchantment("frost_walker");
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment SMITE = new Enchantment("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("bane_of_arthropods");
    public static final Enchantment KNOCKBACK = new Enchantment("knockback");
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");
    public static final Enchantment LOOTING = new Enchantment("looting");
    public static final Enchantment SWEEPING_EDGE = new Enchantment("sweeping_edge");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment POWER = new Enchantment("power");
    public static final Enchantment PUNCH = new Enchantment("punch");
    public static final Enchantment FLAME = new Enchantment("flame");
    public static final Enchantment INFINITY = new Enchantment("infinity");
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");
    public static final Enchantment LURE = new Enchantment("lure");
    public static final Enchantment LOYALTY = new Enchantment("loyalty");
    public static final Enchantment IMPALING = new Enchantment("impaling");
    public static final Enchantment RIPTIDE = new Enchantment("riptide");
    public static final Enchantment CHANNELING = new Enchantment("channeling");
    public static final Enchantment MULTISHOT = new Enchantment("multishot");
    public static final Enchantment QUICK_CHARGE = new Enchantment("quick_charge");
    public static final Enchantment PIERCING = new Enchantment("piercing");
    public static final Enchantment DENSITY = new Enchantment("density");
    public static final Enchantment BREACH = new Enchantment("breach");
    public static final Enchantment WIND_BURST = new Enchantment("wind_burst");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
