package dev.ixvador.config;

import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.bot.Modes.Defeat;
import dev.ixvador.bot.Modes.GearPersistence;
import dev.ixvador.bot.Modes.GlowColor;
import dev.ixvador.bot.Modes.LateJoin;
import dev.ixvador.bot.Modes.PathMode;
import dev.ixvador.bot.Modes.PearlDimension;
import dev.ixvador.bot.Modes.PlayerListMode;
import dev.ixvador.bot.Modes.RingCenter;
import dev.ixvador.bot.Modes.SpawnMode;
import dev.ixvador.bot.Modes.TargetMode;
import dev.ixvador.config.Setting.Bool;
import dev.ixvador.config.Setting.Category;
import dev.ixvador.config.Setting.Dbl;
import dev.ixvador.config.Setting.Enumerated;
import dev.ixvador.config.Setting.Int;
import dev.ixvador.config.Setting.Text;
import dev.ixvador.config.upgrade.FileVersions;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.EntityKind;
import dev.ixvador.platform.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Registry of the plugin's typed options. To add one:
 *
 * <ol>
 * <li>Declare a field built with the generic helpers below (each one registers
 * the option in the canonical order): {@code bool}, {@code integer},
 * {@code dbl}, or {@code choice} for a {@link Choice} enum value.</li>
 * <li>Use the returned {@link Setting} anywhere in the plugin:
 * {@code settings.respawn.on()},
 * {@code settings.pearlDimension.get()},
 * {@code settings.ringRadius.value()}.</li>
 * </ol>
 *
 * {@link #load}, {@link #save} and the legacy importer already work from this
 * registry.
 */
public final class Settings {

    /**
     * These paths are deleted on every save, whatever they hold.
     */
    private static final List<String> REMOVED_PATHS = List.of(
            "manhunt.liberar-ao-sair-da-roda");
    // Top-level sections of the old Portuguese layout; any of them marks a file as legacy.
    private static final List<String> LEGACY_SECTIONS = List.of(
            "geral", "combate", "mobilidade", "taticas", "aparencia");

    // ---- Registro das opções (ordem canônica = ordem do arquivo) ----

    private final Map<String, Setting<?>> byKey = new LinkedHashMap<>();

    // Legacy values from the Portuguese era, mapped to today's values so an
    // old config.yml loads without the user having to rewrite every line.
    static final Map<String, String> LEGACY_VALUES = Map.ofEntries(
            Map.entry("sim", "true"), Map.entry("s", "true"), Map.entry("ligado", "true"), Map.entry("ativado", "true"),
            Map.entry("nao", "false"), Map.entry("não", "false"), Map.entry("n", "false"), Map.entry("desligado", "false"), Map.entry("desativado", "false"),
            Map.entry("facil", "easy"), Map.entry("fácil", "easy"), Map.entry("medio", "medium"), Map.entry("médio", "medium"), Map.entry("dificil", "hard"), Map.entry("difícil", "hard"),
            Map.entry("automatico", "auto"), Map.entry("automático", "auto"), Map.entry("fixo", "manual"),
            Map.entry("cacado", "hunted"), Map.entry("caçado", "hunted"),
            Map.entry("protegido", "protected"), Map.entry("protecao", "protected"), Map.entry("proteção", "protected"),
            Map.entry("fora", "out"), Map.entry("ignorado", "out"),
            Map.entry("desligada", "off"), Map.entry("nenhuma", "off"),
            Map.entry("permitidos", "allowlist"), Map.entry("bloqueados", "blocklist"),
            Map.entry("perto", "closest"), Map.entry("proximo", "closest"),
            Map.entry("dividir", "equal"), Map.entry("igual", "equal"),
            Map.entry("longe", "farthest"),
            Map.entry("ambas", "both"));

    // ---- Geral ----

    /**
     * Interface language. Its options come from a supplier (see
     * {@link #setLanguages}), so the list is read on demand rather than fixed
     * at startup.
     */
    public final Text language = register(new Text("general.language", null, "language",
            Category.GENERAL, "en", () -> this.languages.get()));

    /**
     * Arguments: current path, old Portuguese path, /manhunt config key, category, default.
     * Declaration order is the order options are written in the file.
     */
    public final Bool tabList = bool("general.tab-list", "geral.tab-list", "tablist", Category.GENERAL, true);
    public final Bool joinLeaveMessages = bool("general.join-leave-messages", "geral.mensagens-entrada-saida", "joinmessages", Category.GENERAL, true);
    public final Bool deathMessages = bool("general.death-messages", "geral.mensagens-morte", "deathmessages", Category.GENERAL, true);
    public final Bool countInServerList = bool("general.count-in-server-list", "geral.contar-na-lista-de-servidores", "serverlistcount", Category.GENERAL, true);
    public final Bool replaceListCommand = bool("general.include-in-list-command", "geral.incluir-no-comando-list", "listcommand", Category.GENERAL, true);
    public final Bool respectPvp = bool("general.respect-disabled-pvp", "geral.respeitar-pvp-desligado", "respectpvp", Category.GENERAL, false);
    public final Bool skinFallbackUpload = bool("general.mineskin-fallback-skin", "geral.skin-robo-mineskin", "mineskin", Category.GENERAL, true);

    /**
     * No legacy path: the old layout had no such key.
     */
    public final Bool updateCheck = bool("general.update-check", null, "updatecheck", Category.GENERAL, true);

    // ---- Stats ----

    public static final String STATISTICS_PATH = "faststats.statistics";
    /**
     * Both stats paths are public and static because readBeforeStart reads them before any
     * Settings instance exists.
     */
    public static final String ERROR_REPORTS_PATH = "faststats.error-reports";

    /** Anonymous usage statistics (FastStats). */
    public final Bool statistics = bool(STATISTICS_PATH, null, "statistics", Category.GENERAL, true);
    /** Anonymous error reports (FastStats). */
    public final Bool errorReports = bool(ERROR_REPORTS_PATH, null, "errorreports", Category.GENERAL, true);

    // ---- Bots ----

    public final Dbl botHealth = dbl("bots.max-health", "bots.vida-maxima", "bothealth", Category.BOTS, 20.0, 1.0, 500.0, 1.0);
    public final Bool botInvincible = bool("bots.invincible", "bots.invenciveis", "botinvincible", Category.BOTS, false);
    public final Bool respawn = bool("bots.respawn", "bots.respawn", "respawn", Category.BOTS, true);
    public final Bool persistentBots = bool("bots.persistent", "bots.persistentes", "persistentbots", Category.BOTS, true);
    public final Bool dropInventory = bool("bots.drop-inventory", "bots.dropar-inventario", "dropinventory", Category.BOTS, true);
    public final Enumerated<GearPersistence> gearPersistence = choice("bots.gear-persistence", "bots.persistencia-equipamento", "gearpersistence", Category.BOTS, GearPersistence.class, GearPersistence.KEEP_ON_RESPAWN_NO_DROP);
    /**
     * dbl takes default, min, max, step: here 1.0 within 0.1 to 5.0 in steps of 0.1.
     */
    public final Dbl phaseMultiplier = dbl("bots.phase-duration-multiplier", "bots.multiplicador-duracao-fase", "phasemultiplier", Category.BOTS, 1.0, 0.1, 5.0, 0.1);
    public final Enumerated<BotDifficulty> defaultDifficulty = choice("bots.default-difficulty", "bots.dificuldade-padrao", "defaultdifficulty", Category.BOTS, BotDifficulty.class, BotDifficulty.TERMINATOR);
    public final Bool autoEat = bool("bots.auto-eat", "bots.comer-automaticamente", "autoeat", Category.BOTS, true);
    public final Bool autoGapple = bool("bots.auto-golden-apple", "bots.maca-dourada-automatica", "autogapple", Category.BOTS, true);
    public final Bool fireWaterEscape = bool("bots.extinguish-with-water", "bots.fugir-do-fogo-com-agua", "firewaterescape", Category.BOTS, true);
    public final Bool mobsAttackBots = bool("bots.mobs-attack-bots", "bots.mobs-atacam-bots", "mobsattackbots", Category.BOTS, true);
    /**
     * integer takes default, min, max with no step: 0 to 200 ms here.
     */
    public final Int aimSmoothness = integer("bots.aim-smoothness-ms", "bots.suavidade-mira-ms", "aimsmoothness", Category.BOTS, 0, 0, 200);

    // ---- Combate ----

    public final Dbl targetPriority = dbl("combat.target-priority", "combate.prioridade-alvo", "targetpriority", Category.COMBAT, 2.0, -5.0, 5.0, 0.5);
    public final Enumerated<TargetMode> targetMode = choice("combat.target-mode", "combate.modo-alvo", "targetmode", Category.COMBAT, TargetMode.class, TargetMode.EQUAL_BOTS_PER_PLAYER);
    public final Bool allowTrident = bool("combat.trident", "combate.tridente", "allowtrident", Category.COMBAT, true);
    public final Bool allowCrossbow = bool("combat.crossbow", "combate.besta", "allowcrossbow", Category.COMBAT, true);
    public final Bool allowSpear = bool("combat.mounted-spear", "combate.lanca-a-cavalo", "allowspear", Category.COMBAT, true);
    public final Dbl projInaccuracy = dbl("combat.projectile-inaccuracy", "combate.imprecisao-projeteis", "projinaccuracy", Category.COMBAT, 1.0, 0.0, 2.0, 0.1);
    public final Dbl humanize = dbl("combat.humanization", "combate.humanizacao", "humanize", Category.COMBAT, 0.0, 0.0, 1.0, 0.1);

    // Melee naturalness sliders.
    public final Dbl meleeMissChance = dbl("combat.melee-miss-chance", "combate.chance-errar-golpe", "meleemisschance", Category.COMBAT, 0.12, 0.0, 0.6, 0.02);
    public final Dbl meleeDelayJitter = dbl("combat.melee-delay-jitter", "combate.atraso-aleatorio-golpe", "meleedelayjitter", Category.COMBAT, 4.0, 0.0, 12.0, 1.0);
    public final Dbl meleeReachVariance = dbl("combat.melee-reach-variance", "combate.variacao-alcance", "meleereachvariance", Category.COMBAT, 0.35, 0.0, 1.5, 0.05);
    public final Dbl meleeAimOffset = dbl("combat.melee-aim-offset", "combate.desvio-mira", "meleeaimoffset", Category.COMBAT, 0.25, 0.0, 1.5, 0.05);
    public final Dbl meleeSpamVariance = dbl("combat.melee-rhythm-variance", "combate.variacao-ritmo-golpes", "meleespamvariance", Category.COMBAT, 3.0, 0.0, 10.0, 0.5);

    // ---- Mobilidade ----

    public final Bool allowTowering = bool("mobility.towering", "mobilidade.construir-torres", "allowtowering", Category.MOBILITY, true);
    public final Bool allowPearl = bool("mobility.ender-pearls", "mobilidade.perolas", "allowpearl", Category.MOBILITY, true);
    public final Dbl pearlCooldownMult = dbl("mobility.pearl-cooldown-multiplier", "mobilidade.multiplicador-recarga-perola", "pearlcooldownmult", Category.MOBILITY, 1.0, 0.1, 5.0, 0.1);
    public final Enumerated<PearlDimension> pearlDimension = choice("mobility.pearl-dimension", "mobilidade.dimensao-perolas", "pearldimension", Category.MOBILITY, PearlDimension.class, PearlDimension.NETHER_ONLY);
    public final Bool allowHorse = bool("mobility.horses", "mobilidade.cavalos", "allowhorse", Category.MOBILITY, true);
    public final Bool allowBoat = bool("mobility.boats", "mobilidade.barcos", "allowboat", Category.MOBILITY, true);
    public final Bool useElytra = bool("mobility.elytra", "mobilidade.elytra", "allowelytra", Category.MOBILITY, false);
    public final Bool allowRedistribution = bool("mobility.redistribute", "mobilidade.redistribuir", "allowredistribution", Category.MOBILITY, true);
    public final Dbl redistDistance = dbl("mobility.redistribute-distance", "mobilidade.distancia-redistribuicao", "redistdistance", Category.MOBILITY, 200.0, 20.0, 500.0, 10.0);
    /**
     * If the minimum ends up above the maximum, load raises the maximum to match. For example, min
     * 90 and max 60 becomes 90/90.
     */
    public final Int minNetherDelay = integer("mobility.min-dimension-delay-seconds", "mobilidade.atraso-min-dimensao-segundos", "minnetherdelay", Category.MOBILITY, 30, 0, 600);
    /**
     * The range is 0 to 600 seconds, the same as the minimum's, so the raised value always stays
     * in range.
     */
    public final Int maxNetherDelay = integer("mobility.max-dimension-delay-seconds", "mobilidade.atraso-max-dimensao-segundos", "maxnetherdelay", Category.MOBILITY, 60, 0, 600);

    // ---- Pathfinding ----

    public final Enumerated<PathMode> pathMode = choice("pathfinding.mode", "pathfinding.modo", "pathmode", Category.PATHFINDING, PathMode.class, PathMode.ASTAR);
    public final Dbl greediness = dbl("pathfinding.greediness", "pathfinding.gulosidade", "pathgreediness", Category.PATHFINDING, 1.5, 1.0, 10.0, 0.1);
    /**
     * The node limit ranges from 50 to 5000, with a default of 2500.
     */
    public final Int nodeCap = integer("pathfinding.node-limit", "pathfinding.limite-nos", "pathnodes", Category.PATHFINDING, 2500, 50, 5000);
    public final Bool dynamicNodes = bool("pathfinding.dynamic-node-limit", "pathfinding.limite-dinamico", "pathdynamicnodes", Category.PATHFINDING, true);
    public final Bool fallbackDumb = bool("pathfinding.dumb-fallback", "pathfinding.fallback-dumb", "pathfallback", Category.PATHFINDING, true);
    public final Bool asyncPaths = bool("pathfinding.async", "pathfinding.assincrono", "pathasync", Category.PATHFINDING, true);
    public final Bool debugPaths = bool("pathfinding.debug-particles", "pathfinding.debug-particulas", "pathdebug", Category.PATHFINDING, false);

    // ---- Táticas ----

    public final Bool caveAmbush = bool("tactics.cave-ambush", "taticas.emboscada-caverna", "caveambush", Category.TACTICS, true);
    public final Int caveAmbushCooldown = integer("tactics.cave-ambush-cooldown-seconds", "taticas.recarga-emboscada-caverna-segundos", "caveambushcooldown", Category.TACTICS, 1, 0, 3600);
    public final Bool autoCapacities = bool("tactics.auto-abilities", "taticas.capacidades-automaticas", "autocapacities", Category.TACTICS, false);
    public final Bool fireworkCrossbow = bool("tactics.firework-crossbow", "taticas.besta-com-fogos", "fireworkcrossbow", Category.TACTICS, false);
    public final Bool bowPressure = bool("tactics.bow-pressure", "taticas.pressao-de-arco", "bowpressure", Category.TACTICS, true);
    public final Bool silentDeaths = bool("tactics.silent-deaths", "taticas.mortes-silenciosas", "silentdeaths", Category.TACTICS, true);
    public final Bool portalEntrance = bool("tactics.portal-entrance", "taticas.entrada-por-portal", "portalentrance", Category.TACTICS, true);

    // ---- Manhunt ----

    public final Enumerated<SpawnMode> spawnMode = choice("manhunt.spawn-mode", "manhunt.modo-spawn", "spawnmode", Category.MANHUNT, SpawnMode.class, SpawnMode.MANHUNT);
    public final Int startCountdown = integer("manhunt.countdown-seconds", "manhunt.contagem-segundos", "countdown", Category.MANHUNT, 20, 0, 600);
    public final Bool countdownOnLeave = bool("manhunt.countdown-on-ring-leave", "manhunt.contagem-ao-sair-da-roda", "countdownonleave", Category.MANHUNT, true);
    public final Bool countdownInvulnerable = bool("manhunt.invulnerable-during-countdown", "manhunt.invulneravel-na-contagem", "countdowninvulnerable", Category.MANHUNT, true);
    public final Dbl ringRadius = dbl("manhunt.ring-radius", "manhunt.raio-roda", "ringradius", Category.MANHUNT, 0.0, 0.0, 64.0, 1.0);
    public final Enumerated<RingCenter> ringCenter = choice("manhunt.ring-center", "manhunt.centro-roda", "ringcenter", Category.MANHUNT, RingCenter.class, RingCenter.AUTO);
    public final Enumerated<LateJoin> lateJoin = choice("manhunt.late-join", "manhunt.quem-entra-no-meio", "latejoin", Category.MANHUNT, LateJoin.class, LateJoin.PROTECTED);
    /**
     * Defeat has no legacy path, so the old layout can't supply it.
     */
    public final Enumerated<Defeat> defeat = choice("manhunt.defeat", null, "defeat", Category.MANHUNT, Defeat.class, Defeat.ALL_DIED);

    /** Which players {@link #listAllows} lets through: everyone under {@code off}, only the listed
     * players under {@code allowlist}, everyone but the listed ones under {@code blocklist}. */
    public final Enumerated<PlayerListMode> playerListMode = choice("manhunt.player-list-mode", "manhunt.lista-modo", "playerlistmode", Category.MANHUNT, PlayerListMode.class, PlayerListMode.OFF);

    // ---- Aparência ----

    public final Bool glowHunters = bool("appearance.glow-hunters", "aparencia.brilho-cacadores", "glowhunters", Category.APPEARANCE, false);
    public final Enumerated<GlowColor> glowHuntersColor = choice("appearance.glow-hunters-color", "aparencia.cor-brilho-cacadores", "glowhunterscolor", Category.APPEARANCE, GlowColor.class, GlowColor.RED);
    public final Bool glowEscapers = bool("appearance.glow-escapers", "aparencia.brilho-fugitivos", "glowescapers", Category.APPEARANCE, false);
    public final Enumerated<GlowColor> glowEscapersColor = choice("appearance.glow-escapers-color", "aparencia.cor-brilho-fugitivos", "glowescaperscolor", Category.APPEARANCE, GlowColor.class, GlowColor.AQUA);
    public final Bool showNameTag = bool("appearance.show-name-tag", "aparencia.mostrar-nome", "nametag", Category.APPEARANCE, true);

    // ---------------------------------------------------------------- Motor

    private Bool bool(String path, String legacy, String key, Category c, boolean def) {
        return register(new Bool(path, legacy, key, c, def));
    }

    private Int integer(String path, String legacy, String key, Category c, int def, int min, int max) {
        return register(new Int(path, legacy, key, c, def, min, max));
    }

    private Dbl dbl(String path, String legacy, String key, Category c, double def, double min, double max, double step) {
        return register(new Dbl(path, legacy, key, c, def, min, max, step));
    }

    /**
     * The type must be an enum that also implements Choice.
     */
    private <E extends Enum<E> & Choice> Enumerated<E> choice(String path, String legacy, String key, Category c, Class<E> type, E def) {
        return register(new Enumerated<>(path, legacy, key, c, type, def));
    }

    /**
     * Every option field calls this while the object is still being built, so byKey must be
     * declared above all of them, because field initializers run in textual order. Insertion order
     * is the canonical file order. Keys must be unique: a second put with the same key keeps the
     * first one's position in the map, but replaces its entry, so the earlier Setting would stop
     * being loaded and saved while its field still points at it.
     */
    private <S extends Setting<?>> S register(S s) {
        byKey.put(s.key(), s);
        return s;
    }

    /** Option by its /manhunt config key; {@code null} if it does not exist. */
    public Setting<?> byKey(String key) {
        // The lookup is lower-cased and trimmed, so "RingRadius " finds ringradius. This only
        // works because every key is registered in lower case. A null key throws.
        return byKey.get(key.toLowerCase(Locale.ROOT).trim());
    }

    /** Every option, in the canonical order. */
    public Collection<Setting<?>> all() {
        // This is a read-only view of the registry, not a copy: it follows the map's insertion
        // order.
        return Collections.unmodifiableCollection(byKey.values());
    }

    /**
     * Builds a new list on every call, in canonical order. It is empty for a category with no
     * options.
     */
    public List<Setting<?>> inCategory(Category category) {
        List<Setting<?>> out = new ArrayList<>();
        for (Setting<?> s : byKey.values()) {
            if (s.category() == category) out.add(s);
        }
        return out;
    }

    // ---- Values kept outside the option registry ----

    public void setLanguages(Supplier<List<String>> languages) {
        this.languages = languages;
    }

    /**
     * The language option's supplier reads this field on every call rather than capturing it once,
     * so a later setLanguages call changes the offered list without rebuilding the option.
     */
    private volatile Supplier<List<String>> languages = () -> Messages.BUNDLED_LANGUAGES;

    /** Mob types listed under bots.mobs-that-ignore-bots. */
    public Set<EntityKind> excludedMobs() {
        return excludedMobs;
    }

    /**
     * Empty until the first load. It is replaced only as a whole, never changed in place.
     */
    private volatile Set<EntityKind> excludedMobs = Set.of();

    /** The configured hunt-ring point, or {@code null} when none is set. */
    public RingPoint ringPoint() {
        return ringPoint;
    }

    /**
     * Passing null clears the point, and the next save then deletes it from the file.
     */
    public void setRingPoint(RingPoint point) {
        this.ringPoint = point;
    }

    private volatile RingPoint ringPoint;

    /** A fixed anchor for the hunt ring. */
    public record RingPoint(String world, double x, double y, double z) {
    }

    /** Players on the shared allow/block list ({@code allowlist} / {@code blocklist}), in file
     * order. */
    public List<String> playerList() {
        return playerList;
    }

    /**
     * This reference is replaced only with immutable lists, so iterating it without a lock never
     * sees a concurrent change.
     */
    private volatile List<String> playerList = List.of();

    /** Whether {@code name} is on the list (case-insensitive). */
    public boolean isListed(String name) {
        // This reads one snapshot of the list and never takes the lock.
        for (String n : playerList) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** Adds a player; {@code false} if they were already listed. */
    public synchronized boolean addListedPlayer(String name) {
        // The check and the append share the lock, so two concurrent adds of "Steve" and "steve"
        // can't both pass. Readers never take the lock: they read the volatile reference and
        // always see a complete immutable list.
        if (isListed(name)) return false;
        List<String> next = new ArrayList<>(playerList);
        next.add(name);
        playerList = List.copyOf(next);
        return true;
    }

    /** Removes a player; {@code false} if they were not listed. */
    public synchronized boolean removeListedPlayer(String name) {
        List<String> next = new ArrayList<>(playerList);
        // Removes every case-insensitive match, not just the first, and leaves the list untouched
        // when nothing matched.
        if (!next.removeIf(n -> n.equalsIgnoreCase(name))) return false;
        playerList = List.copyOf(next);
        return true;
    }

    /** Whether the current mode lets {@code name} through: always under {@code off}, the
     * list's membership under {@code allowlist}, the opposite under {@code blocklist}. */
    public boolean listAllows(String name) {
        // A switch expression must cover every PlayerListMode constant, so adding a mode fails to
        // compile until it gets a case here.
        return switch (playerListMode.get()) {
            case OFF -> true;
            case ALLOWLIST -> isListed(name);
            case BLOCKLIST -> !isListed(name);
        };
    }

    // ---------------------------------------------------------- Persistência

    /** Whether anonymous statistics are enabled, read straight from the YAML
     * before the settings are loaded. A missing file counts as on. */
    public static boolean statisticsEnabled(YamlFiles yaml, File file) {
        return readBeforeStart(yaml, file, STATISTICS_PATH);
    }

    /** Whether anonymous error reports are enabled, read straight from the
     * YAML — same pre-start read as {@link #statisticsEnabled}. */
    public static boolean errorReportsEnabled(YamlFiles yaml, File file) {
        return readBeforeStart(yaml, file, ERROR_REPORTS_PATH);
    }

    /** Reads one boolean from the YAML before the settings registry exists.
     * Missing file = the option's default (on). */
    private static boolean readBeforeStart(YamlFiles yaml, File file, String path) {
        // A missing file returns true without parsing anything, which matches the default below.
        if (!file.isFile()) return true;
        // This throwaway option reuses the path as its key and defaults to true, so a present file
        // without the key also reads as on.
        Bool setting = new Bool(path, null, path, Category.GENERAL, true);
        setting.load(yaml.load(file));
        return setting.on();
    }

    /** Whether the file still has a section of the old Portuguese layout. */
    public static boolean isLegacy(YamlFiles yaml, File file) {
        // A file with even one old section counts as legacy, even when it also has the new layout.
        ConfigNode cfg = yaml.load(file);
        for (String section : LEGACY_SECTIONS) {
            if (cfg.isSection(section)) return true;
        }
        return false;
    }

    /** Updates the fields from the YAML file. */
    public void load(YamlFiles yaml, File file, Logger logger) {
        load(yaml.load(file), false, logger);
    }

    /** Same, from an already-loaded document. */
    public void load(ConfigNode cfg, Logger logger) {
        load(cfg, false, logger);
    }

    /**
     * Importer for the old Portuguese layout: each option is read from its
     * current path when present, otherwise from its legacy path, with old
     * values translated through {@link #LEGACY_VALUES}.
     */
    public void loadLegacy(YamlFiles yaml, File file, Logger logger) {
        // The document is loaded once so the language check below sees the same contents the
        // options were read from.
        ConfigNode cfg = yaml.load(file);
        load(cfg, true, logger);
        // The old layout had no language key: keep such an install in Portuguese.
        if (!cfg.contains(language.path())) language.set("pt-br");
    }

    /**
     * Registry options load first and the extra values next. The delay fix-up runs last because it
     * needs both loaded delay values.
     */
    private void load(ConfigNode cfg, boolean legacy, Logger logger) {
        for (Setting<?> s : byKey.values()) {
            if (legacy) {
                // The current path wins over the legacy one, so a half-migrated file keeps its
                // already-migrated values. Old words such as "sim" or "médio" are mapped through
                // LEGACY_VALUES.
                s.load(cfg, cfg.contains(s.path()) ? s.path() : s.legacyPath(), LEGACY_VALUES);
                continue;
            }
            s.load(cfg);
        }

        // Mob types that ignore bots; unknown names are logged and skipped.
        Set<EntityKind> excluded = new HashSet<>();
        // The legacy mob path is used only during a legacy import and only when the current path
        // is absent. The warning always names the current path.
        String mobsPath = legacy && !cfg.contains(MOBS_PATH) ? LEGACY_MOBS_PATH : MOBS_PATH;
        for (String name : cfg.getStringList(mobsPath)) {
            // Names are trimmed and upper-cased before lookup, so " zombie " finds ZOMBIE. Repeats
            // collapse in the set.
            EntityKind kind = EntityKind.find(name.trim().toUpperCase(Locale.ROOT));
            if (kind != null) {
                excluded.add(kind);
            } else {
                logger.warning("Unknown mob type in " + MOBS_PATH + ": " + name);
            }
        }
        // An immutable snapshot is published in one assignment, so readers never see a half-built
        // set.
        excludedMobs = Set.copyOf(excluded);

        // Allow/block list: cleaned of blanks and case-insensitive duplicates.
        List<String> names = new ArrayList<>();
        String listPath = legacy && !cfg.contains(PLAYER_LIST_PATH) ? LEGACY_PLAYER_LIST_PATH : PLAYER_LIST_PATH;
        for (String name : cfg.getStringList(listPath)) {
            String n = name.trim();
            // Blank entries are dropped, and a case-insensitive duplicate keeps the first
            // spelling. For example, ["Steve", "steve ", " "] becomes ["Steve"].
            if (!n.isEmpty() && names.stream().noneMatch(n::equalsIgnoreCase)) names.add(n);
        }
        playerList = List.copyOf(names);

        // Optional fixed hunt-ring point, imported from its legacy path when the
        // current path is absent.
        boolean legacyPoint = legacy && !cfg.contains(RING_POINT_PATH);
        ConfigNode point = cfg.section(legacyPoint ? LEGACY_RING_POINT_PATH : RING_POINT_PATH);
        String worldKey = legacyPoint ? "mundo" : "world";
        // A point needs a string world key; the coordinates default to 0. For example, a section
        // with x, y and z but no world gives no point at all. The legacy section names the world
        // "mundo".
        ringPoint = point != null && point.isString(worldKey)
                ? new RingPoint(point.getString(worldKey), point.getDouble("x", 0), point.getDouble("y", 0), point.getDouble("z", 0))
                : null;

        // Dimension delays: raise the maximum if it is below the minimum.
        if (minNetherDelay.value() > maxNetherDelay.value()) maxNetherDelay.set(minNetherDelay.value());
    }

    /** Writes the current values back and removes keys that no longer exist. */
    public void save(YamlFiles yaml, File file, Logger logger) {
        // Save failures become a warning and never reach the caller. Use saveOrThrow when the
        // caller must react.
        try {
            saveOrThrow(yaml, file);
        } catch (IOException e) {
            logger.warning("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Throwing variant of {@link #save}. */
    public void saveOrThrow(YamlFiles yaml, File file) throws IOException {
        ConfigNode cfg = yaml.load(file);
        // An unparseable file is never overwritten. Saving over it would replace the user's
        // contents with only the registry values.
        if (FileVersions.unreadable(cfg, file)) {
            throw new IOException(file.getName()
                    + " can't be read (see the error above), so it isn't overwritten:"
                    + " fix it and use /manhunt reload");
        }
        // The file is loaded first and only owned paths are written, so other keys already in the
        // file are kept.
        for (Setting<?> s : byKey.values()) s.save(cfg);
        // Keys that no longer exist: removed from the file.
        for (String path : REMOVED_PATHS) cfg.set(path, null);
        List<String> mobs = new ArrayList<>();
        for (EntityKind type : excludedMobs) mobs.add(type.name());
        // The HashSet has no stable order. Sorting by name keeps the saved file identical between
        // saves with the same mobs.
        mobs.sort(null);
        cfg.set(MOBS_PATH, mobs);
        cfg.set(PLAYER_LIST_PATH, new ArrayList<>(playerList));

        // The volatile field is read once, so the null check and the four writes all use the same
        // point, even if setRingPoint runs meanwhile.
        RingPoint point = ringPoint;
        if (point == null) {
            // The legacy ring point is cleared too. Otherwise the next legacy import would find
            // the current path absent and bring the deleted point back from the old key.
            cfg.set(RING_POINT_PATH, null);
            // Also clears the legacy ring-point key.
            cfg.set(LEGACY_RING_POINT_PATH, null);
        } else {
            // Each coordinate is written as its own key, so other keys under the section stay in
            // place.
            cfg.set(RING_POINT_PATH + ".world", point.world());
            cfg.set(RING_POINT_PATH + ".x", point.x());
            cfg.set(RING_POINT_PATH + ".y", point.y());
            cfg.set(RING_POINT_PATH + ".z", point.z());
        }
        yaml.save(cfg, file);
    }

    private static final String MOBS_PATH = "bots.mobs-that-ignore-bots";
    private static final String LEGACY_MOBS_PATH = "bots.mobs-que-nao-atacam-bots";
    private static final String PLAYER_LIST_PATH = "manhunt.player-list";
    private static final String LEGACY_PLAYER_LIST_PATH = "manhunt.lista-jogadores";

    private static final String RING_POINT_PATH = "manhunt.ring-point";
    private static final String LEGACY_RING_POINT_PATH = "manhunt.ponto-roda";
}
