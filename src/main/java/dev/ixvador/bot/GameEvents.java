package dev.ixvador.bot;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.perception.Sighting;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.BlockType;
import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.DamageKind;
import dev.ixvador.platform.EntityTrait;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.platform.GameRule;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Pos;
import dev.ixvador.util.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

/**
 * Server events that concern the bots, including damage cancellation decisions.
 */
public final class GameEvents {

    private final ManhuntHost host;

    /** Outcome of an intercepted damage event. */
    public record DamageDecision(boolean cancelled, double damage) {
        static final DamageDecision CANCEL = new DamageDecision(true, 0);
    }

    public GameEvents(ManhuntHost host) {
        this.host = host;
    }

    private BotManager manager() {
        return host.botManager();
    }

    private Settings settings() {
        return host.settings();
    }

    // ==================================================================
    // Damage interception
    // ==================================================================

    public DamageDecision botDamaged(Bot bot, DamageInfo src, double damage) {
        DamageKind kind = src.kind();
        // Void and kill damage skip the pause, match-end, countdown and invincibility cancels
        // below, so these kinds still reach a bot that is otherwise protected.
        boolean bypass = kind == DamageKind.OUT_OF_WORLD || kind == DamageKind.GENERIC_KILL;

        // && binds tighter than ||, so countdown protection needs both the setting on and the
        // rings holding this bot.
        if (!bypass && (manager().pause().isPaused() || manager().match().isEnded()
                || settings().countdownInvulnerable.on() && manager().rings().holds(bot))) {
            return DamageDecision.CANCEL;
        }
        if (!bypass && settings().botInvincible.on()) return DamageDecision.CANCEL;

        // Resolve the attacker entity
        GameEntity attacker = src.causingEntity();
        // A projectile is credited to its shooter, so arrows count as hits by the player; a
        // projectile with no shooter stays the attacker.
        if (attacker instanceof GameProjectile proj && proj.shooter() != null) attacker = proj.shooter();

        // A player hitting the bot: the API may cancel or change the damage
        if (attacker instanceof GamePlayer p) {
            OptionalDouble api = host.events().botDamagedByPlayer(bot, p, damage);
            // An empty result means an API listener cancelled the hit.
            if (api.isEmpty()) return DamageDecision.CANCEL;
            damage = api.getAsDouble();
        }
        // The fall hook sees the damage after any API change, and returning false cancels it.
        if (kind == DamageKind.FALL && !host.events().botFallDamage(bot, damage)) {
            return DamageDecision.CANCEL;
        }

        // Damage the bot caused itself is skipped, so it never turns to face its own body.
        if (attacker instanceof GameLiving le && le != bot.entity()) {
            bot.rememberFireSource(le.position());
            // Face the attacker.
            Vec3 dir = le.position().subtract(bot.pos());
            bot.setYawNow(dir.yaw());
            // Only living attackers that are not players, not the dragon and not bots become the
            // combat mob target.
            if (!(le instanceof GamePlayer) && !le.is(EntityTrait.ENDER_DRAGON)
                    && manager().byEntity(le) == null) {
                bot.combat().setMobAttacker(le);
            }
        }

        // Shield block
        if (bot.combat().isBlocking() && bot.combat().canBlockDamage(src)) {
            BotBody e = bot.entity();
            // Pitch varies randomly between 0.8 and 1.2.
            e.world().playSound(e.position(), Sounds.ITEM_SHIELD_BLOCK, SoundCategory.PLAYERS,
                    1.0f, 0.8f + (float) Math.random() * 0.4f);
            // The shield cooldown comes from the item held by the direct hitter, not by the
            // projectile's shooter.
            if (src.directEntity() instanceof GameLiving hitter) {
                bot.combat().disableShield(hitter.item(EquipSlot.HAND).disablesBlockingSeconds());
            }
            // A blocked hit is cancelled outright rather than reduced.
            return DamageDecision.CANCEL;
        }

        // The difficulty multiplier applies last, after any API change: 4.0 from the API at 1.5
        // gives 6.0. Bypass damage is scaled too.
        return new DamageDecision(false, damage * bot.difficulty().damageTakenMultiplier());
    }

    public DamageDecision botSpearHits(Bot bot, GameEntity victim, double damage) {
        if (manager().isAlly(bot, victim)
                || victim instanceof GamePlayer && settings().respectPvp.on()
                && Boolean.FALSE.equals(victim.world().gameRule(GameRule.PVP))) {
            return DamageDecision.CANCEL;
        }
        return new DamageDecision(false, damage * bot.difficulty().attackMultiplier());
    }

    public void botSpearLanded(Bot bot) {
        bot.brain().horse().onLanceHit();
    }

    public void botKnockedBack(Bot bot) {
        bot.brain().onKnockback();
    }

    // ==================================================================
    // Deaths
    // ==================================================================

    public void playerDied(GamePlayer victim, GameEntity killer) {
        // The killer may be any entity or none; only a bot killer gets the kill counted, before
        // the match sees the death.
        Bot bot = manager().byEntity(killer);
        if (bot != null) bot.incrementKills();
        manager().match().playerDied(victim, killer);
    }

    public void dragonDied(GameEntity killer) {
        manager().match().dragonDied(killer);
    }

    // ==================================================================
    // Totems
    // ==================================================================

    /** A bot survived a lethal hit via a totem. */
    public void botUsedTotem(Bot bot) {
        // Deferred one tick, so the bot is checked again because it may be dead by then.
        host.server().runNextTick(() -> {
            if (bot.isAlive()) bot.onTotemConsumed();
        });
    }

    /** A bot was teleported. */
    public void botTeleported(Bot bot) {
        host.server().runNextTick(() -> {
            if (bot.isAlive()) bot.onEntityTeleported();
        });
    }

    /**
     * An Ender Pearl the bot threw landed. On the next tick the bot is moved to
     * the landing spot if it is not already there, and takes the pearl damage.
     */
    public void botPearlLanded(Bot bot, GameProjectile pearl, Place hit) {
        host.server().runNextTick(() -> {
            if (!bot.isAlive()) return;

            BotBody e = bot.entity();
            // Within 2 blocks (4.0 is 2 squared) in the same world counts as already landed; a
            // different world always teleports.
            boolean sameArea = e.world() == hit.world()
                    && squaredDistance(e.position(), hit.pos()) <= 4.0;

            if (sameArea) {
                bot.onEntityTeleported();
            } else {
                // Go to the block the world computed, keeping the bot's own facing.
                manager().teleportBot(bot, new Place(
                        hit.world(), hit.pos(), e.yaw(), e.pitch()));
            }

            // Clear accumulated fall height.
            bot.motor().resetFallTracking();

            // Five points of pearl damage, dealt to whichever body is current
            // after the teleport.
            BotBody body = bot.entity();
            body.damage(5.0, DamageKind.ENDER_PEARL, body, pearl);

            // The teleport sound, at the landing spot.
            hit.world().playSound(hit.pos(), Sounds.ENTITY_PLAYER_TELEPORT,
                    SoundCategory.PLAYERS, 1.0f, 1.0f);
        });
    }

    private static double squaredDistance(Vec3 a, Vec3 b) {
        // Squared distance avoids a square root; compare it against a squared radius.
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public void botBodyRemoved(Bot bot) {
        // Deferred one tick so the loss is handled outside the current event.
        host.server().runNextTick(() -> manager().onEntityLost(bot));
    }

    // ==================================================================
    // World
    // ==================================================================

    public void playerPlacedBlock(GameWorld w, Pos p) {
        manager().blockTracker().markPlaced(w, p);
        // Paths are invalidated by column, so the block's height plays no part.
        host.pathService().invalidate(w, p.x(), p.z());
    }

    public void playerBrokeBlock(GameWorld w, Pos p, BlockType type) {
        manager().blockTracker().unmark(w, p);
        host.pathService().invalidate(w, p.x(), p.z());
        // The "_BED" suffix matches every bed colour.
        if (type.name().endsWith("_BED")) manager().caveAmbush().onBlockBroken(w, p);
    }

    /** A block changed in the given column. */
    public void blockChanged(GameWorld w, int x, int z) {
        host.pathService().invalidate(w, x, z);
    }

    // ==================================================================
    // Players
    // ==================================================================

    public void playerUsedCraftingTable(GamePlayer p) {
        manager().tactics().recordCraftingTableUse(p);
    }

    // ==================================================================
    // Connections
    // ==================================================================

    /** A connection finished logging in. */
    public void playerJoined(GamePlayer p) {
        manager().policy().admit(p);
        manager().match().playerJoined(p);
        // Send the tab list entries a little after the join.
        host.server().runLater(() -> {
            // Two ticks later the player may have left, so the send is skipped then.
            if (p.isOnline()) {
                host.tabList().sendAll(p);
            }
        }, 2);
    }

    public void playerVibration(GamePlayer p, Vec3 at) {
        manager().playerVibration(p, at);
    }

    public void playerAdvancement(GamePlayer p, String key) {
        manager().playerAdvancement(p, key);
    }

    public void playerInPortal(GamePlayer p, Pos portal) {
        // A null player or world is ignored.
        GameWorld w = p == null ? null : p.world();
        if (w != null) {
            manager().travel().touched(p.uuid(), w.id(), portal, host.server().currentTick());
        }
    }

    /** The player went through a portal, leaving {@code from}. */
    public void playerTookPortal(GamePlayer p, GameWorld from) {
        if (p == null || from == null) return;
        manager().travel().tookPortal(p.uuid(), from.id(), host.server().currentTick());
    }

    // ==================================================================
    // Respawns
    // ==================================================================

    public void playerRespawned(GamePlayer p) {
        host.server().runNextTick(() -> {
            // Only the match update needs the player online; the redistribution loop still runs.
            if (p.isOnline()) manager().match().playerRespawned(p);

            // Bots whose last sighting of this player is far away redistribute,
            // delayed in proportion to that distance.
            for (Bot b : manager().aliveBots()) {
                Sighting known = manager().anchor(b, p);
                if (known == null) continue;
                // Sightings in another world are skipped, since distances across worlds mean
                // nothing.
                if (!known.world().equals(b.world().id())) continue;
                // Only horizontal distance counts; height is ignored.
                double d = Math.hypot(b.pos().x() - known.pos().x(),
                                      b.pos().z() - known.pos().z());
                if (d > 150) {
                    // The delay is one second per 10 blocks, in ticks: 300 blocks gives 600 ticks.
                    // The 150-block threshold means at least 300 ticks.
                    b.brain().forceRedistributeWithDelay((int) ((d / 10.0) * 20));
                }
            }
        });
    }

    // ==================================================================
    // Server list
    // ==================================================================

    /** The bots to count in the server list, or none when that setting is off. */
    public List<Bot> botsForServerList() {
        return settings().countInServerList.on() ? manager().aliveBots() : List.of();
    }

    /** Whether {@code raw} is a {@code /list} command that should be answered by {@link #listText}. */
    public boolean replacesListCommand(String raw) {
        // With no bots alive, /list is left to the server.
        if (!settings().replaceListCommand.on() || manager().aliveCount() == 0) return false;
        // Surrounding whitespace and case are ignored, but any arguments make it fail to match.
        String cmd = raw.trim().toLowerCase(Locale.ROOT);
        return cmd.equals("list") || cmd.equals("minecraft:list");
    }

    /** The reply to {@code /list}, in the vanilla format, with the bots included. */
    public Component listText() {
        List<Component> names = new ArrayList<>();
        for (GamePlayer p : host.server().onlinePlayers()) names.add(p.displayName());
        for (Bot b : manager().aliveBots()) {
            names.add(Component.text(b.profileName()));
        }
        // The count includes bots while max is the server cap, so the count can exceed it.
        int count = names.size();
        int max = host.server().maxPlayers();
        return Component.translatable(
                "commands.list.players",
                Component.text(count),
                Component.text(max),
                Component.join(
                        JoinConfiguration.commas(true), names));
    }
}
