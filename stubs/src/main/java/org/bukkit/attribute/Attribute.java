// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

// In 1.21.4 a registry type (the GENERIC_ prefixes are gone since 1.21.3); valueOf works as the old enum did.
public final class Attribute implements Keyed {
    public static final Attribute ARMOR = new Attribute("ARMOR");
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("ARMOR_TOUGHNESS");
    public static final Attribute ATTACK_DAMAGE = new Attribute("ATTACK_DAMAGE");
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("ATTACK_KNOCKBACK");
    public static final Attribute ATTACK_SPEED = new Attribute("ATTACK_SPEED");
    public static final Attribute BLOCK_BREAK_SPEED = new Attribute("BLOCK_BREAK_SPEED");
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("BLOCK_INTERACTION_RANGE");
    public static final Attribute BURNING_TIME = new Attribute("BURNING_TIME");
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("ENTITY_INTERACTION_RANGE");
    public static final Attribute EXPLOSION_KNOCKBACK_RESISTANCE = new Attribute("EXPLOSION_KNOCKBACK_RESISTANCE");
    public static final Attribute FALL_DAMAGE_MULTIPLIER = new Attribute("FALL_DAMAGE_MULTIPLIER");
    public static final Attribute FLYING_SPEED = new Attribute("FLYING_SPEED");
    public static final Attribute FOLLOW_RANGE = new Attribute("FOLLOW_RANGE");
    public static final Attribute GRAVITY = new Attribute("GRAVITY");
    public static final Attribute JUMP_STRENGTH = new Attribute("JUMP_STRENGTH");
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("KNOCKBACK_RESISTANCE");
    public static final Attribute LUCK = new Attribute("LUCK");
    public static final Attribute MAX_ABSORPTION = new Attribute("MAX_ABSORPTION");
    public static final Attribute MAX_HEALTH = new Attribute("MAX_HEALTH");
    public static final Attribute MINING_EFFICIENCY = new Attribute("MINING_EFFICIENCY");
    public static final Attribute MOVEMENT_EFFICIENCY = new Attribute("MOVEMENT_EFFICIENCY");
    public static final Attribute MOVEMENT_SPEED = new Attribute("MOVEMENT_SPEED");
    public static final Attribute OXYGEN_BONUS = new Attribute("OXYGEN_BONUS");
    public static final Attribute SAFE_FALL_DISTANCE = new Attribute("SAFE_FALL_DISTANCE");
    public static final Attribute SCALE = new Attribute("SCALE");
    public static final Attribute SNEAKING_SPEED = new Attribute("SNEAKING_SPEED");
    public static final Attribute SPAWN_REINFORCEMENTS = new Attribute("SPAWN_REINFORCEMENTS");
    public static final Attribute STEP_HEIGHT = new Attribute("STEP_HEIGHT");
    public static final Attribute SUBMERGED_MINING_SPEED = new Attribute("SUBMERGED_MINING_SPEED");
    public static final Attribute SWEEPING_DAMAGE_RATIO = new Attribute("SWEEPING_DAMAGE_RATIO");
    public static final Attribute TEMPT_RANGE = new Attribute("TEMPT_RANGE");
    public static final Attribute WATER_MOVEMENT_EFFICIENCY = new Attribute("WATER_MOVEMENT_EFFICIENCY");

    private final String name;
    private final NamespacedKey key;

    /**
     * Each constant builds its own minecraft-namespaced key from its lowercased name, so these
     * fields are the only instances there are; in Bukkit, Attribute is an interface whose values
     * the server supplies from its registry.
     */
    private Attribute(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    public static Attribute valueOf(String name) {
        Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
        if (attribute == null || !attribute.name.equals(name)) throw new IllegalArgumentException("No Attribute found with the name " + name);
        return attribute;
    }

    public String name() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
