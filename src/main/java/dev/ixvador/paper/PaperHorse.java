/*
 * Wraps any Bukkit AbstractHorse as the platform's GameHorse; PaperEntities picks it for every
 * AbstractHorse ahead of the plain Mob case. Each method casts the held entity through bukkit()
 * and delegates to it. Saddles are read and written through the equipment's SADDLE slot as
 * GameItems from PaperItems.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameHorse;
import dev.ixvador.platform.GameItem;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Horse;
import org.bukkit.inventory.EquipmentSlot;

/** @see PaperEntities */
public final class PaperHorse extends PaperMob implements GameHorse {
    /**
     * Package-private, so PaperEntities creates it and keeps a single wrapper per entity.
     */
    PaperHorse(AbstractHorse horse) { super(horse); }

    /**
     * Safe to cast because the only constructor takes an AbstractHorse.
     */
    @Override
    public AbstractHorse bukkit() { return (AbstractHorse) entity; }

    /**
     * Donkeys, mules and the undead horses are horse-like too; only a true horse is a Horse.
     */
    @Override
    public boolean isHorse() { return entity instanceof Horse; }

    @Override
    public boolean isAdult() { return bukkit().isAdult(); }

    @Override
    public boolean isTamed() { return bukkit().isTamed(); }

    @Override
    public void setTamed(boolean tamed) { bukkit().setTamed(tamed); }

    @Override
    public int domestication() { return bukkit().getDomestication(); }

    @Override
    public int maxDomestication() { return bukkit().getMaxDomestication(); }

    @Override
    public void setDomestication(int level) { bukkit().setDomestication(level); }

    @Override
    public double jumpStrength() { return bukkit().getJumpStrength(); }

    @Override
    public void setRearing(boolean rearing) { bukkit().setRearing(rearing); }

    @Override
    public void setEating(boolean eating) { bukkit().setEating(eating); }

    @Override
    public void setEatingGrass(boolean eatingGrass) { bukkit().setEatingGrass(eatingGrass); }

    /**
     * A null stack from the slot comes back as null; any other stack is wrapped by PaperItems.of.
     */
    @Override
    public GameItem saddle() { return PaperItems.of(bukkit().getEquipment().getItem(EquipmentSlot.SADDLE)); }

    /**
     * A null saddle passes a null stack on to the equipment slot.
     */
    @Override
    public void setSaddle(GameItem saddle) { bukkit().getEquipment().setItem(EquipmentSlot.SADDLE, PaperItems.stack(saddle)); }
}
