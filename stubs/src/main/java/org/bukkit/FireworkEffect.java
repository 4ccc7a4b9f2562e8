// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    private final Type type;
    private final boolean flicker, trail;
    private final List<Color> colors, fadeColors;

    private FireworkEffect(Type type, boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors) {
        if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "FireworkEffect{type=" + type + ", flicker=" + flicker + ", trail=" + trail + ", colors=" + colors + ", fadeColors=" + fadeColors + "}";
    }

    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST,
        CREEPER
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker, trail;
        private final List<Color> colors = new ArrayList<>(), fadeColors = new ArrayList<>();

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color color) {
            if (color == null) throw new IllegalArgumentException("Cannot have null color");
            colors.add(color);
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            add(colors, this.colors);
            return this;
        }

        public Builder withFade(Color color) {
            if (color == null) throw new IllegalArgumentException("Cannot have null color");
            fadeColors.add(color);
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            add(colors, fadeColors);
            return this;
        }

        private static void add(Iterable<?> from, List<Color> to) {
            // A null Iterable fails here with a NullPointerException, unlike Bukkit, which checks
            // it first and throws IllegalArgumentException.
            for (Object o : from) {
                if (!(o instanceof Color color)) throw new IllegalArgumentException(o + " is not a Color in " + from);
                to.add(color);
            }
        }

        public FireworkEffect build() {
            return new FireworkEffect(type, flicker, trail, colors, fadeColors);
        }
    }
}
