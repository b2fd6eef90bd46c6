// Stand-in for the Paper API: one burst of a firework.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    private final Type type;
    private final List<Color> colors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }

    public Type getType() { return type; }
    public List<Color> getColors() { return colors; }
    public boolean hasFlicker() { return flicker; }
    public boolean hasTrail() { return trail; }

    @Override
    public boolean equals(Object o) {
        // Bukkit's effects also carry fade colours and compare them, but this stub has none, so
        // equality rests only on type, colours, flicker and trail.
        return o instanceof FireworkEffect e && e.type == type && e.colors.equals(colors) && e.flicker == flicker
                && e.trail == trail;
    }

    @Override public int hashCode() { return type.hashCode() * 31 + colors.hashCode() + (flicker ? 1 : 0) + (trail ? 2 : 0); }

    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        Builder() {}

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            for (Color c : colors) {
                if (c == null) throw new IllegalArgumentException("Color cannot be null");
                this.colors.add(c);
            }
            return this;
        }

        public Builder withFlicker() { flicker = true; return this; }
        public Builder withTrail() { trail = true; return this; }

        /** Throws IllegalStateException without at least one colour. */
        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, colors, flicker, trail);
        }
    }
}
