/*
 * Keeps a bot's 36-slot main inventory and separately remembers its best sword, pickaxe and four
 * armor pieces, so they can be restored or kept through death. On each tick it takes in nearby
 * dropped stacks and experience orbs. When bot.tickDelay(20) allows and capacity is not locked, it
 * re-scores gear with GearScoring and equips anything better. The remembered gear only moves
 * upward through onEquipmentChanged and reevaluation. It passes in and out through PersistentGear,
 * and collectDeathDrops decides by Modes.GearPersistence what leaves the inventory on death.
 */
package dev.ixvador.bot;

import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.EntityTrait;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameItemEntity;
import dev.ixvador.platform.Items;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Vec3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/** Main inventory storage plus pickups, gear evaluation and death-drop logic. */
public final class BotInventory {
    /** Player-like main inventory size. */
    public static final int SIZE = 36;

    /**
     * Used for all three extents of the nearbyEntities query around the bot's body.
     */
    private static final double PICKUP_RADIUS = 1.8;
    private static final EquipSlot[] ARMOR =
            {EquipSlot.HEAD, EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET};
    /**
     * Order matters in equippedSourceSlots: the main hand claims a matching inventory stack before
     * the off hand and armor do.
     */
    private static final EquipSlot[] EQUIPMENT = {
            EquipSlot.HAND, EquipSlot.OFF_HAND,
            EquipSlot.HEAD, EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET
    };

    private final Bot bot;
    /**
     * Slots are kept non-null: the constructor, set, clear and the death loop store
     * GameItem.empty(), so other methods call isEmpty() without null checks.
     */
    private final GameItem[] main = new GameItem[SIZE];
    private GameItem persistedSword = GameItem.empty();
    private GameItem persistedPickaxe = GameItem.empty();
    /**
     * Always holds exactly the four ARMOR keys, each starting empty, so get() on an armor slot
     * never returns null.
     */
    private final EnumMap<EquipSlot, GameItem> persistedArmor = new EnumMap<>(EquipSlot.class);

    BotInventory(Bot bot) {
        this.bot = bot;
        for (int i = 0; i < SIZE; i++) main[i] = GameItem.empty();
        for (EquipSlot s : ARMOR) persistedArmor.put(s, GameItem.empty());
    }

    public GameItem get(int slot) { return main[slot]; }

    public void set(int slot, GameItem stack) { main[slot] = stack == null ? GameItem.empty() : stack; }

    public void clear() {
        for (int i = 0; i < SIZE; i++) main[i] = GameItem.empty();
    }

    /** Adds items, merging with existing stacks and filling empty slots. Returns the remainder. */
    public GameItem add(GameItem stack) {
        // Input that GearScoring treats as empty returns an empty remainder without touching any
        // slot.
        if (GearScoring.isEmpty(stack)) return GameItem.empty();
        // Works on a copy, so the caller's stack keeps its amount; pickup therefore writes the
        // returned remainder back to the ground item itself.
        GameItem remaining = stack.copy();
        // First pass tops up similar stacks. For example, a 64-max stack holding 60 takes 4 of an
        // incoming 10, leaving 6.
        for (int i = 0; i < SIZE && remaining.amount() > 0; i++) {
            GameItem cur = main[i];
            if (!cur.isEmpty() && cur.isSimilar(remaining)) {
                int space = cur.maxStackSize() - cur.amount();
                if (space > 0) {
                    int move = Math.min(space, remaining.amount());
                    cur.setAmount(cur.amount() + move);
                    remaining.setAmount(remaining.amount() - move);
                }
            }
        }
        // Second pass puts the whole remainder into the first empty slot; the amount then drops to
        // 0 and the loop ends.
        for (int i = 0; i < SIZE && remaining.amount() > 0; i++) {
            if (main[i].isEmpty()) {
                main[i] = remaining.copy();
                remaining.setAmount(0);
            }
        }
        // A non-empty result happens only when every slot was full or unsuitable.
        return remaining.amount() > 0 ? remaining : GameItem.empty();
    }

    public void tick() {
        pickupNearbyLootAndXp();
        // Pickup still runs while capacity is locked; only the automatic re-equip is skipped.
        if (bot.capacityLocked()) return;
        if (bot.tickDelay(20)) reevaluateAndEquipBestGear();
    }

    /**
     * The sword currently held, else the remembered sword, else the best carried sword, else the progression's
     * main-hand item.
     */
    public GameItem preferredMainHand() {
        GameItem current = bot.getItem(EquipSlot.HAND);
        // Every branch returns a copy, so callers cannot change the held or remembered stack
        // through the result.
        if (GearScoring.isSword(current)) return current.copy();
        if (GearScoring.isSword(persistedSword)) return persistedSword.copy();
        GameItem best = findBestSword();
        if (!best.isEmpty()) return best.copy();
        // Reached only when no sword is held, remembered or carried.
        return bot.progression().mainHandItem();
    }

    /** The pickaxe remembered for mining restoration, or the best pickaxe the bot carries. */
    public GameItem preferredPickaxe() {
        GameItem current = bot.getItem(EquipSlot.HAND);
        if (GearScoring.isPickaxe(current)) return current.copy();
        if (GearScoring.isPickaxe(persistedPickaxe)) return persistedPickaxe.copy();
        GameItem best = findBestPickaxe();
        if (!best.isEmpty()) return best.copy();
        // When no pickaxe is held, remembered or carried, a fresh diamond pickaxe is returned.
        return GameItem.of(Items.DIAMOND_PICKAXE);
    }

    /** Puts the preferred weapon back in the main hand unless it is already held or capacity is locked. */
    public void restorePreferredMainHand() {
        if (bot.capacityLocked()) return;
        GameItem preferred = preferredMainHand();
        if (preferred.isEmpty()) return;
        // The isSimilar check avoids replacing an equivalent stack that is already in hand.
        if (!preferred.isSimilar(bot.getItem(EquipSlot.HAND))) {
            bot.setItem(EquipSlot.HAND, preferred);
        }
    }

    /** Puts the preferred pickaxe back in the main hand unless it is already held. */
    public void restorePreferredPickaxe() {
        // Unlike the main-hand restore, this ignores capacityLocked.
        GameItem preferred = preferredPickaxe();
        if (preferred.isEmpty()) return;
        if (!preferred.isSimilar(bot.getItem(EquipSlot.HAND))) {
            bot.setItem(EquipSlot.HAND, preferred);
        }
    }

    /** Updates persisted gear when a stack at least as good as the remembered one is equipped. */
    void onEquipmentChanged(EquipSlot slot, GameItem stack) {
        if (slot == EquipSlot.HAND) {
            // A weapon counts as "at least as good" when it is within 0.01 of the remembered score.
            if (GearScoring.isSword(stack)
                    && GearScoring.attackScore(stack) >= GearScoring.attackScore(persistedSword) - 0.01f) {
                persistedSword = stack.copy();
            }
            // The pickaxe uses the same 0.01 tolerance; for example, a held pickaxe scoring 4.995
            // replaces a remembered one scoring 5.0.
            if (GearScoring.isPickaxe(stack)
                    && GearScoring.pickaxeScore(stack) >= GearScoring.pickaxeScore(persistedPickaxe) - 0.01f) {
                persistedPickaxe = stack.copy();
            }
            return;
        }
        // Only pieces that fit the slot count. An empty remembered slot accepts any fitting piece.
        if (isArmorSlot(slot) && GearScoring.isArmorForSlot(stack, slot)) {
            GameItem cur = persistedArmor.get(slot);
            if (cur.isEmpty() || GearScoring.armorScore(stack, slot) >= GearScoring.armorScore(cur, slot) - 0.01f) {
                persistedArmor.put(slot, stack.copy());
            }
        }
    }

    private static boolean isArmorSlot(EquipSlot s) {
        return s == EquipSlot.HEAD || s == EquipSlot.CHEST || s == EquipSlot.LEGS || s == EquipSlot.FEET;
    }

    public PersistentGear snapshotPersistentGear() {
        // Each piece goes through copy(), so the returned record does not hand out the live
        // remembered stacks.
        return new PersistentGear(
                persistedSword.copy(),
                persistedPickaxe.copy(),
                persistedArmor.get(EquipSlot.HEAD).copy(),
                persistedArmor.get(EquipSlot.CHEST).copy(),
                persistedArmor.get(EquipSlot.LEGS).copy(),
                persistedArmor.get(EquipSlot.FEET).copy()
        );
    }

    public void applyPersistentGear(PersistentGear gear) {
        // Merges instead of replacing: only non-empty pieces overwrite memory, so an empty field
        // in gear keeps what was already remembered.
        if (gear == null) return;
        if (!GearScoring.isEmpty(gear.sword())) persistedSword = gear.sword().copy();
        if (!GearScoring.isEmpty(gear.pickaxe())) persistedPickaxe = gear.pickaxe().copy();
        for (EquipSlot s : ARMOR) {
            GameItem armor = gear.armor(s);
            if (!GearScoring.isEmpty(armor)) persistedArmor.put(s, armor.copy());
        }
        // For a dead bot only the memory is updated; nothing is equipped.
        if (!bot.isAlive()) return;
        // Equips remembered gear only where it beats what is currently worn or held.
        if (!persistedSword.isEmpty() && GearScoring.isBetterSword(persistedSword, bot.getItem(EquipSlot.HAND))) {
            bot.setItem(EquipSlot.HAND, persistedSword.copy());
        }
        for (EquipSlot s : ARMOR) applyPersistedArmorIfBetter(s);
    }

    public void clearPersistentGear() {
        persistedSword = GameItem.empty();
        persistedPickaxe = GameItem.empty();
        for (EquipSlot s : ARMOR) persistedArmor.put(s, GameItem.empty());
    }

    private void applyPersistedArmorIfBetter(EquipSlot slot) {
        GameItem persisted = persistedArmor.get(slot);
        // The null check matters only for a slot outside ARMOR, since the four armor keys are
        // always present.
        if (persisted == null || persisted.isEmpty()) return;
        GameItem current = bot.getItem(slot);
        if (current.isEmpty() || GearScoring.isBetterArmor(persisted, current, slot)) {
            bot.setItem(slot, persisted.copy());
        }
    }

    // ---------- gear evaluation ----------

    private void reevaluateAndEquipBestGear() {
        // Skips the pass during crossbow or trident charging, mining or eating, so the hand item
        // those actions use is not swapped out.
        if (bot.combat().isChargingCrossbow() || bot.combat().isChargingTrident()) return;
        if (bot.mining().isMining() || bot.survival().isEating()) return;

        GameItem bestSword = findBestSword();
        // bestSword already includes the remembered sword in its comparison, so memory is only
        // ever raised here.
        if (!bestSword.isEmpty() && GearScoring.isBetterSword(bestSword, persistedSword)) persistedSword = bestSword.copy();

        GameItem bestPick = findBestPickaxe();
        if (!bestPick.isEmpty() && GearScoring.isBetterPickaxe(bestPick, persistedPickaxe)) {
            persistedPickaxe = bestPick.copy();
        }

        GameItem currentMain = bot.getItem(EquipSlot.HAND);
        // A spear held while riding is kept in hand.
        boolean ridingWithSpear = bot.isRiding() && GearScoring.isSpear(currentMain);
        // Switches to the best sword when the hand is empty, holds a non-sword such as a pickaxe,
        // or holds a weaker sword. The chosen sword may be the remembered one rather than one in
        // the inventory.
        if (!bestSword.isEmpty() && !ridingWithSpear
                && (currentMain.isEmpty()
                || !GearScoring.isSword(currentMain)
                || GearScoring.isBetterSword(bestSword, currentMain))) {
            bot.setItem(EquipSlot.HAND, bestSword.copy());
        }

        for (EquipSlot s : ARMOR) equipBestArmor(s);
    }

    private void equipBestArmor(EquipSlot slot) {
        GameItem best = findBestArmor(slot);
        if (best.isEmpty()) return;
        GameItem current = bot.getItem(slot);
        if (current.isEmpty() || GearScoring.isBetterArmor(best, current, slot)) {
            bot.setItem(slot, best.copy());
        }
        // Memory is raised even when the worn piece was already at least as good.
        GameItem persisted = persistedArmor.get(slot);
        if (persisted.isEmpty() || GearScoring.isBetterArmor(best, persisted, slot)) {
            persistedArmor.put(slot, best.copy());
        }
    }

    private GameItem findBestSword() {
        GameItem best = GameItem.empty();
        float bestScore = -1f;
        for (GameItem s : main) {
            float score = GearScoring.attackScore(s);
            // The strict comparison keeps the earliest slot on ties, and starting below zero means
            // the first slot is taken before any comparison.
            if (score > bestScore) { bestScore = score; best = s; }
        }
        // The remembered sword wins only with a strictly higher score; the result is always a copy
        // or empty.
        if (GearScoring.attackScore(persistedSword) > bestScore) best = persistedSword;
        return best.isEmpty() ? GameItem.empty() : best.copy();
    }

    private GameItem findBestPickaxe() {
        GameItem best = GameItem.empty();
        float bestScore = -1f;
        for (GameItem s : main) {
            float score = GearScoring.pickaxeScore(s);
            if (score > bestScore) { bestScore = score; best = s; }
        }
        if (GearScoring.pickaxeScore(persistedPickaxe) > bestScore) best = persistedPickaxe;
        return best.isEmpty() ? GameItem.empty() : best.copy();
    }

    private GameItem findBestArmor(EquipSlot slot) {
        GameItem best = GameItem.empty();
        float bestScore = -1f;
        for (GameItem s : main) {
            float score = GearScoring.armorScore(s, slot);
            if (score > bestScore) { bestScore = score; best = s; }
        }
        GameItem persisted = persistedArmor.get(slot);
        // As with swords, the remembered piece wins only with a strictly higher score.
        if (GearScoring.armorScore(persisted, slot) > bestScore) best = persisted;
        return best.isEmpty() ? GameItem.empty() : best.copy();
    }

    // ---------- pickup ----------

    private void pickupNearbyLootAndXp() {
        BotBody e = bot.entity();
        // A bot without a body picks up nothing.
        if (e == null) return;
        for (GameEntity near : e.nearbyEntities(PICKUP_RADIUS, PICKUP_RADIUS, PICKUP_RADIUS)) {
            if (near instanceof GameItemEntity item) {
                // Skips items that are gone, still on pickup delay or flagged as not mob-pickable.
                if (!item.isValid() || item.pickupDelay() > 0 || !item.canMobPickup()) continue;
                GameItem stack = item.item();
                int before = stack.amount();
                GameItem left = add(stack);
                // For example, a ground stack of 10 of which 6 fit gives taken 6 and left 4, so
                // the entity shrinks to 4; if nothing fit, taken is 0 and no animation or sound
                // plays.
                int taken = before - left.amount();
                if (taken <= 0) continue;
                e.playPickupAnimation(item, taken);
                if (left.isEmpty()) {
                    item.remove();
                } else {
                    item.setItem(left);
                }
                // The difference of two uniform floats lies in (-1, 1), so the pitch falls in
                // (0.6, 3.4) around 2.0.
                e.world().playSound(e.position(), Sounds.ENTITY_ITEM_PICKUP, SoundCategory.PLAYERS,
                        0.2f, ((ThreadLocalRandom.current().nextFloat()
                                - ThreadLocalRandom.current().nextFloat()) * 1.4f) + 2.0f);
            } else if (near.is(EntityTrait.EXPERIENCE_ORB) && near.isValid()) {
                // Orbs are only removed and a sound played; this code gives the bot no experience.
                near.remove();
                e.world().playSound(e.position(), Sounds.ENTITY_EXPERIENCE_ORB_PICKUP, SoundCategory.PLAYERS,
                        0.1f, 0.5f + ThreadLocalRandom.current().nextFloat() * 0.6f);
            }
        }
    }

    // ---------- death ----------

    /** Collects the drops for death handling, honoring the drop and gear-persistence modes. */
    public List<GameItem> collectDeathDrops(boolean dropInventory, Modes.GearPersistence mode) {
        List<GameItem> drops = new ArrayList<>();
        // The best carried sword is remembered before the inventory is emptied, so it can return
        // after respawn.
        refreshRememberedSword();

        if (dropInventory) {
            // Only KEEP_ON_RESPAWN_NO_DROP spares items; every other mode drops all carried and
            // equipped stacks that pass the filters below.
            boolean keep = mode == Modes.GearPersistence.KEEP_ON_RESPAWN_NO_DROP;
            int keepSword = keep ? findBestSwordSlot() : -1;
            int keepPick = keep ? findBestPickaxeSlot() : -1;
            // Links each equipped item to a similar inventory stack, so an item present both worn
            // and in the inventory is dropped once, from the inventory loop.
            Map<EquipSlot, Integer> source = equippedSourceSlots();
            Set<Integer> keptSources = new HashSet<>();
            for (EquipSlot slot : EQUIPMENT) {
                GameItem s = bot.getItem(slot);
                if (s.isEmpty()) continue;
                Integer from = source.get(slot);
                // In keep mode, armor, a hand sword or pickaxe and any custom-named sword or
                // pickaxe are kept, and their inventory twin is marked so the slot loop keeps it
                // too.
                if (keep && (isArmorSlot(slot)
                        || (slot == EquipSlot.HAND && (GearScoring.isSword(s) || GearScoring.isPickaxe(s)))
                        || keepNamedCombatItem(s))) {
                    if (from != null) keptSources.add(from);
                } else if (from == null && !(slot == EquipSlot.CHEST && s.type() == Items.ELYTRA)
                        && !(slot == EquipSlot.HAND && GearScoring.isSpear(s))) {
                    drops.add(s.copy());
                }
            }
            // Each dropped slot is emptied, while kept slots stay for respawn.
            for (int i = 0; i < SIZE; i++) {
                GameItem s = main[i];
                if (s.isEmpty()) continue;
                if (keep && (i == keepSword || i == keepPick || keptSources.contains(i)
                        || keepNamedCombatItem(s))) continue;
                drops.add(s.copy());
                main[i] = GameItem.empty();
            }
        }
        // Progression drops are added whether or not the inventory dropped.
        drops.addAll(bot.progression().deathDrops(dropInventory));
        // Only DROP_AND_LOSE forgets the remembered gear; the other modes keep it for
        // applyPersistentGear.
        if (mode == Modes.GearPersistence.DROP_AND_LOSE) clearPersistentGear();
        return drops;
    }

    private Map<EquipSlot, Integer> equippedSourceSlots() {
        Map<EquipSlot, Integer> out = new EnumMap<>(EquipSlot.class);
        Set<Integer> used = new HashSet<>();
        for (EquipSlot slot : EQUIPMENT) {
            GameItem s = bot.getItem(slot);
            if (s.isEmpty()) continue;
            for (int i = 0; i < SIZE; i++) {
                // Each inventory slot is claimed at most once, so identical swords in main and off
                // hand map to two different slots.
                if (used.contains(i) || !main[i].isSimilar(s)) continue;
                used.add(i);
                out.put(slot, i);
                break;
            }
        }
        return out;
    }

    private void refreshRememberedSword() {
        if (!bot.isAlive()) return;
        GameItem bestSword = findBestSword();
        if (!bestSword.isEmpty() && GearScoring.isBetterSword(bestSword, persistedSword)) {
            persistedSword = bestSword.copy();
        }
    }

    private boolean keepNamedCombatItem(GameItem s) {
        return s.hasCustomName() && (GearScoring.isSword(s) || GearScoring.isPickaxe(s));
    }

    private int findBestSwordSlot() {
        // Scoring starts from the remembered sword and needs more than 0.01 above it. For example,
        // with a remembered score of 7.0, a slot scoring 7.005 is not chosen and the first slot
        // holding any sword is used instead.
        int bestSlot = -1;
        float bestScore = GearScoring.attackScore(persistedSword);
        for (int i = 0; i < SIZE; i++) {
            float score = GearScoring.attackScore(main[i]);
            if (score > bestScore + 0.01f) {
                bestScore = score;
                bestSlot = i;
            }
        }
        if (bestSlot != -1) return bestSlot;
        for (int i = 0; i < SIZE; i++) if (GearScoring.isSword(main[i])) return i;
        return -1;
    }

    private int findBestPickaxeSlot() {
        int bestSlot = -1;
        // Same rule as the sword search, using pickaxe scores.
        float bestScore = GearScoring.pickaxeScore(persistedPickaxe);
        for (int i = 0; i < SIZE; i++) {
            float score = GearScoring.pickaxeScore(main[i]);
            if (score > bestScore + 0.01f) {
                bestScore = score;
                bestSlot = i;
            }
        }
        if (bestSlot != -1) return bestSlot;
        for (int i = 0; i < SIZE; i++) if (GearScoring.isPickaxe(main[i])) return i;
        return -1;
    }

    /** Drops a single stack at the bot's location. */
    public static void dropAt(Bot bot, GameItem stack) {
        // Empty stacks or a bot with no world drop nothing.
        if (GearScoring.isEmpty(stack) || bot.world() == null) return;
        Vec3 p = bot.pos();
        GameItemEntity item = bot.world().dropItemNaturally(p.add(0, 1.0, 0), stack);
        // The 40-tick pickup delay makes the bot's own pickup skip this item until the delay runs
        // out.
        item.setPickupDelay(40);
    }

}
