package dev.ixvador.manhunt;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.Bot;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Platform;
import dev.ixvador.util.Freeze;
import dev.ixvador.util.Vec3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

/**
 * A pausa global. Para o relógio da partida, segura os bots (e as
 * montarias em que estiverem) no lugar e mostra uma barra a todos os
 * jogadores online enquanto dura.
 */
public final class PauseService {

    /** O congelamento de um bot e, se estiver montado, da montaria. */
    private record Frozen(Freeze body, Freeze mount) {
        void hold() {
            if (mount != null) mount.hold();
            body.hold();
        }
        void release() {
            if (mount != null) mount.release();
            body.release();
        }
    }

    private final ManhuntHost plugin;
    private final Map<UUID, Frozen> frozen = new HashMap<>();

    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f,
            BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    private final Set<UUID> viewers = new HashSet<>();

    private boolean paused;
    /** Tick do servidor em que a pausa começou. */
    private int pausedAt;
    /** Ticks de pausa já descontados do relógio. */
    private long pausedTicks;

    public PauseService(ManhuntHost plugin) {
        this.plugin = plugin;
    }

    public boolean isPaused() { return paused; }

    /** Ticks jogados; o relógio fica parado durante a pausa. */
    public long clock() {
        // Example: paused at tick 1000 with 200 already discounted, the clock reads 800. After
        // resuming at 1300, pausedTicks is 500 and the clock reads 800 again.
        return (paused ? pausedAt : Platform.server().currentTick()) - pausedTicks;
    }

    public boolean pause() {
        // false lets the caller know the pause was already on.
        if (paused) return false;
        paused = true;
        pausedAt = Platform.server().currentTick();
        // Shows the bar right away instead of waiting for the next whole second in tick().
        updateBar();
        plugin.botManager().markDirty();
        return true;
    }

    public boolean resume() {
        if (!paused) return false;
        pausedTicks += Platform.server().currentTick() - pausedAt;
        paused = false;
        releaseAll();
        hideBar();
        plugin.botManager().markDirty();
        return true;
    }

    /**
     * Segura o bot e a montaria mais de baixo em que ele estiver. Se o
     * corpo ou a montaria mudou desde a última captura, solta a antiga e
     * captura de novo.
     */
    public void hold(Bot bot) {
        // root follows vehicle() down to the bottom-most mount; that mount is the one held.
        GameEntity body = bot.entity(), root = body;
        while (root.vehicle() != null) root = root.vehicle();
        Frozen f = frozen.get(bot.id());
        GameEntity mount = root == body ? null : root;
        // Entities are compared by reference: a new body or a different mount means the old
        // capture no longer applies.
        if (f == null || f.body().entity() != body
                || (f.mount() == null ? mount != null : f.mount().entity() != mount)) {
            if (f != null) f.release();
            f = new Frozen(Freeze.capture(body, false),
                    mount == null ? null : Freeze.capture(mount, true));
            frozen.put(bot.id(), f);
        }
        f.hold();
    }

    /**
     * Descarta o congelamento antigo do bot e, se a pausa está ativa e ele
     * vive, zera velocidade e queda e o segura de novo.
     */
    public void refreeze(Bot bot) {
        // Removed first, so hold() always captures fresh instead of reusing the old capture.
        Frozen f = frozen.remove(bot.id());
        if (f != null) f.release();
        if (paused && bot.isAlive()) {
            // Velocity and fall distance are zeroed before the new capture, so the held state
            // carries no motion or pending fall.
            bot.entity().setVelocity(Vec3.ZERO);
            bot.entity().setFallDistance(0f);
            hold(bot);
        }
    }

    /** Solta os bots que sumiram, morreram ou trocaram de corpo e atualiza a barra. */
    public void tick() {
        Iterator<Map.Entry<UUID, Frozen>> it = frozen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Frozen> e = it.next();
            Bot b = plugin.botManager().bot(e.getKey());
            // Entries are released and dropped when the bot no longer exists, has died, or its
            // body was replaced.
            if (b == null || !b.isAlive() || b.entity() != e.getValue().body().entity()) {
                e.getValue().release();
                it.remove();
            }
        }
        if (Platform.server().currentTick() % 20 == 0) updateBar();
    }

    /** Solta todos os congelados. */
    public void releaseAll() {
        for (Frozen f : frozen.values()) f.release();
        frozen.clear();
    }

    /** Desligamento: solta todos e esconde a barra. */
    public void shutdown() {
        releaseAll();
        hideBar();
    }

    /** Sai da pausa, se houver, solta todos e esconde a barra. */
    public void reset() {
        // Folds the paused stretch into pausedTicks, so the clock carries on without a jump.
        if (paused) { pausedTicks += Platform.server().currentTick() - pausedAt; paused = false; }
        releaseAll();
        hideBar();
    }

    private void updateBar() {
        // The name is reread on every call.
        bar.name(plugin.messages().get("pause.bar"));
        Set<UUID> now = new HashSet<>();
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            now.add(p.uuid());
            // add() is true only for players not yet shown the bar, so each one gets it once.
            if (viewers.add(p.uuid())) p.showBossBar(bar);
        }
        // Players who went offline leave the set.
        viewers.retainAll(now);
    }

    private void hideBar() {
        for (UUID id : viewers) {
            GamePlayer p = Platform.server().player(id);
            if (p != null) p.hideBossBar(bar);
        }
        viewers.clear();
    }
}
