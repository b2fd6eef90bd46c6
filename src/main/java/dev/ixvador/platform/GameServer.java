package dev.ixvador.platform;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * The server itself: worlds, the player roster, item creation, the scheduler and broadcasting. The live implementation is supplied
 * by the platform.
 */
public interface GameServer {
  /** The current server tick. @return the current tick. */
  int currentTick();

  /** Looks up a world by its UUID. @param id the world UUID. @return the world. */
  GameWorld world(UUID id);

  /** Looks up a world by its name. @param name the world name. @return the world. */
  GameWorld world(String name);

  /** The default world. @return the default world. */
  GameWorld defaultWorld();

  /** All worlds. @return the worlds. */
  List<GameWorld> worlds();

  /** The server's max-players cap. @return the maximum player count. */
  int maxPlayers();

  /** The online players. */
  Collection<? extends GamePlayer> onlinePlayers();

  /** Looks up a player by UUID. @param id the player's UUID. @return the player. */
  GamePlayer player(UUID id);

  /** Looks up a player by name. @param name the player's name. @return the player. */
  GamePlayer player(String name);

  /** Whether the advancement with the given key is held. @param key the advancement key. @return whether it is held. */
  boolean hasAdvancement(String key);

  /** The entity with the given UUID. @param id the entity's UUID. @return the entity. */
  GameEntity entity(UUID id);

  /** A new item of {@code type} with {@code amount} in the stack. @param type the item type. @param amount the stack size. @return the new item. */
  GameItem newItem(ItemType type, int amount);

  /** The empty item. @return the empty item. */
  GameItem emptyItem();

  /** A firework rocket with the given flight {@code power}, explosion {@code shape} and colours. @param power the flight power. @param shape the explosion shape. @param colors the explosion colours. @return the firework rocket item. */
  GameItem newFireworkRocket(int power, FireworkShape shape, int... colors);

  /** Rebuilds an item from its {@link GameItem#serialize()} bytes. @param data the serialized item bytes. @return the rebuilt item. */
  GameItem deserializeItem(byte[] data);

  /**
   * Broadcasts a message.
   * @param message the message to broadcast.
   */
  void broadcast(Component message);

  /**
   * Runs {@code task} on the server thread next tick. @param task the work to run.
   */
  void runNextTick(Runnable task);

  /**
   * Runs {@code task} once after {@code delay} server ticks.
   * @param task the work to run.
   * @param delay the number of server ticks to wait.
   */
  void runLater(Runnable task, long delay);

  /**
   * Runs {@code task} asynchronously on a repeating timer. {@code delay}/{@code period} are in server ticks. @param task the work to run on the timer.
   * @param delay the initial delay in server ticks.
   * @param period the repeat period in server ticks. @return the repeating task.
   */
  ScheduledTask runTimerAsync(Runnable task, long delay, long period);

}
