// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

// The named types plus common mobs.
public enum EntityType {
    PLAYER,
    ITEM_DISPLAY,
    BLOCK_DISPLAY,
    TEXT_DISPLAY,
    INTERACTION,
    ITEM,
    ITEM_FRAME,
    SNOWBALL,
    FIREBALL,
    FIREWORK_ROCKET,
    TNT,
    ARROW,
    SHULKER,
    ARMOR_STAND,
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER,
    ENDERMAN,
    WITCH,
    SLIME,
    IRON_GOLEM,
    SNOW_GOLEM,
    VILLAGER,
    COW,
    PIG,
    SHEEP,
    CHICKEN,
    HORSE,
    WOLF,
    CAT,
    UNKNOWN;
}
