package dev.ixvador.bot;

import dev.ixvador.config.Messages;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.Enchant;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Drives the bot's phase and owns all the gear that changes with it.
 *
 * <p>Phases advance on two tracks: a passive timer ({@link BotDifficulty#phaseDurationTicks()},
 * scaled by the configured phase multiplier) that only runs while the bot is hunting and not idle,
 * and {@linkplain #applyPlayerTriggeredBoost() a player-triggered boost} driven by the hunted
 * player's dimension and inventory. Each upgrade re-equips the bot. The timer stops at phase 10
 * for every difficulty except the terminator, which goes on from phase 10 straight to phase 12.
 *
 * <p>After a respawn the bot can rebuild prior progress: it restarts at phase 1 and climbs one
 * phase every {@value #RESPAWN_REGEN_INTERVAL} ticks, without announcements, until it reaches
 * the target phase.
 */
public final class Progression {

    /** Ticks between each restored phase of the post-death regeneration (5 seconds). */
    private static final int RESPAWN_REGEN_INTERVAL = 100;

    /**
     * Highest phase the bot can reach. The terminator's timer jumps from 10 straight to this, so
     * the timer never lands on phase 11.
     */
    public static final int FINAL_PHASE = 12;

    private final Bot bot;
    private final BotDifficulty difficulty;
    private int phase;
    /**
     * Ticks counted towards the passive timer. Every phase change resets it, but idling or losing
     * the target only pauses it.
     */
    private int ticksInPhase;
    /**
     * One-shot latch: the bot's first tick in the nether lifts it to phase 5 at most once per bot.
     */
    private boolean netherUnlocked;
    private boolean progressionEnabled = true;

    /**
     * Positive while the bot is rebuilding prior progress after a respawn: the phase it is
     * regenerating back towards. {@code -1} when no regeneration is running.
     */
    private int regenTargetPhase = -1;
    private int regenTicks;

    Progression(Bot bot, BotDifficulty difficulty) {
        this.bot = bot;
        this.difficulty = difficulty;
        // Only the field is set here: no gear is equipped and the manager is not told about the
        // phase.
        this.phase = difficulty.startPhase();
    }

    public BotDifficulty difficulty() {
        return difficulty;
    }

    public int phase() {
        return phase;
    }

    public boolean progressionEnabled() {
        return progressionEnabled;
    }

    /** Turn progression on or off for this bot; turning it off also cancels any regeneration. */
    public void setProgressionEnabled(boolean enabled) {
        this.progressionEnabled = enabled;
        if (!enabled) {
            this.regenTargetPhase = -1;
            this.regenTicks = 0;
        }
    }

    /** Run regeneration, the nether unlock, the player-triggered boost and the phase timer. */
    public void tick() {
        if (!progressionEnabled) {
            return;
        }
        // Regeneration replaces the whole tick, so the nether unlock, the player boost and the
        // timer wait until it finishes.
        if (regenTargetPhase > 0) { // rebuilding prior progress after a respawn
            tickRegeneration();
            return;
        }
        GameWorld w = bot.world();
        if (!netherUnlocked && w != null && w.dimension() == Dimension.NETHER) {
            netherUnlocked = true;
            if (phase < 5) {
                // Unlike the player boost, this goes through setPhase, so a milestone can be
                // broadcast.
                setPhase(5);
            }
        }
        applyPlayerTriggeredBoost();
        if (phase >= 10 && difficulty != BotDifficulty.TERMINATOR) {
            return;
        }
        // The passive timer only runs while the bot is not idle and has a player to hunt.
        if (bot.idle() != null || huntedPlayer() == null) {
            return;
        }
        // The cast truncates. For example, 1200 ticks with a multiplier of 0.75 gives a limit of
        // 900. A limit of 0 or less advances on the first counted tick.
        int limit = (int) (difficulty.phaseDurationTicks() * bot.settings().phaseMultiplier.value());
        if (difficulty == BotDifficulty.TERMINATOR && phase == 10) {
            if (++ticksInPhase >= limit) setPhase(FINAL_PHASE);
            return;
        }
        // Only reached by phases below 10 or by the terminator at 11 or 12, which the timer never
        // advances.
        if (phase >= 11) return;
        ticksInPhase++;
        if (ticksInPhase >= limit) setPhase(phase + 1);
    }

    /**
     * Begin rebuilding a bot that just respawned after a death. The bot drops to phase 1 and
     * climbs back one phase per {@value #RESPAWN_REGEN_INTERVAL} ticks until it reaches
     * {@code diedAtPhase}; the normal timer takes over from there.
     */
    public void startRespawnRegeneration(int diedAtPhase) {
        // A death at phase 0 or below still counts as phase 1.
        int target = Math.max(1, diedAtPhase);
        this.regenTargetPhase = target;
        this.regenTicks = 0;
        // This can lower the phase, which setPhase refuses to do. For example, dying at phase 7
        // means 6 steps of 100 ticks, so 600 ticks until phase 7 is back.
        setPhaseSilently(1);
        // Nothing to rebuild, so the regeneration ends at once.
        if (target <= 1) {
            this.regenTargetPhase = -1;
        }
    }

    private void tickRegeneration() {
        // Covers a phase already at or above the target when a tick arrives, for example after a
        // silent set from elsewhere.
        if (phase >= regenTargetPhase) {
            regenTargetPhase = -1;
            regenTicks = 0;
            return;
        }
        if (++regenTicks >= RESPAWN_REGEN_INTERVAL) {
            regenTicks = 0;
            // The min keeps a step from overshooting the target.
            setPhaseSilently(Math.min(phase + 1, regenTargetPhase));
            if (phase >= regenTargetPhase) {
                regenTargetPhase = -1;
            }
        }
    }

    /** The player this bot is actively hunting, or {@code null} when there is no eligible one. */
    private GamePlayer huntedPlayer() {
        BotManager manager = bot.manager();
        GamePlayer p = bot.target();
        if (!manager.isEligibleTarget(p)) {
            // The fallback is tried only when the primary target is not eligible, and it must pass
            // the same check.
            p = bot.fallbackTarget();
        }
        return manager.isEligibleTarget(p) ? p : null;
    }

    /**
     * Follow the hunted player's live inventory/dimension and jump the bot's phase when a signal
     * appears: the nether, 5+ diamonds or more than 20 iron → phase 5, 1–20 iron → phase 4,
     * a wooden sword or axe in hand → phase 2. Only ever moves the phase up, and announces the jump.
     */
    private void applyPlayerTriggeredBoost() {
        GamePlayer p = huntedPlayer();
        if (p == null) return;
        int iron = countIron(p);
        int target = phase;
        String reasonKey = null;
        // The checks run in order and the first match wins, so the nether outranks diamonds, and
        // diamonds outrank iron.
        if (p.world().dimension() == Dimension.NETHER) {
            target = 5;
            reasonKey = "phase.reason.nether";
        } else if (countDiamonds(p) >= 5) {
            target = 5;
            reasonKey = "phase.reason.diamonds";
        } else if (iron > 20) {
            target = 5;
            reasonKey = "phase.reason.lots-of-iron";
        } else if (iron >= 1) {
            target = 4;
            reasonKey = "phase.reason.iron";
        } else if (holdingWoodenWeapon(p)) {
            target = 2;
            reasonKey = "phase.reason.wooden-weapon";
        }
        // The target starts at the current phase, and reasonKey is set whenever the target
        // changes, so a jump always has a reason and never lowers the phase.
        if (target > phase) {
            int old = phase;
            // This is silent because the phase.jump message below replaces the milestone broadcast
            // that setPhase would make.
            setPhaseSilently(target);
            Messages m = bot.manager().plugin().messages();
            Platform.server().broadcast(m.get("phase.jump",
                    Messages.p("bot", bot.visualName()), Messages.p("from", old),
                    Messages.p("to", target), Messages.c("reason", m.get(reasonKey)),
                    Messages.p("player", p.name())));
        }
    }

    private static boolean holdingWoodenWeapon(GamePlayer p) {
        ItemType m = p.mainHandItem().type();
        return m == Items.WOODEN_SWORD || m == Items.WOODEN_AXE;
    }

    private static int countDiamonds(GamePlayer p) {
        int total = 0;
        for (GameItem s : p.inventoryContents()) {
            if (s == null || s.isEmpty()) continue;
            ItemType t = s.type();
            // A block counts as nine. For example, one diamond block plus two diamonds gives 11,
            // which meets the threshold of 5.
            if (t == Items.DIAMOND_BLOCK) { total += s.amount() * 9; continue; }
            // Ores count one each, the same as a gem.
            if (t == Items.DIAMOND || t == Items.DIAMOND_ORE || t == Items.DEEPSLATE_DIAMOND_ORE) {
                total += s.amount();
            }
        }
        return total;
    }

    private static int countIron(GamePlayer p) {
        int total = 0;
        for (GameItem s : p.inventoryContents()) {
            if (s == null || s.isEmpty()) continue;
            ItemType t = s.type();
            // A block counts as nine, so one iron block plus 12 ingots gives 21, enough for phase
            // 5.
            if (t == Items.IRON_BLOCK) { total += s.amount() * 9; continue; }
            if (t == Items.IRON_INGOT || t == Items.RAW_IRON || t == Items.IRON_ORE
                    || t == Items.DEEPSLATE_IRON_ORE) {
                total += s.amount();
            }
        }
        return total;
    }

    public void setPhase(int newPhase) {
        // Progression only ever moves forward.
        if (newPhase <= phase) return;
        phase = newPhase;
        ticksInPhase = 0;
        // Gear is equipped before the broadcast. The broadcast happens only when the manager
        // reports this phase as a milestone.
        updateGear();
        boolean milestone = bot.manager().notePhaseReached(newPhase);
        if (milestone) {
            Messages m = bot.manager().plugin().messages();
            Platform.server().broadcast(m.get("phase.upgrade", Messages.p("phase", newPhase)));
            Platform.server().broadcast(m.get("phase.description." + newPhase));
        }
    }

    /** Set the phase this bot enters the game at; only a higher phase is announced. */
    public void setInitialPhase(int startPhase) {
        if (startPhase > phase) {
            setPhase(startPhase);
        } else {
            // A lower or equal start is written directly. It can lower the phase, clamps to 1, and
            // neither re-equips nor notifies the manager.
            phase = Math.max(1, startPhase);
            ticksInPhase = 0;
        }
    }

    /** Set the phase without an upgrade broadcast (used by regeneration and the player-triggered boost). */
    public void setPhaseSilently(int newPhase) {
        // This can move the phase in either direction and clamps it to at least 1.
        phase = Math.max(1, newPhase);
        ticksInPhase = 0;
        updateGear();
        bot.manager().notePhaseReached(phase);
    }

    /** Whether phase 3 has unlocked the crossbow for this bot. */
    public boolean canUseCrossbow() {
        return phase >= 3 && bot.settings().allowCrossbow.on();
    }

    /** Whether phase 4 has unlocked the shield for this bot. */
    public boolean canUseShield() {
        return phase >= 4;
    }

    public boolean canUseTrident() {
        return phase >= 4 && bot.settings().allowTrident.on();
    }

    public boolean canUseLavaBucket() {
        return phase >= 5;
    }

    /** Pearl-cooldown multiplier that this phase grants. */
    public float pearlCooldownMultiplier() {
        // For example, phase 12 gives 0.25, phase 9 gives 0.5, and phases up to 8 give 1.
        if (phase >= 10) return 0.25f;   // quarter cooldown from phase 10
        return phase == 9 ? 0.5f : 1f;   // half at phase 9
    }

    /** Equip the bot with the gear appropriate to its current phase. */
    public void updateGear() {
        // A dead bot keeps its gear until the next call while it is alive.
        if (!bot.isAlive()) return;
        switch (phase) {
            case 2, 3 -> equipMain(GameItem.of(Items.WOODEN_SWORD));
            case 4 -> {
                equipArmor(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS);
                equipMain(GameItem.of(Items.STONE_SWORD));
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
            }
            case 5 -> {
                equipArmor(Items.GOLDEN_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
                equipMain(GameItem.of(Items.IRON_SWORD));
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
            }
            case 6 -> {
                equipArmor(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
                // The enchant comes after equipArmor so it also lands on a freshly equipped
                // baseline piece.
                enchantArmor(Enchant.PROTECTION, 1);
                equipMain(GameItem.of(Items.IRON_SWORD));
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
            }
            case 7 -> {
                equipArmor(Items.GOLDEN_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.GOLDEN_BOOTS);
                equipMain(GameItem.of(Items.DIAMOND_SWORD));
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
            }
            case 8, 9, 10 -> {
                if (difficulty == BotDifficulty.TERMINATOR) {
                    equipArmor(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
                } else {
                    equipArmor(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS);
                }
                equipMain(GameItem.of(Items.DIAMOND_SWORD));
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
                // Protection only raises levels, so pieces that already had a higher level keep
                // it.
                enchantArmor(Enchant.PROTECTION, 2);
                GameItem main = bot.getItem(EquipSlot.HAND);
                // This enchants whatever sword survived equipMain, not only the baseline.
                // Non-sword items are left alone.
                if (GearScoring.isSword(main) && main.enchantLevel(Enchant.SHARPNESS) < 2) {
                    main.addEnchant(Enchant.SHARPNESS, 2);
                    bot.setItem(EquipSlot.HAND, main);
                }
            }
            case 12 -> {
                equipArmor(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
                enchantArmor(Enchant.PROTECTION, 2);
                // The netherite sword with Sharpness 2 and Knockback 2 from mainHandItem is the
                // floor here.
                equipMain(mainHandItem());
                equipOffhandIfEmpty(GameItem.of(Items.SHIELD));
            }
            // Phases 1 and 11 leave the current gear untouched.
            default -> {
            }
        }
    }

    /** What the bot carries in its main hand at its current phase. */
    public GameItem mainHandItem() {
        return switch (phase) {
            case 2, 3 -> GameItem.of(Items.WOODEN_SWORD);
            case 4 -> GameItem.of(Items.STONE_SWORD);
            case 5, 6 -> GameItem.of(Items.IRON_SWORD);
            case 7, 8, 9, 10 -> {
                GameItem s = GameItem.of(Items.DIAMOND_SWORD);
                // At phase 7 the diamond sword carries no enchantment.
                if (phase >= 8) s.addEnchant(Enchant.SHARPNESS, 2);
                yield s;
            }
            case 12 -> {
                GameItem s = GameItem.of(Items.NETHERITE_SWORD);
                s.addEnchant(Enchant.SHARPNESS, 2);
                s.addEnchant(Enchant.KNOCKBACK, 2);
                yield s;
            }
            default -> GameItem.empty(); // bare hand
        };
    }

    /** The chestplate the bot should wear at this phase, or empty below phase 4. */
    public GameItem chestplateForPhase() {
        return switch (phase) {
            case 4 -> GameItem.of(Items.LEATHER_CHESTPLATE);
            case 5, 6 -> GameItem.of(Items.IRON_CHESTPLATE);
            case 7 -> GameItem.of(Items.DIAMOND_CHESTPLATE);
            case 8, 9, 10 -> GameItem.of(difficulty == BotDifficulty.TERMINATOR
                    ? Items.NETHERITE_CHESTPLATE : Items.DIAMOND_CHESTPLATE);
            case 12 -> GameItem.of(Items.NETHERITE_CHESTPLATE);
            default -> GameItem.empty();
        };
    }

    private void equipArmor(ItemType head, ItemType chest, ItemType legs, ItemType feet) {
        equipArmorBaseline(EquipSlot.HEAD, GameItem.of(head));
        equipArmorBaseline(EquipSlot.CHEST, GameItem.of(chest));
        equipArmorBaseline(EquipSlot.LEGS, GameItem.of(legs));
        equipArmorBaseline(EquipSlot.FEET, GameItem.of(feet));
    }

    /**
     * Baseline armor is a floor, not the ceiling: the current piece is only replaced when the
     * slot is empty or {@link GearScoring} rates the baseline better.
     */
    private void equipArmorBaseline(EquipSlot slot, GameItem baseline) {
        GameItem current = bot.getItem(slot);
        // The baseline goes on when the slot is empty or when GearScoring rates the baseline
        // higher than the current piece.
        if (current.isEmpty() || GearScoring.isBetterArmor(baseline, current, slot)) {
            bot.setItem(slot, baseline);
        }
    }

    /** Same floor for weapons: a better blade survives a phase-up. */
    private void equipMain(GameItem baseline) {
        GameItem current = bot.getItem(EquipSlot.HAND);
        if (current.isEmpty() || GearScoring.isBetterSword(baseline, current)) {
            bot.setItem(EquipSlot.HAND, baseline);
        }
    }

    private void equipOffhandIfEmpty(GameItem baseline) {
        // A terminator with its totem still available carries it in the off hand instead.
        if (difficulty == BotDifficulty.TERMINATOR && bot.terminatorTotemAvailable()) {
            bot.setItem(EquipSlot.OFF_HAND, GameItem.of(Items.TOTEM_OF_UNDYING));
            bot.markTotemIssued();
        } else if (bot.getItem(EquipSlot.OFF_HAND).isEmpty()) {
            bot.setItem(EquipSlot.OFF_HAND, baseline);
        }
    }

    /** Apply or upgrade an enchantment on every worn armor piece the bot has. */
    private void enchantArmor(Enchant ench, int level) {
        // Hands are skipped because only worn armor gets this enchantment.
        for (EquipSlot slot : new EquipSlot[]{EquipSlot.HEAD, EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET}) {
            GameItem s = bot.getItem(slot);
            if (s.isEmpty()) continue;
            // Levels are only raised, never lowered.
            if (s.enchantLevel(ench) < level) {
                s.addEnchant(ench, level);
                bot.setItem(slot, s);
            }
        }
    }

    /**
     * Roll the loot a death drops, based on the bot's current phase. Nothing drops when the
     * difficulty's drop chance fails. From phase 5 on there is also a small chance to drop a
     * copy of one of the bot's worn armor pieces.
     *
     * @param inventoryAlreadyDropped whether the inventory was already dropped — when true,
     *                                the sword/shield rewards are skipped and only food and
     *                                consumables are added
     */
    List<GameItem> deathDrops(boolean inventoryAlreadyDropped) {
        List<GameItem> out = new ArrayList<>();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // nextFloat is in [0, 1), so a drop chance of 0.3 drops loot on about 30% of deaths, and a
        // chance of 1 always drops.
        if (r.nextFloat() > difficulty.dropChance()) return out;
        boolean gear = !inventoryAlreadyDropped;
        switch (phase) {
            case 2 -> {
                if (gear) out.add(GameItem.of(Items.WOODEN_SWORD));
                out.add(GameItem.of(Items.COOKED_BEEF, 2));
            }
            case 3 -> {
                if (gear) out.add(GameItem.of(Items.WOODEN_SWORD));
                out.add(GameItem.of(Items.COOKED_BEEF, 4));
            }
            case 4 -> {
                if (gear) {
                    out.add(GameItem.of(Items.STONE_SWORD));
                    out.add(worn(Items.SHIELD, 10));
                }
                out.add(GameItem.of(Items.COOKED_BEEF, 6));
            }
            case 5 -> {
                // The armor roll is not gated on gear, so it still runs when the inventory was
                // already dropped.
                if (r.nextFloat() < 0.10f) addArmorPiece(out);
                if (gear) {
                    out.add(GameItem.of(Items.IRON_SWORD));
                    out.add(GameItem.of(Items.SHIELD));
                }
                // nextInt(5) is 0 to 4, so this drops 6 to 10 beef.
                out.add(GameItem.of(Items.COOKED_BEEF, 6 + r.nextInt(5)));
                out.add(GameItem.of(Items.GOLDEN_APPLE, 1));
            }
            case 6 -> {
                if (r.nextFloat() < 0.05f) addArmorPiece(out);
                if (gear) {
                    out.add(GameItem.of(Items.IRON_SWORD));
                    out.add(GameItem.of(Items.SHIELD));
                }
                // This drops 10 to 14 beef and 1 to 2 golden apples.
                out.add(GameItem.of(Items.COOKED_BEEF, 10 + r.nextInt(5)));
                out.add(GameItem.of(Items.GOLDEN_APPLE, 1 + r.nextInt(2)));
            }
            case 7, 8, 9, 10 -> {
                // The armor chance is 5% at phase 7 and 2.5% at phases 8 to 10.
                if (r.nextFloat() < (phase == 7 ? 0.05f : 0.025f)) addArmorPiece(out);
                if (gear) {
                    out.add(worn(Items.DIAMOND_SWORD, 20));
                    out.add(GameItem.of(Items.SHIELD));
                }
                // This drops 12 to 16 beef and 2 to 4 golden apples.
                out.add(GameItem.of(Items.COOKED_BEEF, 12 + r.nextInt(5)));
                out.add(GameItem.of(Items.GOLDEN_APPLE, 2 + r.nextInt(3)));
            }
            // Phases 1, 11 and 12 drop nothing beyond the roll.
            default -> { /* no drops */ }
        }
        return out;
    }

    /** An item worn down to {@code durabilityLeft} remaining uses. */
    private static GameItem worn(ItemType m, int durabilityLeft) {
        GameItem s = GameItem.of(m);
        // For example, an item with 100 maximum uses and 20 left gets damage 80. If durabilityLeft
        // is above the maximum, the item stays undamaged.
        s.setDamage(Math.max(0, m.maxDurability() - durabilityLeft));
        return s;
    }

    /**
     * Add a copy of the armor piece in a randomly chosen slot; an empty slot adds nothing.
     * The drop is a copy, so the bot keeps its own armor.
     */
    private void addArmorPiece(List<GameItem> out) {
        EquipSlot[] slots = {EquipSlot.HEAD, EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET};
        // The slot is picked before checking its contents, and an empty pick is not re-rolled, so
        // a partly armored bot drops armor less often than the roll suggests.
        GameItem s = bot.getItem(slots[ThreadLocalRandom.current().nextInt(slots.length)]);
        if (!s.isEmpty()) {
            out.add(s.copy());
        }
    }
}
