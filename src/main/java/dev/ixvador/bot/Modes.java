/*
 * Holds the enumerations that stand for configuration options; every one except BotRole implements
 * Choice and supplies a configName. Enums built from alias strings take their configName from the
 * first alias, so the order of the constructor arguments fixes that name. PathMode and SpawnMode
 * return the upper-case constant name as configName, while their aliases are lower case.
 * GearPersistence and GlowColor return the lower-cased constant name and inherit aliases() from
 * Choice. Some constants also carry derived flags or a linked text colour.
 */
package dev.ixvador.bot;

import dev.ixvador.config.Choice;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;

/** Enums describing configurable behaviours. */
public final class Modes {
    /**
     * Keeps Modes from being instantiated elsewhere.
     */
    private Modes() { }

    /**
     * configName gives ASTAR or DUMB in upper case. The switch in aliases() has no default, so
     * adding a constant without a matching case fails to compile.
     */
    public enum PathMode implements Choice {
        ASTAR, DUMB;
        @Override public String configName() { return name(); }
        @Override public List<String> aliases() {
            return switch (this) {
                case ASTAR -> List.of("astar", "a*");
                case DUMB -> List.of("dumb", "dumb*");
            };
        }

        /** True for every mode except DUMB. */
        public boolean usesPlanner() { return this != DUMB; }
    }

    public enum SpawnMode implements Choice {
        NORMAL, MANHUNT;
        @Override public String configName() { return name(); }
        @Override public List<String> aliases() {
            // Lower-cases with the root locale, so MANHUNT always yields manhunt, whatever the
            // default locale is.
            return List.of(name().toLowerCase(Locale.ROOT));
        }
    }

    public enum RingCenter implements Choice {
        AUTO("auto", "automatic"), MANUAL("manual", "fixed");
        private final List<String> aliases;
        /**
         * List.of stores the aliases as an unmodifiable list. Its first entry, auto or manual,
         * becomes the configName.
         */
        RingCenter(String... aliases) { this.aliases = List.of(aliases); }
        @Override public String configName() { return aliases.getFirst(); }
        @Override public List<String> aliases() { return aliases; }
    }

    public enum LateJoin implements Choice {
        /**
         * OUT also lists ignored, but its configName is still out, because that alias comes first.
         */
        HUNTED("hunted"), PROTECTED("protected"), OUT("out", "ignored");
        private final List<String> aliases;
        LateJoin(String... aliases) { this.aliases = List.of(aliases); }
        @Override public String configName() { return aliases.getFirst(); }
        @Override public List<String> aliases() { return aliases; }
    }

    public enum Defeat implements Choice {
        /**
         * NEVER also lists off. configName still yields never, and eliminates() is false only for
         * it.
         */
        ALL_DIED("all-died"), FIRST_DEATH("first-death"), NEVER("never", "off");
        private final List<String> aliases;
        Defeat(String... aliases) { this.aliases = List.of(aliases); }
        @Override public String configName() { return aliases.getFirst(); }
        @Override public List<String> aliases() { return aliases; }

        /** False only for NEVER. */
        public boolean eliminates() { return this != NEVER; }
    }

    /**
     * Each constant carries an alternative spelling as its second alias. OFF pairs off with false.
     */
    public enum PlayerListMode implements Choice {
        OFF("off", "false"),
        ALLOWLIST("allowlist", "whitelist"),
        BLOCKLIST("blocklist", "blacklist");

        private final List<String> aliases;

        PlayerListMode(String... aliases) {
            this.aliases = List.of(aliases);
        }

        @Override
        public String configName() {
            return aliases.getFirst();
        }

        @Override
        public List<String> aliases() {
            return aliases;
        }
    }

    /**
     * The configName values are closest, equal and farthest, which do not match the constant
     * names, so code comparing against config text must use configName.
     */
    public enum TargetMode implements Choice {
        CLOSEST_PLAYER("closest", "nearest"),
        EQUAL_BOTS_PER_PLAYER("equal", "balanced", "balance"),
        FARTHEST_PLAYER("farthest", "farest");

        private final List<String> aliases;

        TargetMode(String... aliases) {
            this.aliases = java.util.List.of(aliases);
        }

        @Override
        public String configName() {
            return aliases.getFirst();
        }

        @Override
        public java.util.List<String> aliases() {
            return aliases;
        }
    }

    public enum GearPersistence implements Choice {
        /** Gear is kept and never dropped. */
        KEEP_ON_RESPAWN_NO_DROP,
        /** Gear is kept, and death also drops it. */
        KEEP_AND_DROP,
        /** Death drops gear and it is not kept. */
        DROP_AND_LOSE;

        /**
         * Lower-cases the constant name, for example KEEP_AND_DROP gives keep_and_drop.
         */
        @Override
        public String configName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The two flags are independent: KEEP_AND_DROP is the only constant with both true.
         * KEEP_ON_RESPAWN_NO_DROP only keeps, and DROP_AND_LOSE only drops.
         */
        public boolean keeps() { return this != DROP_AND_LOSE; }
        public boolean drops() { return this != KEEP_ON_RESPAWN_NO_DROP; }
    }

    /**
     * The numeric aliases are written out by hand rather than taken from ordinal(), so reordering
     * the constants does not change them.
     */
    public enum PearlDimension implements Choice {
        NETHER_ONLY("nether", "0"),
        BOTH("both", "1"),
        OVERWORLD_ONLY("overworld", "2");

        private final List<String> aliases;

        PearlDimension(String... aliases) {
            this.aliases = List.of(aliases);
        }

        @Override
        public String configName() {
            return aliases.getFirst();
        }

        @Override
        public List<String> aliases() {
            return aliases;
        }
    }

    /**
     * The only enum here without Choice, so it has no configName or aliases.
     */
    public enum BotRole { HUNTER, ESCAPE }

    /** The 16 named text colours available for the glow. */
    public enum GlowColor implements Choice {
        RED(NamedTextColor.RED), DARK_RED(NamedTextColor.DARK_RED),
        GOLD(NamedTextColor.GOLD), YELLOW(NamedTextColor.YELLOW),
        GREEN(NamedTextColor.GREEN), DARK_GREEN(NamedTextColor.DARK_GREEN),
        AQUA(NamedTextColor.AQUA), DARK_AQUA(NamedTextColor.DARK_AQUA),
        BLUE(NamedTextColor.BLUE), DARK_BLUE(NamedTextColor.DARK_BLUE),
        LIGHT_PURPLE(NamedTextColor.LIGHT_PURPLE), DARK_PURPLE(NamedTextColor.DARK_PURPLE),
        WHITE(NamedTextColor.WHITE), GRAY(NamedTextColor.GRAY),
        DARK_GRAY(NamedTextColor.DARK_GRAY), BLACK(NamedTextColor.BLACK);

        private final NamedTextColor color;

        GlowColor(NamedTextColor color) {
            this.color = color;
        }

        /**
         * Returns the Adventure colour of the same name as the constant.
         */
        public NamedTextColor color() {
            return color;
        }

        @Override
        public String configName() {
            // Lower-cases the constant name, for example LIGHT_PURPLE gives light_purple.
            return name().toLowerCase(Locale.ROOT);
        }
    }

}
