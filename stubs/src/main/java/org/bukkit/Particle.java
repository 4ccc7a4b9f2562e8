// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

// The common 1.21.4 particle names.
public enum Particle {
    /**
     * Names such as ASH or WHITE_ASH, which Bukkit's enum has, are not declared here, so valueOf
     * throws for them.
     */
    POOF,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    BUBBLE,
    SPLASH,
    FISHING,
    CRIT,
    ENCHANTED_HIT,
    SMOKE,
    LARGE_SMOKE,
    EFFECT,
    INSTANT_EFFECT,
    ENTITY_EFFECT,
    WITCH,
    DRIPPING_WATER,
    DRIPPING_LAVA,
    ANGRY_VILLAGER,
    HAPPY_VILLAGER,
    NOTE,
    PORTAL,
    ENCHANT,
    FLAME,
    SOUL_FIRE_FLAME,
    LAVA,
    CLOUD,
    DUST,
    DUST_COLOR_TRANSITION,
    ITEM,
    BLOCK,
    FALLING_DUST,
    HEART,
    RAIN,
    DRAGON_BREATH,
    END_ROD,
    DAMAGE_INDICATOR,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING,
    SNOWFLAKE,
    SOUL,
    GLOW,
    ELECTRIC_SPARK,
    SONIC_BOOM,
    CHERRY_LEAVES,
    SCULK_CHARGE,
    SHRIEK;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() {
            return "DustOptions{color=" + color + ", size=" + size + "}";
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            if (toColor == null) throw new IllegalArgumentException("toColor");
            this.toColor = toColor;
        }

        @Override
        public String toString() {
            return "DustTransition{from=" + super.toString() + ", to=" + toColor + "}";
        }
    }
}
