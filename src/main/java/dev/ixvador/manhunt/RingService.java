package dev.ixvador.manhunt;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.ai.IdleBehavior;
import dev.ixvador.config.Messages;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.GameMode;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameSound;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Vec3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * Os anéis de bots em idle e a contagem decrescente.
 *
 * <p>Um anel segura seus bots em idle. Com countdown-on-leave ligado, espera até um
 * jogador sair de verdade dele (detectado por um {@link RingExit} por anel) e então conta;
 * sem ele, a contagem começa na criação. Quando zera, todos os bots do anel são soltos
 * juntos. Anéis sem bots restantes são podados; {@link #cancelAll()} os remove sem soltar.
 */
public final class RingService {

    /** Folga (blocos) além do raio do anel antes de contar como saiu (evita flicker). */
    private static final double LEAVE_MARGIN = 1.5;

    private final ManhuntHost plugin;
    private final Map<UUID, Ring> rings = new LinkedHashMap<>();

    public RingService(ManhuntHost plugin) { this.plugin = plugin; }

    private BotManager manager() { return plugin.botManager(); }

    public boolean isActive() { return !rings.isEmpty(); }
    public int count() { return rings.size(); }

    /** O anel com esse id, se ainda existe. */
    public Ring ring(UUID id) { return id == null ? null : rings.get(id); }

    /** Um bot está em idle ativo (espera ou contagem)? */
    public boolean holds(Bot bot) {
        return bot.idle() != null && bot.idle().isActive();
    }

    /** A contagem do anel desse bot já começou? */
    public boolean isCounting(Bot bot) {
        Ring r = bot.idle() == null ? null : rings.get(bot.idle().ringId());
        return r != null && r.isCounting();
    }

    /** O jogador conta para o anel: on-line, não-espectador e permitido pela política. */
    private boolean canTrigger(GamePlayer p) {
        return p.isOnline() && p.gameMode() != GameMode.SPECTATOR
                && manager().policy().listAllows(p);
    }

    /**
     * Cria um anel: põe os bots em idle (cada um com um IdleBehavior apontando pro anel).
     * Com countdown-on-leave, espera a saída de um jogador; sem ele, a contagem começa já.
     * Devolve {@code false} sem bots ou quando nenhuma das modalidades se aplica.
     */
    public boolean create(Place center, double radius, List<Bot> bots, int seconds) {
        // Com countdown-on-leave: espera a saída e conta `seconds` (0 = solta na hora).
        // Sem ele: contagem direta, que exige `seconds` > 0.
        boolean onLeave = plugin.settings().countdownOnLeave.on();
        // With countdown-on-leave, 0 seconds is valid and means release on the first exit. Without
        // it, a ring with no countdown could never release.
        if (bots.isEmpty() || (!onLeave && seconds <= 0)) return false;
        Ring r = new Ring(UUID.randomUUID(), center.world().id(), center.pos(),
                radius, seconds, radius + LEAVE_MARGIN);
        for (Bot b : bots) {
            b.setIdle(new IdleBehavior(b, r.id));
            r.bots.add(b.id());
        }
        rings.put(r.id, r);
        Messages m = plugin.messages();
        if (onLeave) {
            // Quem já está dentro do raio é registrado como dentro desde já.
            for (GamePlayer p : center.world().players()) {
                if (canTrigger(p) && !p.isDead()) {
                    // observe only records players within the leave radius. Anyone outside is not
                    // tracked and cannot trigger until they have been inside.
                    r.exit.observe(p.uuid(), distance(p, r));
                }
            }
            Platform.server().broadcast(seconds > 0
                    ? m.prefixed("countdown.ring-created", Messages.p("seconds", seconds))
                    : m.prefixed("countdown.ring-created-no-countdown"));
        } else {
            // Sem espera: a contagem começa já.
            r.phase = Ring.Phase.COUNTING;
            Platform.server().broadcast(m.prefixed("countdown.started", Messages.p("seconds", seconds)));
        }
        updateBar(r);
        manager().markDirty();
        return true;
    }

    /** Solta TODOS os anéis agora. Devolve quantos bots eles seguravam. */
    public int releaseAll() {
        int n = 0;
        for (Ring r : new ArrayList<>(rings.values())) {
            n += r.bots.size();
            release(r);
        }
        return n;
    }

    /** Cancela TODOS os anéis sem soltar ninguém: some a contagem, some a boss bar. */
    public void cancelAll() {
        // Bots keep their IdleBehavior here; only the rings and their bars go away.
        for (Ring r : rings.values()) hideBar(r);
        rings.clear();
    }

    /**
     * Um tick do jogo. A cada segundo poda anéis cujos bots sumiram; a espera e a contagem
     * rodam todo tick.
     */
    public void tick() {
        if (rings.isEmpty()) return;
        // Pruning and the waiting bar refresh run once per 20 ticks; exit detection and countdown
        // run every tick.
        boolean second = Platform.server().currentTick() % 20 == 0;
        // This iterates a copy because prune and release both remove from rings.
        for (Ring r : new ArrayList<>(rings.values())) {
            if (second && prune(r)) {
                rings.remove(r.id);
                hideBar(r);
                manager().markDirty();
                continue;
            }
            if (r.phase == Ring.Phase.WAITING) tickWaiting(r, second);
            else tickCounting(r);
        }
    }

    /** Poda o anel se nenhum dos seus bots sobrou em idle nele. Anel sem bots não faz sentido. */
    private boolean prune(Ring r) {
        r.bots.removeIf(id -> {
            Bot b = manager().bot(id);
            // A bot stays only while its idle is active and points to this ring, so a bot
            // re-assigned to another ring is dropped here.
            return b == null || b.idle() == null || !b.idle().isActive() || !r.id.equals(b.idle().ringId());
        });
        return r.bots.isEmpty();
    }

    private void tickWaiting(Ring r, boolean second) {
        // Quem estava dentro e deixou o mundo do anel dispara na hora; quem não conta mais
        // é esquecido. Depois, os jogadores do mundo são observados até uma saída confirmada.
        GameWorld w = Platform.server().world(r.worldId);
        // This iterates a copy, because forget removes from the live set.
        for (UUID id : r.exit.inside()) {
            GamePlayer p = Platform.server().player(id);
            if (p == null || !canTrigger(p)) {
                r.exit.forget(id); // não conta mais: deixa de ser rastreado.
            } else if (w != null && p.world().equals(w)) {
                continue; // ainda no mundo do anel: a saída é medida abaixo.
            } else {
                // Return right away: trigger may release the ring and remove it, so no further
                // observation applies.
                trigger(r, p); return;
            }
        }
        // With the ring's world unloaded nothing is observed and the bar is not refreshed, so the
        // ring just waits.
        if (w == null) return;
        for (GamePlayer p : w.players()) {
            if (p.isDead() || !canTrigger(p)) continue;
            if (r.exit.observe(p.uuid(), distance(p, r))) { trigger(r, p); return; }
        }
        if (second) updateBar(r);
    }

    /**
     * Um jogador saiu de verdade do anel. Sem contagem: solta o anel na hora. Com ela:
     * começa a contagem decrescente.
     */
    private void trigger(Ring r, GamePlayer who) {
        Messages m = plugin.messages();
        if (r.seconds <= 0) {
            Platform.server().broadcast(m.prefixed("countdown.left", Messages.p("player", who.name())));
            release(r);
            return;
        }
        r.phase = Ring.Phase.COUNTING;
        // The countdown always restarts from the full duration when the exit is confirmed.
        r.ticksLeft = r.seconds * 20;
        updateBar(r);
        Platform.server().broadcast(m.prefixed("countdown.left-and-counting",
                Messages.p("player", who.name()), Messages.p("seconds", r.seconds)));
        manager().markDirty();
    }

    private void tickCounting(Ring r) {
        // The decrement comes first, so a fresh 200-tick countdown checks 199, then 180 shows 9.
        // Titles appear at 3, 2 and 1, a tick sound plays at 10, and 0 releases instead.
        r.ticksLeft--;
        Messages m = plugin.messages();
        if (r.ticksLeft % 20 == 0) {
            int s = r.ticksLeft / 20;
            if (s > 0) {
                updateBar(r);
                if (s <= 3) {
                    // Últimos segundos: o número na tela, com som.
                    showTitle(r, m.get("countdown.title-number", Messages.p("seconds", s)),
                            m.get("countdown.subtitle"), Sounds.BLOCK_NOTE_BLOCK_PLING);
                } else if (s == 10) {
                    for (GamePlayer p : audience(r)) {
                        p.playSound(p.position(), Sounds.BLOCK_NOTE_BLOCK_HAT, SoundCategory.MASTER, 1f, 1f);
                    }
                }
            }
        }
        // A value of <= 0 also covers a counter that started at or below zero.
        if (r.ticksLeft <= 0) release(r);
    }

    /**
     * Remove o anel, anuncia o início e solta os bots em idle dele; depois a política do
     * gerenciador começa.
     */
    private void release(Ring r) {
        rings.remove(r.id);
        hideBar(r);
        Messages m = plugin.messages();
        showTitle(r, m.get("countdown.begun-title"), m.get("countdown.begun-subtitle"),
                Sounds.ENTITY_ENDER_DRAGON_GROWL);
        Platform.server().broadcast(m.prefixed("countdown.begun"));
        for (UUID id : r.bots) {
            Bot b = manager().bot(id);
            if (b != null && b.idle() != null) b.idle().release();
        }
        // Receives the ring's seconds, which may be 0 for rings released on exit.
        manager().policy().begin(r.seconds);
        manager().markDirty();
    }

    private static double distance(GamePlayer p, Ring r) {
        return p.position().distanceTo(r.center);
    }

    /** Quem assiste à contagem: todo mundo no mundo do anel (fallback: todos os on-line). */
    private Iterable<? extends GamePlayer> audience(Ring r) {
        GameWorld w = Platform.server().world(r.worldId);
        // The fallback is a snapshot of online players taken when it is called.
        return w == null ? List.copyOf(Platform.server().onlinePlayers()) : w.players();
    }

    private void showTitle(Ring r, Component title, Component subtitle, GameSound sound) {
        Title t = Title.title(title, subtitle,
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(900), Duration.ofMillis(300)));
        for (GamePlayer p : audience(r)) {
            p.showTitle(t);
            p.playSound(p.position(), sound, SoundCategory.MASTER, 1f, 1f);
        }
    }

    /** Atualiza nome, cor e progresso da boss bar e a mostra/esconde conforme a audiência. */
    private void updateBar(Ring r) {
        Messages m = plugin.messages();
        if (r.phase == Ring.Phase.WAITING) {
            r.bar.name(r.seconds > 0
                    ? m.get("countdown.bar-waiting", Messages.p("seconds", r.seconds))
                    : m.get("countdown.bar-waiting-no-countdown"));
            r.bar.color(BossBar.Color.YELLOW);
            r.bar.progress(1.0f);
        } else {
            r.bar.name(m.get("countdown.bar", Messages.p("seconds", r.secondsLeft())));
            r.bar.color(BossBar.Color.RED);
            // The max with 1 avoids division by zero for 0-second rings. For example, 150 of 200
            // ticks gives 0.75, clamped to 0..1.
            r.bar.progress(Math.max(0f, Math.min(1f, r.ticksLeft / (float) Math.max(1, r.seconds * 20))));
        }
        Set<UUID> now = new HashSet<>();
        for (GamePlayer p : audience(r)) {
            now.add(p.uuid());
            // Set.add is true only for new viewers, so each player is shown the bar once.
            if (r.viewers.add(p.uuid())) p.showBossBar(r.bar);
        }
        // Viewers no longer in the audience are hidden if still online and dropped either way.
        r.viewers.removeIf(id -> {
            if (now.contains(id)) return false;
            GamePlayer p = Platform.server().player(id);
            if (p != null) p.hideBossBar(r.bar);
            return true;
        });
    }

    private void hideBar(Ring r) {
        for (UUID id : r.viewers) {
            GamePlayer p = Platform.server().player(id);
            if (p != null) p.hideBossBar(r.bar);
        }
        r.viewers.clear();
    }

    // ---- persistência ----

    /** Grava os anéis ativos (espera e contagem). Anéis de mundos descarregados são pulados. */
    public void save(ConfigNode s) {
        for (Ring r : rings.values()) {
            GameWorld w = Platform.server().world(r.worldId);
            // A ring in an unloaded world is not written, so it is lost on the next load.
            if (w == null) continue;
            ConfigNode c = s.createSection(r.id.toString());
            c.set("mundo", w.name());
            c.set("x", r.center.x());
            c.set("y", r.center.y());
            c.set("z", r.center.z());
            c.set("raio", r.radius);
            c.set("segundos", r.seconds);
            c.set("contando", r.isCounting());
            c.set("ticks-restantes", r.ticksLeft);
            c.set("bots", ids(r.bots));
            c.set("dentro", ids(r.exit.inside()));
        }
    }

    /** Restaura anéis salvos; anéis sem bots válidos são descartados. */
    public void load(ConfigNode s) {
        if (s == null) return;
        for (String key : s.keys(false)) {
            ConfigNode c = s.section(key);
            GameWorld w = c == null ? null : Platform.server().world(c.getString("mundo", ""));
            if (w == null) continue;
            UUID id;
            // Sections whose key is not a UUID are skipped.
            try { id = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }

            double radius = c.getDouble("raio", 5.0);
            Ring r = new Ring(id, w.id(),
                    new Vec3(c.getDouble("x", 0), c.getDouble("y", 0), c.getDouble("z", 0)),
                    radius, c.getInt("segundos", 0), radius + LEAVE_MARGIN);
            for (UUID botId : readIds(c.getStringList("bots"))) {
                Bot b = manager().bot(botId);
                // Só voltam bots vivos ou aguardando respawn.
                if (b != null && (b.isAlive() || manager().isPendingRespawn(b))) {
                    b.setIdle(new IdleBehavior(b, r.id));
                    r.bots.add(botId);
                }
            }
            if (r.bots.isEmpty()) continue; // todos os bots sumiram: anel não tem por quê voltar.
            // Inside is restored only after bots are known, so dropped rings restore nothing.
            // Outside counts start over at zero.
            r.exit.restoreInside(readIds(c.getStringList("dentro")));
            if (c.getBoolean("contando", false)) {
                r.phase = Ring.Phase.COUNTING;
                // This is at least one tick, so a saved counter of zero still releases on the
                // first counting tick.
                r.ticksLeft = Math.max(1, c.getInt("ticks-restantes", 0));
            }
            rings.put(r.id, r);
            updateBar(r);
        }
    }

    private static List<String> ids(Set<UUID> set) {
        List<String> out = new ArrayList<>(set.size());
        for (UUID id : set) out.add(id.toString());
        return out;
    }

    private static List<UUID> readIds(List<String> raw) {
        List<UUID> out = new ArrayList<>(raw.size());
        for (String r : raw) {
            // Malformed ids are skipped; the rest still load.
            try { out.add(UUID.fromString(r)); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }
}
