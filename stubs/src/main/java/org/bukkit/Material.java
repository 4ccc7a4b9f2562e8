// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.block.data.BlockData;

// The named materials plus common blocks and items. Flags: B block, I item, S solid, O occluding, F burnable, U fuel.
public enum Material implements Keyed {
    AIR("BI", 0, 0f),
    CAVE_AIR("B", 0, 0f),
    VOID_AIR("B", 0, 0f),
    STONE("BISO", 64, 1.5f),
    GRANITE("BISO", 64, 1.5f),
    DIORITE("BISO", 64, 1.5f),
    ANDESITE("BISO", 64, 1.5f),
    DEEPSLATE("BISO", 64, 3f),
    GRASS_BLOCK("BISO", 64, 0.6f),
    DIRT("BISO", 64, 0.5f),
    COBBLESTONE("BISO", 64, 2f),
    OAK_PLANKS("BISOFU", 64, 2f),
    SPRUCE_PLANKS("BISOFU", 64, 2f),
    OAK_SAPLING("BIU", 64, 0f),
    BEDROCK("BISO", 64, -1f),
    SAND("BISO", 64, 0.5f),
    GRAVEL("BISO", 64, 0.6f),
    COAL_ORE("BISO", 64, 3f),
    IRON_ORE("BISO", 64, 3f),
    GOLD_ORE("BISO", 64, 3f),
    DIAMOND_ORE("BISO", 64, 3f),
    OAK_LOG("BISOFU", 64, 2f),
    SPRUCE_LOG("BISOFU", 64, 2f),
    BIRCH_LOG("BISOFU", 64, 2f),
    OAK_LEAVES("BISF", 64, 0.2f),
    GLASS("BIS", 64, 0.3f),
    SANDSTONE("BISO", 64, 0.8f),
    WHITE_WOOL("BISOFU", 64, 0.8f),
    RED_WOOL("BISOFU", 64, 0.8f),
    GOLD_BLOCK("BISO", 64, 3f),
    IRON_BLOCK("BISO", 64, 5f),
    DIAMOND_BLOCK("BISO", 64, 5f),
    EMERALD_BLOCK("BISO", 64, 5f),
    REDSTONE_BLOCK("BISO", 64, 5f),
    BRICKS("BISO", 64, 2f),
    STONE_BRICKS("BISO", 64, 1.5f),
    TNT("BISOF", 64, 0f),
    BOOKSHELF("BISOFU", 64, 1.5f),
    OBSIDIAN("BISO", 64, 50f),
    TORCH("BI", 64, 0f),
    WALL_TORCH("B", 64, 0f),
    FIRE("B", 64, 0f),
    SPAWNER("BIS", 64, 5f),
    OAK_STAIRS("BISFU", 64, 2f),
    OAK_SLAB("BISFU", 64, 2f),
    STONE_SLAB("BIS", 64, 2f),
    CHEST("BISU", 64, 2.5f),
    CRAFTING_TABLE("BISOU", 64, 2.5f),
    FURNACE("BISO", 64, 3.5f),
    LADDER("BIU", 64, 0.4f),
    OAK_DOOR("BISU", 64, 3f),
    OAK_TRAPDOOR("BISU", 64, 3f),
    OAK_FENCE("BISFU", 64, 2f),
    OAK_SIGN("BIU", 16, 1f),
    OAK_WALL_SIGN("B", 16, 1f),
    ICE("BIS", 64, 0.5f),
    SNOW_BLOCK("BISO", 64, 0.2f),
    CLAY("BISO", 64, 0.6f),
    NETHERRACK("BISO", 64, 0.4f),
    GLOWSTONE("BISO", 64, 0.3f),
    END_STONE("BISO", 64, 3f),
    IRON_BARS("BIS", 64, 5f),
    GLASS_PANE("BIS", 64, 0.3f),
    VINE("BIF", 64, 0.2f),
    LEVER("BI", 64, 0.5f),
    STONE_BUTTON("BI", 64, 0.5f),
    REDSTONE_WIRE("B", 64, 0f),
    HOPPER("BIS", 64, 3f),
    SHULKER_BOX("BIS", 1, 2f),
    PLAYER_HEAD("BIS", 64, 1f),
    BARRIER("BIS", 64, -1f),
    WATER("B", 64, 100f),
    LAVA("B", 64, 100f),
    WOODEN_SWORD("IU", 1, 0f),
    STONE_SWORD("I", 1, 0f),
    IRON_SWORD("I", 1, 0f),
    DIAMOND_SWORD("I", 1, 0f),
    NETHERITE_SWORD("I", 1, 0f),
    WOODEN_PICKAXE("IU", 1, 0f),
    IRON_PICKAXE("I", 1, 0f),
    DIAMOND_PICKAXE("I", 1, 0f),
    DIAMOND_AXE("I", 1, 0f),
    DIAMOND_SHOVEL("I", 1, 0f),
    BOW("IU", 1, 0f),
    CROSSBOW("IU", 1, 0f),
    ARROW("I", 64, 0f),
    TRIDENT("I", 1, 0f),
    SHIELD("I", 1, 0f),
    FISHING_ROD("IU", 1, 0f),
    FLINT_AND_STEEL("I", 1, 0f),
    SHEARS("I", 1, 0f),
    APPLE("I", 64, 0f),
    GOLDEN_APPLE("I", 64, 0f),
    BREAD("I", 64, 0f),
    CARROT("I", 64, 0f),
    COOKED_BEEF("I", 64, 0f),
    COAL("IU", 64, 0f),
    CHARCOAL("IU", 64, 0f),
    DIAMOND("I", 64, 0f),
    EMERALD("I", 64, 0f),
    IRON_INGOT("I", 64, 0f),
    GOLD_INGOT("I", 64, 0f),
    NETHERITE_INGOT("I", 64, 0f),
    REDSTONE("I", 64, 0f),
    STICK("IU", 64, 0f),
    BLAZE_ROD("IU", 64, 0f),
    BONE("I", 64, 0f),
    STRING("I", 64, 0f),
    FEATHER("I", 64, 0f),
    GUNPOWDER("I", 64, 0f),
    SLIME_BALL("I", 64, 0f),
    PAPER("I", 64, 0f),
    BOOK("I", 64, 0f),
    WRITABLE_BOOK("I", 1, 0f),
    ENCHANTED_BOOK("I", 1, 0f),
    NAME_TAG("I", 64, 0f),
    COMPASS("I", 64, 0f),
    CLOCK("I", 64, 0f),
    MAP("I", 64, 0f),
    GLASS_BOTTLE("I", 64, 0f),
    POTION("I", 1, 0f),
    SPLASH_POTION("I", 1, 0f),
    LINGERING_POTION("I", 1, 0f),
    EXPERIENCE_BOTTLE("I", 64, 0f),
    FIREWORK_ROCKET("I", 64, 0f),
    FIREWORK_STAR("I", 64, 0f),
    LEATHER_HELMET("I", 1, 0f),
    LEATHER_CHESTPLATE("I", 1, 0f),
    LEATHER_LEGGINGS("I", 1, 0f),
    LEATHER_BOOTS("I", 1, 0f),
    IRON_HELMET("I", 1, 0f),
    IRON_CHESTPLATE("I", 1, 0f),
    DIAMOND_HELMET("I", 1, 0f),
    DIAMOND_CHESTPLATE("I", 1, 0f),
    DIAMOND_LEGGINGS("I", 1, 0f),
    DIAMOND_BOOTS("I", 1, 0f),
    ELYTRA("I", 1, 0f),
    TOTEM_OF_UNDYING("I", 1, 0f),
    ENDER_PEARL("I", 16, 0f),
    SNOWBALL("I", 16, 0f),
    EGG("I", 16, 0f),
    BUCKET("I", 16, 0f),
    WATER_BUCKET("I", 1, 0f),
    LAVA_BUCKET("IU", 1, 0f),
    MILK_BUCKET("I", 1, 0f),
    OAK_BOAT("IU", 1, 0f),
    SADDLE("I", 1, 0f);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final String flags;
    private final int maxStack;
    private final float hardness;

    Material(String flags, int maxStack, float hardness) {
        this.flags = flags;
        this.maxStack = maxStack;
        this.hardness = hardness;
    }

    public static Material getMaterial(String name) {
        // Names of materials this stub does not declare, such as ACACIA_LOG, give null, unlike
        // Bukkit, whose enum has them.
        return BY_NAME.get(name);
    }

    // Accepts "minecraft:oak_log", "oak log", "OAK_LOG"
    public static Material matchMaterial(String name) {
        // A null name fails here with a NullPointerException, unlike Bukkit, which throws
        // IllegalArgumentException.
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":") ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        // Also gives null for any material this stub does not declare.
        return BY_NAME.get(filtered);
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isBlock() {
        return flags.indexOf('B') >= 0;
    }

    public boolean isItem() {
        return flags.indexOf('I') >= 0;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isSolid() {
        return flags.indexOf('S') >= 0;
    }

    public boolean isOccluding() {
        return flags.indexOf('O') >= 0;
    }

    public boolean isBurnable() {
        return flags.indexOf('F') >= 0;
    }

    public boolean isFuel() {
        return flags.indexOf('U') >= 0;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public float getHardness() {
        if (!isBlock()) throw new IllegalArgumentException("The Material is not a block!");
        return hardness;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }
}
