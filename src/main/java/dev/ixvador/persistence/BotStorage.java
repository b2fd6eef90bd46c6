/*
 * Persists bots, bot groups and an optional manhunt section in bots.yml inside the given data
 * folder. save builds a fresh ConfigNode tree and renders it to text. It skips text identical to
 * the last accepted save, then hands the text to write either inline or on the single writer
 * thread. write keeps only the newest sequence number and replaces the file through a temporary
 * sibling. load must run before saves matter: it sets the unreadable flag that blocks every later
 * save, then rebuilds groups and bots with per-field defaults. Items travel as Base64 of their
 * serialized bytes.
 */
package dev.ixvador.persistence;

import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.BotSnapshot;
import dev.ixvador.bot.Modes;
import dev.ixvador.bot.PersistentGear;
import dev.ixvador.bot.SkinData;
import dev.ixvador.config.upgrade.FileVersions;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.Platform;
import dev.ixvador.platform.YamlFiles;
import dev.ixvador.util.SafeFiles;
import dev.ixvador.util.Vec3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/** Reads and writes {@code bots.yml}; saves can run on a dedicated writer thread. */
public final class BotStorage {

    /** bots.yml versions; no migrations yet. */
    public static final FileVersions VERSIONS = new FileVersions("versao", 1, List.of());

    /**
     * Lists are always mutable ArrayLists; manhunt is null when the file is missing or unreadable.
     */
    public record LoadResult(List<BotSnapshot> bots, List<BotGroup> groups, ConfigNode manhunt) {
    }

    private final File file;
    private final Logger logger;
    private final YamlFiles yaml;
    /**
     * One thread runs queued saves in submission order; being a daemon, it does not keep the JVM
     * alive, so shutdown waits for pending writes.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IxvaDor-Salvamento");
        t.setDaemon(true);
        return t;
    });
    /**
     * Text of the last accepted save, compared in save to skip duplicates; volatile because write,
     * possibly on the writer thread, resets it to null after a failed write.
     */
    private volatile String lastWritten;
    /**
     * Incremented once per non-duplicate save; writtenSeq holds the highest sequence write has
     * accepted and is only touched inside the synchronized write.
     */
    private long saveSeq;
    private long writtenSeq;
    // The file exists but can't be read: never save (as it would be overwriting the bots).
    private volatile boolean unreadable;

    public BotStorage(File dataFolder, Logger logger, YamlFiles yaml) {
        this.file = new File(dataFolder, "bots.yml");
        this.logger = logger;
        this.yaml = yaml;
    }

    /** Saves the registry. {@code manhunt}, when given, fills the {@code manhunt} section. */
    public void save(List<BotSnapshot> bots, List<BotGroup> groups, Consumer<ConfigNode> manhunt, boolean async) {
        // An unreadable file is not overwritten: the bots must be saved, not destroyed.
        if (unreadable) return;
        ConfigNode y = yaml.create();
        // The version key is written on every save, so a file loaded at an older or newer version
        // is rewritten at VERSIONS.latest().
        y.set(VERSIONS.key(), VERSIONS.latest());
        if (manhunt != null) manhunt.accept(y.createSection("manhunt"));
        for (BotGroup g : groups) {
            // The section key is the name lowercased with dots turned into underscores, so
            // "Team.A" becomes "grupos.team_a"; the exact name is kept under "nome" and read back
            // from there.
            ConfigNode s = y.createSection("grupos." + key(g.name()));
            s.set("nome", g.name());
            s.set("papel", g.role().name());
            s.set("rastrear-jogadores", g.trackPlayers());
            s.set("inimigos", new ArrayList<>(g.enemies()));
            // The list is written only when the group has a restriction, so load can tell a null
            // restriction (key absent) apart from an empty set.
            if (g.allowedMobTargets() != null) {
                List<String> mobs = new ArrayList<>();
                for (EntityKind t : g.allowedMobTargets()) mobs.add(t.name());
                s.set("mobs-permitidos", mobs);
            }
            if (g.spawnpoint() != null) {
                s.set("spawnpoint.mundo", g.spawnWorld());
                s.set("spawnpoint.x", g.spawnpoint().x());
                s.set("spawnpoint.y", g.spawnpoint().y());
                s.set("spawnpoint.z", g.spawnpoint().z());
            }
        }
        for (BotSnapshot b : bots) {
            // The UUID string becomes the key; load parses it back with UUID.fromString.
            ConfigNode s = y.createSection("bots." + b.id());
            s.set("nome", b.name());
            s.set("nome-visivel", b.visualName());
            // Skin data is stored only when valid; load restores a skin only when "skin.valor" is
            // a string.
            if (b.skin() != null && b.skin().valid()) {
                s.set("skin.valor", b.skin().value());
                s.set("skin.assinatura", b.skin().signature());
            }
            s.set("mundo", b.world());
            s.set("x", b.x());
            s.set("y", b.y());
            s.set("z", b.z());
            s.set("yaw", b.yaw());
            s.set("pitch", b.pitch());
            s.set("vida", b.health());
            s.set("fome", b.food());
            s.set("saturacao", b.saturation());
            s.set("dificuldade", b.difficulty().name());
            s.set("fase", b.phase());
            s.set("progressao", b.progressionEnabled());
            List<String> inv = new ArrayList<>();
            // Null or empty items encode to "", which decode turns back into GameItem.empty().
            for (GameItem it : b.inventory()) inv.add(encode(it));
            s.set("inventario", inv);
            s.set("equipamento.mao", encode(b.mainHand()));
            s.set("equipamento.mao-secundaria", encode(b.offHand()));
            s.set("equipamento.cabeca", encode(b.head()));
            s.set("equipamento.peito", encode(b.chest()));
            s.set("equipamento.pernas", encode(b.legs()));
            s.set("equipamento.pes", encode(b.feet()));
            PersistentGear g = b.gear();
            s.set("persistente.espada", encode(g.sword()));
            s.set("persistente.picareta", encode(g.pickaxe()));
            s.set("persistente.cabeca", encode(g.head()));
            s.set("persistente.peito", encode(g.chest()));
            s.set("persistente.pernas", encode(g.legs()));
            s.set("persistente.pes", encode(g.feet()));
            s.set("grupo", b.group());
            s.set("alvo", b.target() == null ? null : b.target().toString());
            s.set("renascer", b.shouldRespawn());
            s.set("cavalo-bloqueado-ticks", b.horseBlockedTicksLeft());
            s.set("totem", b.totemAvailable());
            s.set("agressividade", b.aggression());
            s.set("abates", b.kills());
            s.set("vivo", b.alive());
        }
        String text = yaml.saveToString(y);
        // An unchanged registry produces identical text, so repeated saves with no change cost no
        // disk write and take no sequence number.
        if (text.equals(lastWritten)) return;
        lastWritten = text;
        // The sequence is taken on the calling thread, so it reflects call order even when sync
        // and async saves mix.
        long seq = ++saveSeq;
        if (async) writer.execute(() -> write(seq, text));
        else write(seq, text);
    }

    /**
     * Synchronized so an inline save and the writer thread never write the file at the same time,
     * and so saveSeq comparisons against writtenSeq are consistent.
     */
    private synchronized void write(long seq, String text) {
        // Only the most recent save is written, even with the dedicated thread.
        if (seq <= writtenSeq) return;
        // Set before the attempt: after saves 3 and then 2 are handed in, 2 is skipped once 3 is
        // written, even if 3 failed.
        writtenSeq = seq;
        try {
            Path target = file.toPath();
            Files.createDirectories(target.getParent());
            // The temporary file sits next to bots.yml, in the directory just created.
            Path tmp = target.resolveSibling("bots.yml.tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            // Written to a temporary file first, then moved over bots.yml.
            SafeFiles.replace(tmp, target);
        } catch (IOException e) {
            // Only the message is logged; the exception itself is not rethrown, so callers of save
            // never see I/O errors.
            logger.warning("Could not save bots.yml: " + e.getMessage());
            // The file does not hold this content, so the next save must write again.
            lastWritten = null;
        }
    }

    public LoadResult load() {
        List<BotSnapshot> bots = new ArrayList<>();
        List<BotGroup> groups = new ArrayList<>();
        // A missing file is a first run: empty result, and unreadable stays false so saving is
        // allowed.
        if (!file.exists()) return new LoadResult(bots, groups, null);
        ConfigNode y = yaml.load(file);
        // Unreadable file: the bots are not loaded, and saving is disabled so the file is not
        // overwritten until it is fixed and the server restarted.
        unreadable = FileVersions.unreadable(y, file);
        if (unreadable) {
            logger.warning("bots.yml can't be read (see the error above): no bots are restored, "
                    + "and it isn't overwritten until it is fixed and the server restarts.");
            return new LoadResult(bots, groups, null);
        }
        int version = VERSIONS.versionOf(y);
        // A newer file is read without upgrade; an older or equal one is upgraded in memory before
        // any section is read.
        if (version > VERSIONS.latest()) {
            // Newer version (downgrade): reads what it understands; the first
            // save rewrites the file in the format it understands.
            logger.warning("bots.yml is from a newer IxvaDor (version " + version + "; this one reads "
                    + VERSIONS.latest() + "): what can be read is loaded, and the file is written in this version's format.");
        } else VERSIONS.upgrade(y);
        ConfigNode gs = y.section("grupos");
        if (gs != null) {
            for (String k : gs.keys(false)) {
                ConfigNode s = gs.section(k);
                if (s == null) continue;
                // The stored display name is preferred; the lowercased key is only a fallback.
                BotGroup g = new BotGroup(s.getString("nome", k));
                try {
                    // A missing role defaults to HUNTER, and an unknown role name also falls back
                    // to HUNTER instead of dropping the group.
                    g.setRole(Modes.BotRole.valueOf(s.getString("papel", "HUNTER")));
                } catch (IllegalArgumentException ignored) {
                    g.setRole(Modes.BotRole.HUNTER);
                }
                g.setTrackPlayers(s.getBoolean("rastrear-jogadores", true));
                for (String e : s.getStringList("inimigos")) g.addEnemy(e);
                // Names EntityKind.find does not recognise are dropped, so a list of only unknown
                // names yields an empty restriction rather than none.
                if (s.isList("mobs-permitidos")) {
                    Set<EntityKind> types = new HashSet<>();
                    for (String m : s.getStringList("mobs-permitidos")) {
                        EntityKind kind = EntityKind.find(m);
                        if (kind != null) types.add(kind);
                    }
                    g.setAllowedMobTargets(types);
                }
                if (s.isSection("spawnpoint")) {
                    // Missing coordinates default to 0.0; the world may be null if
                    // "spawnpoint.mundo" is absent.
                    g.setSpawnpoint(s.getString("spawnpoint.mundo"), new Vec3(
                            s.getDouble("spawnpoint.x", 0.0),
                            s.getDouble("spawnpoint.y", 0.0),
                            s.getDouble("spawnpoint.z", 0.0)));
                }
                groups.add(g);
            }
        }
        ConfigNode bs = y.section("bots");
        if (bs != null) {
            for (String k : bs.keys(false)) {
                ConfigNode s = bs.section(k);
                if (s == null) continue;
                try {
                    // A key that is not a UUID throws here and is handled by the same per-bot
                    // catch as a bad field.
                    bots.add(readBot(UUID.fromString(k), s));
                } catch (RuntimeException e) {
                    // A single corrupt entry does not invalidate the other bots.
                    logger.warning("Invalid saved bot (" + k + "): " + e.getMessage());
                }
            }
        }
        return new LoadResult(bots, groups, y.section("manhunt"));
    }

    private static BotSnapshot readBot(UUID id, ConfigNode s) {
        // The signature may be null when only the value is stored.
        SkinData skin = s.isString("skin.valor")
                ? new SkinData(s.getString("skin.valor"), s.getString("skin.assinatura"))
                : null;
        List<GameItem> inv = new ArrayList<>();
        for (String e : s.getStringList("inventario")) inv.add(decode(e));
        // Each persistent-gear slot decodes independently, so one corrupt item becomes empty
        // without losing the bot.
        PersistentGear gear = new PersistentGear(
                decode(s.getString("persistente.espada")),
                decode(s.getString("persistente.picareta")),
                decode(s.getString("persistente.cabeca")),
                decode(s.getString("persistente.peito")),
                decode(s.getString("persistente.pernas")),
                decode(s.getString("persistente.pes")));
        String target = s.getString("alvo");
        // An unrecognised difficulty that parses to null falls back to TERMINATOR in the
        // constructor call below.
        BotDifficulty diff = BotDifficulty.parse(s.getString("dificuldade", "TERMINATOR"));
        // The visible name falls back to the stored name, then to "Bot". Health defaults to 20.0,
        // food to 20 and saturation to 5.0, and the phase to 1; respawn, progression, totem and
        // alive default to true.
        return new BotSnapshot(id, s.getString("nome", "Bot"), s.getString("nome-visivel", s.getString("nome", "Bot")),
                skin, s.getString("mundo"), s.getDouble("x", 0.0), s.getDouble("y", 0.0), s.getDouble("z", 0.0),
                (float) s.getDouble("yaw", 0.0), (float) s.getDouble("pitch", 0.0),
                s.getDouble("vida", 20.0), s.getInt("fome", 20), (float) s.getDouble("saturacao", 5.0),
                diff == null ? BotDifficulty.TERMINATOR : diff, s.getInt("fase", 1), s.getBoolean("progressao", true),
                inv,
                decode(s.getString("equipamento.mao")), decode(s.getString("equipamento.mao-secundaria")),
                decode(s.getString("equipamento.cabeca")), decode(s.getString("equipamento.peito")),
                decode(s.getString("equipamento.pernas")), decode(s.getString("equipamento.pes")),
                gear, s.getString("grupo"), target == null ? null : UUID.fromString(target),
                s.getBoolean("renascer", true), s.getLong("cavalo-bloqueado-ticks", 0L),
                s.getBoolean("totem", true), s.getInt("agressividade", 0), s.getInt("abates", 0),
                s.getBoolean("vivo", true));
    }

    private static String key(String name) {
        // Locale.ROOT keeps lowercasing independent of the server locale, so the same name always
        // maps to the same key.
        return name.toLowerCase(Locale.ROOT).replace('.', '_');
    }

    private static String encode(GameItem s) {
        if (s == null || s.isEmpty()) return "";
        // Bytes come from the item's own serialize and are read back by
        // Platform.server().deserializeItem in decode.
        return Base64.getEncoder().encodeToString(s.serialize());
    }

    private static GameItem decode(String b64) {
        // Null covers keys absent from the file; "" covers slots saved as empty.
        if (b64 == null || b64.isEmpty()) return GameItem.empty();
        try {
            // Invalid Base64 or a failed deserialization throws a RuntimeException, which is
            // turned into an empty item.
            return Platform.server().deserializeItem(Base64.getDecoder().decode(b64));
        } catch (RuntimeException e) {
            return GameItem.empty();
        }
    }

    public void shutdown() {
        // Queued saves still run; the method returns after at most 5 seconds even if some are
        // unfinished, and preserves the interrupt flag if interrupted.
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
