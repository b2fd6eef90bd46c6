/*
 * Turns bot deaths and player kills into Bukkit events that other plugins can listen for. The two
 * fire methods convert the bot's platform damage info and killer into Bukkit types, then hand the
 * event to the plugin manager. callEvent runs the listeners before it returns. The two cancellable
 * event types carry state that listeners change during that call: a cancel flag for both, and a
 * damage amount for player hits.
 */
package dev.ixvador.api;

import dev.ixvador.bot.Bot;
import dev.ixvador.paper.PaperDamageInfo;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.GamePlayer;

import org.bukkit.Bukkit;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** The Bukkit events other plugins hear about bots on, fired on the main thread. */
public final class BotEvents {
    /**
     * Only a holder for the static fire methods and the nested event types, so it is never
     * instantiated.
     */
    private BotEvents() {}

    public static void fireDeath(Bot bot, DamageInfo source) {
        // The events use the default synchronous constructor, so Bukkit throws
        // IllegalStateException if this is called off the main thread.
        Bukkit.getPluginManager().callEvent(new BotDeathEvent(bot, PaperDamageInfo.bukkit(source)));
    }

    public static void fireKilledByPlayer(Bot bot, GamePlayer killer) {
        // The platform player is turned into a Bukkit Player before the event is built.
        Bukkit.getPluginManager().callEvent(new BotKilledByPlayerEvent(bot, PaperEntities.bukkit(killer)));
    }

    /** A bot died. */
    public static final class BotDeathEvent extends Event {
        /**
         * Bukkit needs each event class to have its own static HandlerList. It must come back from
         * both getHandlers and the static getHandlerList, which registration looks up by name.
         */
        private static final HandlerList HANDLERS = new HandlerList();
        private final Bot bot;
        private final DamageSource damageSource;

        public BotDeathEvent(Bot bot, DamageSource damageSource) {
            this.bot = bot;
            this.damageSource = damageSource;
        }

        public Bot getBot() { return bot; }
        public DamageSource getDamageSource() { return damageSource; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /** A player killed a bot; fired after its {@link BotDeathEvent}. */
    public static final class BotKilledByPlayerEvent extends Event {
        private static final HandlerList HANDLERS = new HandlerList();
        private final Bot bot;
        private final Player killer;

        public BotKilledByPlayerEvent(Bot bot, Player killer) {
            this.bot = bot;
            this.killer = killer;
        }

        public Bot getBot() { return bot; }
        public Player getKiller() { return killer; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /** A player hits a bot: cancel it, or set the damage the bot takes. */
    public static final class BotDamageByPlayerEvent extends Event implements Cancellable {
        private static final HandlerList HANDLERS = new HandlerList();
        private final Bot bot;
        private final Player player;
        /**
         * Not final, so listeners can change it through setDamage during callEvent. It starts at
         * the amount given to the constructor.
         */
        private double damage;
        /**
         * Starts false, so the hit goes ahead unless some listener cancels it.
         */
        private boolean cancelled;

        public BotDamageByPlayerEvent(Bot bot, Player player, double damage) {
            this.bot = bot;
            this.player = player;
            this.damage = damage;
        }

        public Bot getBot() { return bot; }
        public Player getPlayer() { return player; }
        public double getDamage() { return damage; }
        public void setDamage(double damage) { this.damage = damage; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    /** A bot is about to take fall damage: cancel it to spare the bot. */
    public static final class BotFallDamageEvent extends Event implements Cancellable {
        private static final HandlerList HANDLERS = new HandlerList();
        private final Bot bot;
        /**
         * Final: listeners of this event can only cancel the fall damage, not change how much it
         * is.
         */
        private final double damage;
        private boolean cancelled;

        public BotFallDamageEvent(Bot bot, double damage) {
            this.bot = bot;
            this.damage = damage;
        }

        public Bot getBot() { return bot; }
        public double getDamage() { return damage; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
        @Override public HandlerList getHandlers() { return HANDLERS; }
        public static HandlerList getHandlerList() { return HANDLERS; }
    }
}
