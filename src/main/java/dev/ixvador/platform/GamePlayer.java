package dev.ixvador.platform;

import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.List;

import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;

/**
 * An online player — see {@link GameLiving} for health and status. This adds the player's identity, game mode, permissions and
 * player-only effects.
 */
public interface GamePlayer extends GameLiving, ForwardingAudience.Single {
    /**
     * The plain account name, as distinct from the Component displayName(). Because the interface
     * extends ForwardingAudience.Single, Adventure messages sent to a player go to the single
     * audience it forwards to.
     */
    String name();

    /** The player's display name. */
    Component displayName();

    /**
     * Whether the player is still connected.
     */
    boolean isOnline();

    /** The player's game mode. */
    GameMode gameMode();

    /** Whether the player is sneaking. */
    boolean isSneaking();

    /** Whether the player is sprinting. */
    boolean isSprinting();

    /** Sets the player's game mode. */
    void setGameMode(GameMode mode);

    /** Whether the player has {@code permission}. */
    boolean hasPermission(String permission);

    /** Plays {@code sound} at {@code at} to this player alone. */
    void playSound(Vec3 at, GameSound sound, SoundCategory category, float volume, float pitch);

    /** Shows block-break progress at {@code pos} to this player alone. */
    void sendBlockDamage(Pos pos, float progress, int crackId);

    /** The item in the player's main hand. */
    GameItem mainHandItem();

    /** The player's inventory contents. */
    List<GameItem> inventoryContents();
}
