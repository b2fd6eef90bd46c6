// Stand-in for the Paper API: an online player (an Adventure Audience), implemented by the stand-in server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();
    Component displayName();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
    /** Shows block break progress (0..1) at location, as if by the entity with sourceId. */
    void sendBlockDamage(Location location, float progress, int sourceId);
    /** Shows particles to this player alone. */
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data);
}
