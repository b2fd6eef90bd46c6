package dev.ixvador.manhunt;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.Modes;
import dev.ixvador.bot.perception.FirstTrips;
import dev.ixvador.config.Messages;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.Dimension;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameMode;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameProjectile;
import dev.ixvador.platform.GameSound;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;
import dev.ixvador.util.Vec3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * O desfecho da caçada. Conta as mortes dos jogadores e dos bots e os
 * abates feitos pelos bots, anuncia a vitória (Dragão do Fim morto) ou a
 * derrota e, depois do veredito, devolve os jogadores eliminados ao lugar
 * e ao modo de jogo que tinham.
 *
 * O estado da partida e os jogadores fora são gravados, para sobreviver a
 * um reinício do servidor.
 */
public final class MatchService {

    /** Segundos entre o veredito e o retorno ao mundo. */
    public static final int RETURN_SECONDS = 15;

    public enum Result { VICTORY, DEFEAT }

    /**
     * Per-player record. due means the return has been ordered. pos == null means no place or mode
     * was captured yet. watching means the spectator mode actually took.
     */
    private static final class Out {
        GameMode mode;
        String world;
        Vec3 pos;
        float yaw, pitch;
        boolean due, watching;
    }

    private final ManhuntHost plugin;

    /**
     * null while a match is running or none has been decided; counting() and isEnded() both read
     * it.
     */
    private Result result;
    /** Tempo jogado, já descontada qualquer pausa. */
    private long startClock, endedTicks;
    private int playerDeaths, botDeaths, maxPhase;
    private String lastDead, dragonKiller;
    private final Map<UUID, Integer> botKills = new HashMap<>();
    private final Map<UUID, String> killerNames = new HashMap<>();

    /** Jogadores fora da partida, em rota de volta ou já eliminados. */
    private final Map<UUID, Out> out = new LinkedHashMap<>();
    /**
     * -1 means no return countdown is pending; end() sets it to 300 and tick() counts it down.
     */
    private int returnTicks = -1;
    /** Primeiras viagens de cada jogador a cada dimensão. */
    private final FirstTrips firstTrips = new FirstTrips();

    public MatchService(ManhuntHost plugin) {
        this.plugin = plugin;
    }

    private HuntPolicy policy() { return plugin.botManager().policy(); }

    /** Ticks jogados. A pausa não corre. */
    private long clock() { return plugin.botManager().pause().clock(); }

    public boolean isEnded() { return result != null; }
    public Result result() { return result; }
    public boolean botsWon() { return result == Result.DEFEAT; }

    /** A caçada segue de pé? Só então tem mortes para contar. */
    private boolean counting() { return result == null && policy().isActive(); }

    /**
     * Dá o tiro de partida: zera o placar, devolve os jogadores que estavam
     * fora e retoma a caçada dos bots.
     */
    public void begin() {
        result = null;
        startClock = clock();
        endedTicks = 0;
        playerDeaths = 0;
        botDeaths = 0;
        maxPhase = 0;
        lastDead = null;
        dragonKiller = null;
        botKills.clear();
        killerNames.clear();
        firstTrips.clear();
        returnTicks = -1;
        sendEveryoneBack();
        plugin.botManager().newHunt();
        for (Bot b : plugin.botManager().allBots()) plugin.botManager().resumeHunting(b);
        plugin.botManager().markDirty();
    }

    /** Encerra a contagem sem dar resultado. */
    public void reset() {
        result = null;
        returnTicks = -1;
        botKills.clear();
        killerNames.clear();
        firstTrips.clear();
        sendEveryoneBack();
        plugin.botManager().markDirty();
    }

    /**
     * Conta a morte de um jogador e, se o modo manda eliminar, tira ele
     * da partida e pergunta ao modo se o placar fecha. A vítima precisa
     * ser alvo da caçada.
     */
    public void playerDied(GamePlayer victim, GameEntity killer) {
        if (!counting() || victim == null || !hunted(victim)) return;
        // Espectador que não foi eliminado nesta partida não conta.
        if (victim.gameMode() == GameMode.SPECTATOR
                && !outOfThisMatch().contains(victim.uuid())) return;

        playerDeaths++;
        lastDead = victim.name();

        Bot killerBot = plugin.botManager().byEntity(killer);
        if (killerBot != null) countKill(killerBot);

        Modes.Defeat defeat = plugin.settings().defeat.get();
        if (defeat.eliminates()) {
            // A record left over from a previous verdict (due) is replaced by a fresh one without
            // a place, so watch() captures the current place on respawn or join.
            Out old = out.get(victim.uuid());
            // Quem já está fora nesta partida mantém o registro que tem.
            if (old == null || old.due) out.put(victim.uuid(), new Out());
        }
        plugin.botManager().markDirty();

        // outOfThisMatch() skips due entries, so players still waiting to return from an earlier
        // verdict never count as eliminated here.
        if (deathEndsMatch(defeat, everyoneOut(huntedOnline(), outOfThisMatch()))) {
            end(Result.DEFEAT);
        } else if (defeat == Modes.Defeat.ALL_DIED) {
            Platform.server().broadcast(plugin.messages().prefixed("match.player-out",
                    Messages.p("player", victim.name()),
                    Messages.p("left", huntedAlive())));
        }
    }

    /** Conta a morte de um bot e credita o abate se quem matou foi um bot. */
    public void botDied(GameEntity killer) {
        if (!counting()) return;
        botDeaths++;
        Bot killerBot = plugin.botManager().byEntity(killer);
        if (killerBot != null) countKill(killerBot);
        plugin.botManager().markDirty();
    }

    /** Abate de bot, guardado pelo id junto com o nome do perfil. */
    private void countKill(Bot killer) {
        botKills.merge(killer.id(), 1, Integer::sum);
        killerNames.put(killer.id(), killer.profileName());
    }

    /** O Dragão do Fim morreu: é vitória, não importa quem matou. */
    public void dragonDied(GameEntity killer) {
        if (!counting()) return;
        dragonKiller = nameOf(killer);
        end(Result.VICTORY);
    }

    /** O jogador renasceu: o que devia vai voltar, o resto observa. */
    public void playerRespawned(GamePlayer p) {
        Out o = out.get(p.uuid());
        if (o == null) return;
        if (o.due) {
            // Nothing was captured for this player, so there is nothing to restore; the entry is
            // just dropped.
            if (o.pos == null) { out.remove(p.uuid()); plugin.botManager().markDirty(); }
            else sendBack(p, o);
        } else if (!o.watching) watch(p, o);
    }

    /**
     * Entrou no servidor estando fora: volta se a volta já foi marcada;
     * senão, se estiver vivo, passa a observar.
     */
    public void playerJoined(GamePlayer p) {
        Out o = out.get(p.uuid());
        if (o == null) return;
        if (o.due) sendBack(p, o);
        else if (!o.watching && !p.isDead()) watch(p, o);
    }

    /**
     * Põe o eliminado como espectador, guardando antes onde estava e o
     * modo de jogo que tinha. O pedido de modo pode ser recusado; então o
     * modo é conferido depois de pedir, e só conta como observando se colou.
     */
    private void watch(GamePlayer p, Out o) {
        if (o.pos == null) {
            // A player already in spectator is saved as SURVIVAL, so the return never leaves them
            // in spectator.
            o.mode = p.gameMode() == GameMode.SPECTATOR ? GameMode.SURVIVAL : p.gameMode();
            Place here = p.place();
            // A place without a world is stored as null; sendBack then skips the teleport and only
            // restores the mode.
            o.world = here.world() == null ? null : here.world().name();
            o.pos = here.pos();
            o.yaw = here.yaw();
            o.pitch = here.pitch();
            plugin.botManager().markDirty();
        }
        if (p.gameMode() != GameMode.SPECTATOR) {
            p.setGameMode(GameMode.SPECTATOR);
            if (p.gameMode() != GameMode.SPECTATOR) return; // recusou: tenta de novo
            plugin.messages().send(p, "match.spectating");
        }
        o.watching = true;
    }

    /**
     * Repete, a cada segundo, o pedido de espectador dos eliminados online
     * e vivos que ainda não estão observando.
     */
    private void retrySpectators() {
        for (Map.Entry<UUID, Out> e : new ArrayList<>(out.entrySet())) {
            Out o = e.getValue();
            // Only online players whose place is already captured and who are not yet watching are
            // retried. Entries without a place wait for playerRespawned or playerJoined.
            GamePlayer p = o.due || o.pos == null || o.watching ? null
                    : Platform.server().player(e.getKey());
            if (p != null && !p.isDead()) watch(p, o);
        }
    }

    public void tick() {
        // Counts 300 ticks down to 0, then goes back to -1 before sending everyone back. On that
        // tick the once-per-second retries are skipped.
        if (returnTicks > 0 && --returnTicks == 0) {
            returnTicks = -1;
            sendEveryoneBack();
        } else if (Platform.server().currentTick() % 20 == 0 && !out.isEmpty()) {
            retryReturns();
            retrySpectators();
        }

        // Confere também, fora das mortes, se todos os alvos online já estão fora.
        if (Platform.server().currentTick() % 20 == 0 && counting()
                && plugin.settings().defeat.get() == Modes.Defeat.ALL_DIED
                && everyoneOut(huntedOnline(), outOfThisMatch())) {
            // This also ends the match when the last living target logs off and only eliminated
            // targets remain online, with no death to trigger the check.
            end(Result.DEFEAT);
        }
    }

    /** Fecha a partida e torna o veredito público. */
    private void end(Result r) {
        // result is set first: counting() turns false, so deaths during the shutdown below are not
        // counted, and botsWon() already reflects this verdict.
        result = r;
        // Played time is frozen here. It goes into the summary and, after a restart, is read back
        // from "tempo".
        endedTicks = clock() - startClock;
        for (Bot b : plugin.botManager().allBots())
            maxPhase = Math.max(maxPhase, b.progression().phase());

        // Fim de jogo: para tudo que a fase e a pausa mantinham de pé.
        plugin.botManager().pause().reset();
        plugin.botManager().rings().cancelAll();
        policy().end();

        for (Bot b : plugin.botManager().aliveBots()) plugin.botManager().stopHunting(b, botsWon());
        plugin.botManager().cancelPortalArrivals();

        showTitle();
        broadcastSummary();

        if (!out.isEmpty()) {
            // 15 seconds at 20 ticks per second, so 300 ticks.
            returnTicks = RETURN_SECONDS * 20;
            for (UUID id : out.keySet()) {
                GamePlayer p = Platform.server().player(id);
                if (p != null) plugin.messages().send(p, "match.returning",
                        Messages.p("seconds", RETURN_SECONDS));
            }
        }
        plugin.botManager().markDirty();
    }

    private void showTitle() {
        Messages m = plugin.messages();
        Component title, subtitle;
        GameSound sound;
        if (result == Result.VICTORY) {
            title = m.get("match.victory-title");
            subtitle = dragonKiller == null ? m.get("match.victory-subtitle-unknown")
                    : m.get("match.victory-subtitle", Messages.p("player", dragonKiller));
            sound = Sounds.UI_TOAST_CHALLENGE_COMPLETE;
        } else {
            title = m.get("match.defeat-title");
            subtitle = m.get("match.defeat-subtitle");
            sound = Sounds.ENTITY_WITHER_DEATH;
        }
        // Fade in 0.5 s, stay 5 s, fade out 1 s.
        Title t = Title.title(title, subtitle,
                Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(5), Duration.ofSeconds(1)));
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            p.showTitle(t);
            p.playSound(p.position(), sound, SoundCategory.MASTER, 1.0f, 1.0f);
        }
    }

    private void broadcastSummary() {
        Messages m = plugin.messages();
        Component s1;
        if (result == Result.VICTORY) {
            s1 = dragonKiller == null ? m.prefixed("match.summary-victory-unknown")
                    : m.prefixed("match.summary-victory", Messages.p("player", dragonKiller));
        } else {
            // "-" when no player death was recorded in this match.
            s1 = m.prefixed("match.summary-defeat", Messages.p("player", lastDead == null ? "-" : lastDead));
        }
        Platform.server().broadcast(s1);
        // Ticks become whole seconds, e.g. 73 500 ticks gives 3675 s, shown as "1:01:15".
        Platform.server().broadcast(m.get("match.summary-stats",
                Messages.p("time", formatTime(endedTicks / 20)),
                Messages.p("playerdeaths", playerDeaths),
                Messages.p("botdeaths", botDeaths)));

        // null when no bot scored a kill, since topKiller ignores zero counts.
        UUID top = topKiller(botKills);
        if (top == null) {
            Platform.server().broadcast(m.get("match.summary-bots-no-kills",
                    Messages.p("phase", maxPhase)));
        } else {
            // O nome do perfil, se o bot ainda existe; senão, o nome
            // guardado no abate.
            Bot topBot = plugin.botManager().bot(top);
            String name = topBot != null ? topBot.profileName() : killerNames.getOrDefault(top, "-");
            Platform.server().broadcast(m.get("match.summary-bots",
                    Messages.p("phase", maxPhase),
                    Messages.p("bot", name),
                    Messages.p("kills", botKills.get(top))));
        }
    }

    /** Marca todo mundo fora para a rota de volta. */
    private void sendEveryoneBack() {
        // Os retornos rodam depois de percorrer o mapa, porque sendBack
        // tira entradas de out.
        Iterator<Map.Entry<UUID, Out>> it = out.entrySet().iterator();
        // Every entry is marked due, including offline players, who then return on playerJoined.
        // Dead players return on playerRespawned.
        List<Runnable> now = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<UUID, Out> e = it.next();
            Out o = e.getValue();
            o.due = true;
            GamePlayer p = Platform.server().player(e.getKey());
            if (p == null || o.pos == null) {
                // Offline ou morto: a volta fica pendente. Online, vivo e
                // sem posição guardada: não há nada a desfazer.
                if (p == null || p.isDead()) continue;
                it.remove();
                continue;
            }
            now.add(() -> sendBack(p, o));
        }
        now.forEach(Runnable::run);
        plugin.botManager().markDirty();
    }

    /** Devolve o jogador ao lugar e ao modo de jogo guardados. */
    private void sendBack(GamePlayer p, Out o) {
        // Nothing was captured, so there is only the entry to drop.
        if (o.pos == null) { out.remove(p.uuid()); plugin.botManager().markDirty(); return; }
        GameWorld w = o.world == null ? null : Platform.server().world(o.world);
        // && binds tighter than ||: with no world there is no teleport. Otherwise the teleport is
        // skipped only when already in that world within 1 block (squared distance < 1).
        boolean there = w == null || w.equals(p.world())
                && p.position().distanceToSqr(o.pos) < 1.0;
        // Teleporte ou modo recusados deixam a volta pendente para tentar de novo.
        if (!there && !p.teleport(new Place(w, o.pos, o.yaw, o.pitch))) return;
        // Records read without a mode fall back to SURVIVAL.
        GameMode mode = o.mode == null ? GameMode.SURVIVAL : o.mode;
        p.setGameMode(mode);
        // The entry stays in out, so retryReturns tries again on the next second.
        if (p.gameMode() != mode) return; // recusado: tenta de novo
        out.remove(p.uuid());
        plugin.messages().send(p, "match.back");
        plugin.botManager().markDirty();
    }

    /** Tenta de novo os retornos pendentes de quem está online. */
    private void retryReturns() {
        for (Map.Entry<UUID, Out> e : new ArrayList<>(out.entrySet())) {
            Out o = e.getValue();
            // Only ordered returns with a saved place are retried; the rest wait for join or
            // respawn.
            GamePlayer p = !o.due || o.pos == null ? null : Platform.server().player(e.getKey());
            if (p != null) sendBack(p, o);
        }
    }

    /**
     * Eliminated in the current match: entries whose return has not been ordered yet.
     */
    private List<UUID> outOfThisMatch() {
        List<UUID> ids = new ArrayList<>();
        for (Map.Entry<UUID, Out> e : out.entrySet())
            if (!e.getValue().due) ids.add(e.getKey());
        return ids;
    }

    /**
     * Alvos da caçada conectados agora. O espectador só entra na conta se
     * for dos que estão de fora nesta partida.
     */
    private List<UUID> huntedOnline() {
        List<UUID> eliminated = outOfThisMatch();
        List<UUID> ids = new ArrayList<>();
        for (GamePlayer p : Platform.server().onlinePlayers())
            if (hunted(p) && (p.gameMode() != GameMode.SPECTATOR || eliminated.contains(p.uuid())))
                ids.add(p.uuid());
        return ids;
    }

    private boolean hunted(GamePlayer p) {
        // The forced target counts as a target even when the policy does not list it as a
        // participant.
        return policy().isParticipant(p) || p.uuid().equals(plugin.botManager().forcedTarget());
    }

    /** Alvos que ainda estão na partida: vivos no mapa ou esperando a volta. */
    private int huntedAlive() {
        int n = 0;
        for (GamePlayer p : Platform.server().onlinePlayers()) {
            Out o = out.get(p.uuid());
            // Only online players count. A target whose return is pending (due) is still in play.
            if (hunted(p) && p.gameMode() != GameMode.SPECTATOR && (o == null || o.due)) n++;
        }
        return n;
    }

    /** Nome de quem esteve na outra ponta: o jogador, quem disparou o projétil, o bot. */
    private String nameOf(GameEntity e) {
        // For a projectile the shooter is credited; without a shooter the projectile itself is
        // looked up.
        if (e instanceof GameProjectile proj && proj.shooter() != null) e = proj.shooter();
        if (e instanceof GamePlayer p) return p.name();
        Bot b = plugin.botManager().byEntity(e);
        // null for anything that is neither a player nor a bot; the summary then uses the
        // "unknown" messages.
        return b == null ? null : b.profileName();
    }

    // Decisões puras — testáveis.

    /** A morte encerra a partida no modo de derrota dado? */
    public static boolean deathEndsMatch(Modes.Defeat defeat, boolean everyoneOut) {
        return switch (defeat) {
            case FIRST_DEATH -> true;
            case ALL_DIED -> everyoneOut;
            case NEVER -> false;
        };
    }

    /** Todos os alvos online estão fora? Sem ninguém online, a partida anda. */
    public static boolean everyoneOut(Collection<UUID> huntedOnline,
                                       Collection<UUID> out) {
        // With nobody online the result is false, so an empty server never loses by ALL_DIED.
        return !huntedOnline.isEmpty() && out.containsAll(huntedOnline);
    }

    public static String formatTime(long seconds) {
        // Negative input shows as 0:00. 125 gives "2:05", 3725 gives "1:02:05".
        long s = Math.max(0, seconds);
        long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /** O id com mais abates (primeiro encontrado, em caso de empate). */
    public static UUID topKiller(Map<UUID, Integer> kills) {
        UUID best = null;
        // Starting at 0 with a strict > means zero counts never win. A tie keeps whichever comes
        // first in the map's iteration order, which for a HashMap is not insertion order.
        int bestKills = 0;
        for (Map.Entry<UUID, Integer> e : kills.entrySet()) {
            if (e.getValue() > bestKills) { best = e.getKey(); bestKills = e.getValue(); }
        }
        return best;
    }

    /** É a primeira viagem desse jogador a essa dimensão nesta caçada? */
    public boolean firstTrip(UUID player, Dimension dimension) {
        // Marks the save dirty only when a new trip was recorded.
        boolean first = firstTrips.first(player, dimension);
        if (first) plugin.botManager().markDirty();
        return first;
    }

    // Estado.

    public void save(ConfigNode s) {
        // After a verdict, the frozen time and the return countdown are saved. During a match, the
        // played time so far is saved, and load rebuilds startClock from it.
        if (result != null) {
            s.set("resultado", result.name());
            s.set("tempo", endedTicks);
            s.set("volta-ticks", returnTicks);
        } else {
            s.set("tempo", clock() - startClock);
        }
        s.set("mortes-jogadores", playerDeaths);
        s.set("mortes-bots", botDeaths);
        s.set("fase-maxima", maxPhase);
        if (lastDead != null) s.set("ultimo-morto", lastDead);
        if (dragonKiller != null) s.set("matou-dragao", dragonKiller);
        // O nome vai junto para o abate continuar creditado mesmo sem o bot.
        for (Map.Entry<UUID, Integer> e : botKills.entrySet())
            s.set("abates." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, String> e : killerNames.entrySet())
            s.set("nomes-abates." + e.getKey(), e.getValue());
        if (!firstTrips.isEmpty()) s.set("viagens", firstTrips.save());
        saveOut(s);
    }

    /**
     * Grava os jogadores fora, com ou sem partida. A eliminação precisa
     * sobreviver ao reinício do servidor.
     */
    public void saveReturns(ConfigNode s) { saveOut(s); }

    /** Lê os jogadores fora e tenta devolvê-los já. */
    public void loadReturns(ConfigNode s) {
        out.clear();
        // s may be null when nothing was saved; the map then stays empty.
        if (s != null) readOut(s.section("fora"));
        // Everything loaded is marked due, including players eliminated in a running match, so
        // they are all restored.
        sendEveryoneBack();
    }

    private void saveOut(ConfigNode s) {
        for (Map.Entry<UUID, Out> e : out.entrySet()) {
            Out o = e.getValue();
            String k = "fora." + e.getKey();
            s.set(k + ".volta", o.due);
            // Without a place only the due flag is written. readOut uses the presence of "modo" to
            // tell whether a place was saved.
            if (o.pos == null) continue;
            s.set(k + ".modo", (o.mode == null ? GameMode.SURVIVAL : o.mode).name());
            // A null world is written as "" and read back as null.
            s.set(k + ".mundo", o.world == null ? "" : o.world);
            s.set(k + ".x", o.pos.x());
            s.set(k + ".y", o.pos.y());
            s.set(k + ".z", o.pos.z());
            s.set(k + ".yaw", (double) o.yaw);
            s.set(k + ".pitch", (double) o.pitch);
        }
    }

    public void load(ConfigNode s) {
        result = null;
        botKills.clear();
        killerNames.clear();
        firstTrips.clear();
        out.clear();
        returnTicks = -1;
        // No saved state: the clock starts from now.
        if (s == null) { startClock = clock(); return; }
        String r = s.getString("resultado");
        try {
            // An unknown result name leaves result null, so the match counts as running.
            result = r == null ? null : Result.valueOf(r);
        } catch (IllegalArgumentException ignored) {}
        long time = s.getLong("tempo", 0);
        endedTicks = result != null ? time : 0;
        // Example: 6000 played ticks saved and clock() now 100 give startClock = -5900, so clock()
        // - startClock continues from 6000.
        startClock = clock() - (result != null ? 0 : time);
        // The return countdown only makes sense after a verdict; otherwise it stays -1.
        returnTicks = result != null ? s.getInt("volta-ticks", -1) : -1;
        playerDeaths = s.getInt("mortes-jogadores", 0);
        botDeaths = s.getInt("mortes-bots", 0);
        maxPhase = s.getInt("fase-maxima", 0);
        lastDead = s.getString("ultimo-morto");
        dragonKiller = s.getString("matou-dragao");
        readKills(s.section("abates"));
        readKillerNames(s.section("nomes-abates"));
        firstTrips.load(s.getStringList("viagens"));
        readOut(s.section("fora"));
    }

    private void readKills(ConfigNode k) {
        if (k == null) return;
        for (String id : k.keys(false)) {
            // Keys that are not valid UUIDs are skipped.
            try { botKills.put(UUID.fromString(id), k.getInt(id, 0)); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    private void readKillerNames(ConfigNode n) {
        if (n == null) return;
        for (String id : n.keys(false)) {
            try { killerNames.put(UUID.fromString(id), n.getString(id, "-")); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    private void readOut(ConfigNode f) {
        if (f == null) return;
        for (String id : f.keys(false)) {
            ConfigNode n = f.section(id);
            if (n == null) continue;
            try {
                UUID uuid = UUID.fromString(id);
                Out o = new Out();
                o.due = n.getBoolean("volta", false);
                if (n.contains("modo")) {
                    // An invalid mode name or UUID throws IllegalArgumentException, and that entry
                    // is dropped whole.
                    o.mode = GameMode.valueOf(n.getString("modo", "SURVIVAL"));
                    String world = n.getString("mundo", "");
                    o.world = world.isEmpty() ? null : world;
                    o.pos = new Vec3(n.getDouble("x", 0), n.getDouble("y", 0),
                            n.getDouble("z", 0));
                    o.yaw = (float) n.getDouble("yaw", 0);
                    o.pitch = (float) n.getDouble("pitch", 0);
                }
                out.put(uuid, o);
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
