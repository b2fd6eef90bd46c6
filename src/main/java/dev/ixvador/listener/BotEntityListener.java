/*
 * Routes entity events to the bot game. Each handler wraps the Bukkit entity with PaperEntities.of
 * and asks the BotManager for a Bot; entities that are not bots are ignored. Handlers at NORMAL
 * and HIGH priority write the game's DamageDecision back into the event, while MONITOR handlers
 * only report outcomes to GameEvents. Dragon deaths are reported from the death event and
 * remembered in reportedDragons, so the later remove event does not report the same dragon twice.
 */
package dev.ixvador.listener;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.GameEvents;
import dev.ixvador.paper.PaperBotDeath;
import dev.ixvador.paper.PaperDamageInfo;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.util.Locations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;

/**
 * Collects the entity events a bot game cares about and hands them to
 * {@link GameEvents} or the {@link BotManager}.
 */
public final class BotEntityListener implements Listener {

    /**
     * Manager and game events are fetched through the plugin core on every call rather than kept
     * in fields.
     */
    private final IxvaDorPlugin plugin;

    /** Dragons we already reported from {@link EntityDeathEvent}. */
    private final Set<UUID> reportedDragons = new HashSet<>();

    public BotEntityListener(IxvaDorPlugin plugin) {
        this.plugin = plugin;
    }

    private BotManager manager() {
        return this.plugin.core().botManager();
    }

    private GameEvents events() {
        return this.plugin.core().gameEvents();
    }

    // ---- damage -------------------------------------------------------

    /** Lets the game adjust or cancel damage taken by a bot. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        // byEntity returns null for anything that is not a bot body, so other entities keep their
        // damage untouched.
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        if (bot == null) {
            return;
        }
        // This runs at HIGH, after the NORMAL onBotSpear, so when a bot's spear hits another bot,
        // botSpearHits acts first and botDamaged sees the damage it set; if that hit was
        // cancelled, ignoreCancelled skips this handler.
        GameEvents.DamageDecision d = events().botDamaged(bot, new PaperDamageInfo(event.getDamageSource()), event.getDamage());
        // A cancel wins outright; otherwise the event's damage is replaced by the decision, e.g.
        // 6.0 incoming and a decision of 3.0 makes the hit deal 3.0.
        if (d.cancelled()) {
            event.setCancelled(true);
        } else {
            event.setDamage(d.damage());
        }
    }

    /** Lets the game adjust or cancel damage dealt by a bot's spear. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBotSpear(final EntityDamageEvent event) {
        DamageSource src = event.getDamageSource();
        if (!src.getDamageType().equals(DamageType.SPEAR)) {
            return;
        }
        // Here the bot is the entity that caused the damage, not the one hit, so the victim is
        // passed on separately.
        Bot bot = manager().byEntity(PaperEntities.of(src.getCausingEntity()));
        if (bot == null) {
            return;
        }
        GameEvents.DamageDecision d = events().botSpearHits(bot, PaperEntities.of(event.getEntity()), event.getDamage());
        if (d.cancelled()) {
            event.setCancelled(true);
        } else {
            event.setDamage(d.damage());
        }
    }

    /** Reports a bot's spear hit once the damage has gone through. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBotSpearHit(final EntityDamageEvent event) {
        // ignoreCancelled at MONITOR means a landed spear is reported only if no earlier handler,
        // including onBotSpear, cancelled the hit.
        DamageSource src = event.getDamageSource();
        if (!src.getDamageType().equals(DamageType.SPEAR)) {
            return;
        }
        Bot bot = manager().byEntity(PaperEntities.of(src.getCausingEntity()));
        if (bot != null) {
            events().botSpearLanded(bot);
        }
    }

    /** Reports a bot that took damage from an entity. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageApplied(final EntityDamageByEntityEvent event) {
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        // Hits whose final damage is 0 after all reductions are not reported as knockback.
        if (bot != null && event.getFinalDamage() > 0) {
            events().botKnockedBack(bot);
        }
    }

    // ---- deaths -------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(final EntityDeathEvent event) {
        // Runs at HIGHEST without ignoreCancelled, so the manager handles every bot death, even a
        // cancelled one, before the MONITOR handlers.
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        if (bot == null) {
            return;
        }
        manager().handleDeath(bot, new PaperBotDeath(event));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDragonDeath(final EntityDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) {
            return;
        }
        // The UUID is stored before reporting so that onDragonRemoved can recognise this dragon
        // and skip it.
        this.reportedDragons.add(event.getEntity().getUniqueId());
        events().dragonDied(PaperEntities.of(event.getDamageSource().getCausingEntity()));
    }

    /**
     * Reports a dragon removed because it died, unless its death was already
     * reported from {@link EntityDeathEvent}.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDragonRemoved(final EntityRemoveEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) {
            return;
        }
        // remove both checks and clears the entry for any removal cause, so the set does not keep
        // UUIDs of dragons that are gone.
        boolean reported = this.reportedDragons.remove(event.getEntity().getUniqueId());
        // Only a death removal that was not already reported goes on, for example a dragon whose
        // death event was cancelled or never recorded.
        if (reported || event.getCause() != EntityRemoveEvent.Cause.DEATH) {
            return;
        }
        // No damage source is available here, so the death is reported without a killer.
        events().dragonDied(null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(final PlayerDeathEvent event) {
        // Fires for every player death, bot or not; the killer passed on is the entity that caused
        // the damage.
        events().playerDied(PaperEntities.of(event.getPlayer()), PaperEntities.of(event.getDamageSource().getCausingEntity()));
    }

    // ---- items, movement ----------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResurrect(final EntityResurrectEvent event) {
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        if (bot != null) {
            events().botUsedTotem(bot);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final EntityTeleportEvent event) {
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        if (bot != null) {
            events().botTeleported(bot);
        }
    }

    /** Reports where an ender pearl thrown by a bot landed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlHit(final ProjectileHitEvent event) {
        // Only ender pearls thrown by a Mannequin can belong to a bot, so other projectiles and
        // shooters are dropped early.
        if (!(event.getEntity() instanceof EnderPearl pearl)) {
            return;
        }
        if (!(pearl.getShooter() instanceof Mannequin m)) {
            return;
        }
        Bot bot = manager().byEntity(PaperEntities.of(m));
        if (bot == null) {
            return;
        }
        // The landing spot is converted with Locations.place from the pearl's location at the
        // moment of impact.
        events().botPearlLanded(bot, (GameProjectile) PaperEntities.of(pearl), Locations.place(pearl.getLocation()));
    }

    // ---- body lifecycle -------------------------------------------------

    /** Reports a bot's body leaving its world. */
    @EventHandler
    public void onRemoved(final EntityRemoveFromWorldEvent event) {
        // Default priority without ignoreCancelled: every removal of a bot body from its world is
        // reported.
        Bot bot = manager().byEntity(PaperEntities.of(event.getEntity()));
        if (bot == null) {
            return;
        }
        events().botBodyRemoved(bot);
    }

    /** Lets the manager remove orphaned bodies among the loaded entities. */
    @EventHandler
    public void onEntitiesLoad(final EntitiesLoadEvent event) {
        // Every loaded entity goes to removeOrphan, which itself decides whether the entity is an
        // orphaned bot body.
        for (Entity e : event.getEntities()) {
            manager().removeOrphan(PaperEntities.of(e));
        }
    }
}
