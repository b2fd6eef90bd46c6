package dev.ixvador.bot;

/**
 * The bot's hunger bar: food level, saturation and exhaustion, with
 * regeneration and starvation computed per tick.
 */
public final class Hunger {

    private int foodLevel = 20;             // 0–20
    private float saturation = 5.0f;        // buffer before hunger drains
    private float exhaustion;               // accumulates toward 4, then spends saturation
    private int tickTimer;

    public int foodLevel() { return foodLevel; }

    public float saturation() { return saturation; }

    /** Sets food and saturation, clamped to the bar. */
    public void set(int food, float sat) {
        foodLevel = Math.max(0, Math.min(20, food));
        // Saturation never exceeds the food level.
        saturation = Math.max(0f, Math.min(sat, foodLevel));
    }

    public void addExhaustion(float amount) {
        // Exhaustion caps at 40, and the tick spends only 4 of it at a time.
        exhaustion = Math.min(exhaustion + amount, 40f);
    }

    /** Eating: adds food, and saturation capped at the food level. */
    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.min(foodLevel + nutrition, 20);
        // Saturation gain is nutrition times modifier times 2, capped at the new food level: 6 at
        // 0.6 gives 7.2.
        saturation = Math.min(saturation + nutrition * saturationModifier * 2f, foodLevel);
    }

    /**
     * Advances the bar by one tick.
     *
     * @return health to restore, {@code -1} for starvation damage, or {@code 0}
     */
    public float tick(float health, float maxHealth, boolean naturalRegen, int difficultyOrdinal) {
        // -- exhaustion spends saturation, then food
        if (exhaustion > 4f) {
            // At most one point of saturation or food is spent per tick, even when exhaustion is
            // backed up.
            exhaustion -= 4f;
            if (saturation > 0f) {
                saturation = Math.max(saturation - 1f, 0f);
            } else if (difficultyOrdinal > 0) {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }

        // -- regeneration. Every ten ticks while saturated with a full bar,
        // otherwise every eighty ticks while the bar is at 18 or more.
        boolean hurt = health < maxHealth;
        if (naturalRegen && saturation > 0f && hurt && foodLevel >= 20) {
            tickTimer++;
            if (tickTimer >= 10) {
                // At most 6 saturation is spent per heal, and the return is that amount divided by
                // 6: 3 saturation heals 0.5 and adds 3 exhaustion.
                float heal = Math.min(saturation, 6f);
                addExhaustion(heal);
                tickTimer = 0;
                return heal / 6f;
            }
        } else if (naturalRegen && foodLevel >= 18 && hurt) {
            tickTimer++;
            if (tickTimer >= 80) {
                addExhaustion(6f);
                tickTimer = 0;
                return 1f;
            }
        } else if (foodLevel <= 0) {
            tickTimer++;
            if (tickTimer >= 80) {
                tickTimer = 0;
                // Starvation damage stops at a health floor that depends on difficulty.
                if (health > 10f || difficultyOrdinal >= 3
                        || (health > 1f && difficultyOrdinal == 2)) {
                    return -1f;
                }
            }
        } else {
            // Any other state resets the timer, so partial progress is lost.
            tickTimer = 0;
        }
        return 0f;
    }
}
