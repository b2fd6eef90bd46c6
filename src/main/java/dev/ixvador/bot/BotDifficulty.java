/*
 * Defines the selectable bot difficulty levels. Each constant bundles a starting phase, a drop
 * chance, a phase length in seconds and two combat multipliers. Through Choice it exposes a
 * lowercase config name and aliases, and parse matches user text against those aliases.
 */
package dev.ixvador.bot;

import dev.ixvador.config.Choice;

import java.util.List;
import java.util.Locale;

public enum BotDifficulty implements Choice {
    EASY(1, 1.00f, 300, 1.00f, 1.00f),
    MEDIUM(2, 0.5f, 180, 0.95f, 1.00f),
    /**
     * HARD's 250-second phase becomes 5000 ticks through phaseDurationTicks.
     */
    HARD(4, 0.1f,250, 0.90f, 1.10f),
    TERMINATOR(8, 0.0f,600, 0.85f, 1.15f);

    private final int startPhase;
    private final float dropChance;
    private final int phaseDurationSeconds;
    private final float damageTakenMultiplier;
    private final float attackMultiplier;

    BotDifficulty(int startPhase, float dropChance, int phaseDurationSeconds, float damageTakenMultiplier, float attackMultiplier) {
        this.startPhase = startPhase;
        this.dropChance = dropChance;
        this.phaseDurationSeconds = phaseDurationSeconds;
        this.damageTakenMultiplier = damageTakenMultiplier;
        this.attackMultiplier = attackMultiplier;
    }

    public int startPhase() {
        return startPhase;
    }

    public float dropChance() {
        return dropChance;
    }

    /**
     * Converts seconds at 20 ticks per second, so MEDIUM's 180 seconds gives 3600 ticks.
     */
    public int phaseDurationTicks() {
        return phaseDurationSeconds * 20;
    }

    public float damageTakenMultiplier() {
        return damageTakenMultiplier;
    }

    public float attackMultiplier() {
        return attackMultiplier;
    }

    @Override
    public String configName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public List<String> aliases() {
        // The first alias is the lowercase constant name, so the plain name and the
        // "difficulty.<name>" key both resolve.
        String n = configName();
        return switch (this) {
            case EASY -> List.of(n, "difficulty.easy");
            case MEDIUM -> List.of(n, "difficulty.medium");
            case HARD -> List.of(n, "difficulty.hard");
            case TERMINATOR -> List.of(n, "difficulty.terminator");
        };
    }

    /**
     * Trims and lowercases before matching, so " Hard " becomes "hard" and returns HARD. Text that
     * matches no alias returns null. A null argument throws at trim().
     */
    public static BotDifficulty parse(String raw) {
        String s = raw.trim().toLowerCase(Locale.ROOT);
        for (BotDifficulty d : values()) {
            if (d.aliases().contains(s)) return d;
        }
        return null;
    }
}
