/*
 * Tracks who takes part in a hunt, who was left out, and who is briefly shielded after joining
 * late, and answers whether a player may be hunted. begin seeds the round from everyone online,
 * and end clears it. tick runs once per second: it ends the hunt when no bots remain, passes every
 * online player through admit, and counts protections down. Protection deadlines are ticks of the
 * pause clock from the bot manager, so they move only as that clock moves. save writes what
 * remains of each protection relative to that clock, and load rebuilds the deadlines from it.
 */
package dev.ixvador.manhunt;

import dev.ixvador.ManhuntHost;
import dev.ixvador.config.Messages;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Quem participa da caçada e quem pode ser caçado.
 */
public final class HuntPolicy {

    /** Proteção mínima, em segundos. */
    public static final int MIN_PROTECTION_SECONDS = 5;

    private final ManhuntHost plugin;

    /**
     * Gates every query here; after end, or a load of an inactive hunt, all three collections are
     * empty.
     */
    private boolean active;

    /** Duração da proteção de quem entra no meio da caçada, em segundos. */
    private int protectionSeconds = MIN_PROTECTION_SECONDS;

    /** Quem participa. */
    private final Set<UUID> participants = new HashSet<>();

    /** Quem não participa. */
    private final Set<UUID> excluded = new HashSet<>();

    /** Fim previsto da proteção, em ticks do relógio da pausa. */
    private final Map<UUID, Long> protectedUntil = new HashMap<>();

    public HuntPolicy(ManhuntHost plugin) {
        this.plugin = plugin;
    }

    /** Relógio da pausa. */
    private long clock() {
        return plugin.botManager().pause().clock();
    }

    /**
     * Normaliza a proteção: não menor que {@link #MIN_PROTECTION_SECONDS} nem que a contagem.
     */
    public static int protectionFor(int countdownSeconds) {
        // Countdown 3 gives 5, countdown 12 gives 12, and beginIfIdle's begin(0) gives 5.
        return Math.max(MIN_PROTECTION_SECONDS, countdownSeconds);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Começa a caçada; todos os jogadores online passam a participar.
     */
    public void begin(int countdownSeconds) {
        active = true;
        protectionSeconds = protectionFor(countdownSeconds);
        // Clearing first means a begin while already active drops earlier exclusions and
        // protections and re-seeds from the players online now.
        participants.clear();
        excluded.clear();
        protectedUntil.clear();
        for (GamePlayer player : Platform.server().onlinePlayers()) {
            participants.add(player.uuid());
        }
        plugin.botManager().match().begin();
        plugin.botManager().markDirty();
    }

    /** Começa sem contagem, se ainda não estiver ativa. */
    public void beginIfIdle() {
        if (!active) begin(0);
    }

    public void end() {
        active = false;
        participants.clear();
        excluded.clear();
        protectedUntil.clear();
        plugin.botManager().markDirty();
    }

    public boolean isParticipant(GamePlayer player) {
        // All three must hold, so a name later refused by the settings list stops counting without
        // being removed from participants.
        return active && participants.contains(player.uuid()) && listAllows(player);
    }

    public boolean listAllows(GamePlayer player) {
        return plugin.settings().listAllows(player.name());
    }

    /**
     * Fora da caçada, basta a lista permitir; durante ela, o jogador precisa participar
     * e não estar protegido.
     */
    public boolean canBeHunted(GamePlayer player) {
        if (!listAllows(player)) return false;
        if (!active) return true;
        UUID id = player.uuid();
        if (!participants.contains(id)) return false;
        Long until = protectedUntil.get(id);
        // Protection lapses once the clock reaches the deadline; a participant with no entry is
        // huntable at once.
        return until == null || until <= clock();
    }

    /**
     * Decide o destino de quem encosta no jogo com a caçada rodando.
     */
    public void admit(GamePlayer player) {
        UUID id = player.uuid();
        // tick calls this for every online player each second, so a player already in either set
        // is decided only once per hunt and gets no repeated messages.
        if (!active || participants.contains(id) || excluded.contains(id)) return;
        if (!listAllows(player)) return;

        // Sem participantes ainda, o jogador entra direto, sem aviso.
        if (participants.isEmpty()) {
            participants.add(id);
            plugin.botManager().markDirty();
            return;
        }

        Messages m = plugin.messages();
        switch (plugin.settings().lateJoin.get()) {
            case HUNTED -> {
                participants.add(id);
                m.send(player, "hunt.joined-hunted");
            }
            case PROTECTED -> {
                participants.add(id);
                // Seconds become ticks at 20 per second: 10 seconds of protection with the clock
                // at 1000 gives a deadline of 1200.
                protectedUntil.put(id, clock() + protectionSeconds * 20L);
                m.send(player, "hunt.joined-protected", Messages.p("seconds", protectionSeconds));
            }
            case OUT -> {
                excluded.add(id);
                m.send(player, "hunt.joined-out");
            }
            // Any other mode leaves the player in neither set, so the next tick evaluates them
            // again.
            default -> {
            }
        }
        plugin.botManager().markDirty();
    }

    /** Roda uma vez por segundo enquanto a caçada está ativa. */
    public void tick() {
        // The body runs only on server ticks divisible by 20, which gives the once-per-second
        // pace.
        if (Platform.server().currentTick() % 20 != 0 || !active) return;

        long now = clock();

        // With no bots left, the hunt ends and the match state is reset, skipping admission and
        // the countdown.
        if (plugin.botManager().allBots().isEmpty()) {
            end();
            plugin.botManager().match().reset();
            return;
        }

        for (GamePlayer player : Platform.server().onlinePlayers()) admit(player);

        Messages m = plugin.messages();
        Iterator<Map.Entry<UUID, Long>> it = protectedUntil.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            GamePlayer player = Platform.server().player(e.getKey());
            // 25 ticks left gives (25 + 19) / 20 = 2 seconds; a deadline at or past now gives 0 or
            // less and removes the entry.
            long left = (e.getValue() - now + 19) / 20;   // ticks restantes em segundos, arredondados para cima
            if (left <= 0) {
                it.remove();
                // Expired entries are removed even when the lookup returns null; only a player it
                // finds gets the end messages.
                if (player != null) {
                    player.sendActionBar(m.get("hunt.protection-ended-bar"));
                    m.send(player, "hunt.protection-ended");
                }
            } else if (player != null) {
                player.sendActionBar(m.get("hunt.protection-bar", Messages.p("seconds", left)));
            }
        }
    }

    public void save(ConfigNode s) {
        s.set("ativa", active);
        // An inactive hunt stores only the flag, which is all that load reads before returning.
        if (!active) return;
        s.set("protecao-segundos", protectionSeconds);
        s.set("participantes", ids(participants));
        s.set("fora", ids(excluded));
        long now = clock();
        for (Map.Entry<UUID, Long> e : protectedUntil.entrySet()) {
            long left = e.getValue() - now;
            // Stores the ticks still left rather than the deadline, so load can add them to
            // whatever the clock reads then; spent protections are not written.
            if (left > 0) s.set("protegidos." + e.getKey(), left);
        }
    }

    public void load(ConfigNode s) {
        participants.clear();
        excluded.clear();
        protectedUntil.clear();
        // A null section is read as an inactive hunt.
        active = s != null && s.getBoolean("ativa", false);
        if (!active) return;
        // Reapplying protectionFor turns a missing or small value into at least five seconds.
        protectionSeconds = protectionFor(s.getInt("protecao-segundos", 0));
        readIds(s.getStringList("participantes"), participants);
        readIds(s.getStringList("fora"), excluded);
        ConfigNode prot = s.section("protegidos");
        if (prot != null) {
            long now = clock();
            for (String key : prot.keys(false)) {
                try {
                    // Rebuilds each deadline as the current clock plus the saved ticks; keys that
                    // are not valid UUIDs are skipped.
                    protectedUntil.put(UUID.fromString(key), now + prot.getInt(key, 0));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private static List<String> ids(Set<UUID> set) {
        List<String> out = new ArrayList<>(set.size());
        for (UUID id : set) out.add(id.toString());
        return out;
    }

    /**
     * Entries that are not valid UUIDs are skipped silently, so the set keeps only the ones that
     * parse.
     */
    private static void readIds(List<String> raw, Set<UUID> into) {
        for (String r : raw) {
            try {
                into.add(UUID.fromString(r));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
