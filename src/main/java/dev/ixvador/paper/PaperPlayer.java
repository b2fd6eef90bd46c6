/*
 * Adapts a Bukkit Player to GamePlayer, delegating queries and effects to the wrapped player. Game
 * mode converts in both directions by constant name, and the sound and block-damage calls build
 * Locations in the player's current world.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GameMode;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameSound;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** @see PaperEntities */
public final class PaperPlayer extends PaperLiving implements GamePlayer {
    PaperPlayer(Player player) { super(player); }

    @Override
    public Player bukkit() { return (Player) entity; }

    /**
     * Paper players are Adventure audiences, so the wrapped entity can receive messages directly.
     */
    public Audience audience() { return entity; }

    @Override
    public String name() { return bukkit().getName(); }

    @Override
    public Component displayName() { return bukkit().displayName(); }

    @Override
    public boolean isOnline() { return bukkit().isOnline(); }

    @Override
    public boolean isSneaking() { return bukkit().isSneaking(); }

    @Override
    public boolean isSprinting() { return bukkit().isSprinting(); }

    /**
     * Converts by constant name; a Bukkit mode with no platform constant of the same name makes
     * valueOf throw IllegalArgumentException.
     */
    @Override
    public GameMode gameMode() { return GameMode.valueOf(bukkit().getGameMode().name()); }

    @Override
    public void setGameMode(GameMode mode) { bukkit().setGameMode(org.bukkit.GameMode.valueOf(mode.name())); }

    @Override
    public boolean hasPermission(String permission) { return bukkit().hasPermission(permission); }

    @Override
    public void playSound(Vec3 at, GameSound sound, SoundCategory category, float volume, float pitch) {
        // The sound is sent only to this player, at the given point in whatever world the player
        // is in.
        bukkit().playSound(new org.bukkit.Location(bukkit().getWorld(), at.x(), at.y(), at.z()),
                PaperSounds.sound(sound), PaperSounds.category(category), volume, pitch);
    }

    @Override
    public void sendBlockDamage(Pos block, float progress, int sourceEntityId) {
        // The crack stage is shown only to this player; the source id lets separate sources keep
        // separate cracks on the same block.
        bukkit().sendBlockDamage(new org.bukkit.Location(bukkit().getWorld(), block.x(), block.y(),
                block.z()), progress, sourceEntityId);
    }

    @Override
    public GameItem mainHandItem() { return PaperItems.of(bukkit().getInventory().getItemInMainHand()); }

    @Override
    public List<GameItem> inventoryContents() {
        // The result has one entry per storage slot, in the same order as the Bukkit contents
        // array.
        List<GameItem> out = new ArrayList<>();
        for (ItemStack s : bukkit().getInventory().getContents()) {
            out.add(PaperItems.of(s));
        }
        return out;
    }
}
