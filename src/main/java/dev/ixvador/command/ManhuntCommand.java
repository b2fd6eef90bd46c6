/*
 * Builds the Brigadier tree for the `manhunt` admin command and runs each subcommand against the
 * host's bot manager, settings and services. The tree is generic over the source type S, and
 * CommandPlatform turns a source into an audience, a player or a location and supplies the
 * position, player and item argument types. Each branch ends in a private handler that reads its
 * arguments by name, hands the work to BotManager, Settings or a host service, and reports through
 * Messages keys. Most handlers return 1 when they acted and 0 after reporting a problem. The
 * `settings` subtree edits any Setting by key and has extra forms for the ring radius and the glow
 * settings.
 */
package dev.ixvador.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.Modes;
import dev.ixvador.config.Messages;
import dev.ixvador.config.Setting;
import dev.ixvador.config.Settings;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Place;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/**
 * S is whatever source object the platform's dispatcher uses. Every platform-specific step is
 * routed through the platform field, so this class never touches S directly.
 */
public final class ManhuntCommand<S> {

    /**
     * Used only as tab suggestions for the create difficulty argument. Typed text outside this
     * list still reaches BotDifficulty.parse, which decides whether it is valid.
     */
    private static final String[] DIFFICULTIES = {"easy", "medium", "hard", "terminator"};
    /**
     * Suggestions for `test`. The chosen word is passed unchanged to the tactics debug hook, which
     * reports unknown names itself.
     */
    private static final String[] ABILITIES = {"tnt-craft", "bow-burst", "firework-crossbow"};

    /**
     * Source of messages, settings, the bot manager and server services. The accessors below fetch
     * these from it on every call instead of keeping their own references.
     */
    private final ManhuntHost host;
    /**
     * Adapts the generic source S and supplies platform argument types and parsers.
     */
    private final CommandPlatform<S> platform;

    public ManhuntCommand(ManhuntHost host, CommandPlatform<S> platform) {
        this.host = host;
        this.platform = platform;
    }

    private Messages msg() {
        return host.messages();
    }

    private BotManager manager() {
        return host.botManager();
    }

    private Settings settings() {
        return host.settings();
    }

    /**
     * Audience that receives every reply for this invocation.
     */
    private Audience sender(CommandContext<S> ctx) {
        return platform.sender(ctx.getSource());
    }

    // ========================================================================
    // Tree
    // ========================================================================

    private LiteralArgumentBuilder<S> literal(String name) {
        // Fixes the builder's source type to S so chained `then` calls type-check without explicit
        // type arguments.
        return LiteralArgumentBuilder.literal(name);
    }

    private <T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // Suggestions

    private SuggestionProvider<S> botNames() {
        // Suggests every bot from allBots, dead ones included, because remove, tp, skin and
        // spawnpoint also look bots up by name.
        return (ctx, b) -> {
            for (Bot bot : manager().allBots()) {
                suggestName(b, bot.name());
            }
            return b.buildFuture();
        };
    }

    private SuggestionProvider<S> groupNames() {
        return (ctx, b) -> {
            for (BotGroup g : manager().groups()) {
                suggestName(b, g.name());
            }
            return b.buildFuture();
        };
    }

    private SuggestionProvider<S> onlinePlayerNames() {
        return (ctx, b) -> {
            for (GamePlayer p : host.server().onlinePlayers()) {
                suggestName(b, p.name());
            }
            return b.buildFuture();
        };
    }

    private SuggestionProvider<S> listedPlayerNames() {
        return (ctx, b) -> {
            for (String n : settings().playerList()) {
                suggestName(b, n);
            }
            return b.buildFuture();
        };
    }

    /**
     * Matches case-insensitively against the escaped form. A name that needs quoting starts with a
     * quote after escaping, so it only matches once the typed text also begins with that quote.
     */
    private static void suggestName(SuggestionsBuilder b, String name) {
        // Quoted string arguments need names with spaces escaped.
        String text = StringArgumentType.escapeIfRequired(name);
        if (text.toLowerCase(Locale.ROOT).startsWith(b.getRemaining().toLowerCase(Locale.ROOT))) {
            b.suggest(text);
        }
    }

    /**
     * Only the typed text is lower-cased. Every option list passed in here is already lower-case,
     * so the match is in effect case-insensitive.
     */
    private SuggestionProvider<S> words(String... options) {
        return (ctx, b) -> {
            for (String o : options) {
                if (o.startsWith(b.getRemaining().toLowerCase(Locale.ROOT))) {
                    b.suggest(o);
                }
            }
            return b.buildFuture();
        };
    }

    /**
     * Assembles the whole tree. The permission check sits on the root, so every child is hidden
     * and refused for a source without it. Create allows these chains: name, then amount, then
     * difficulty, with `skin <skin>` and `at <pos>` available after each; phase and aggression are
     * only accepted after difficulty, skin or at. For example, `create Bob 3 hard 2 4` gives
     * amount 3, difficulty hard, phase 2 and aggression 4. `create Bob 3` stops after the amount,
     * because the name node has no phase child.
     */
    public LiteralCommandNode<S> build() {
        LiteralArgumentBuilder<S> root = literal("manhunt")
                .requires(src -> platform.hasPermission(src, "ixvador.admin"))
                .executes(this::help);

        // Bare `manhunt` and `manhunt help` share the same handler.
        root.then(literal("help").executes(this::help));
        root.then(literal("menu").executes(this::menu));
        root.then(literal("start").executes(this::start));
        root.then(literal("pause").executes(this::pause));
        root.then(literal("resume").executes(this::resume));

        // target

        root.then(literal("target")
                .then(literal("clear").executes(this::targetClear))
                .then(argument("player", platform.playerArgument()).executes(this::target)));

        // ring

        root.then(literal("ring")
                .executes(this::ringInfo)
                .then(literal("point")
                        .executes(ctx -> ringPoint(ctx, here(ctx)))
                        .then(literal("clear").executes(this::ringPointClear))
                        .then(argument("pos", platform.positionArgument()).executes(ctx -> ringPoint(ctx, pos(ctx))))));

        // players (the shared allowlist/blocklist)

        root.then(literal("players").executes(this::playersInfo)
                .then(literal("add").then(argument("player", StringArgumentType.word())
                        .suggests(onlinePlayerNames())
                        .executes(ctx -> playersEdit(ctx, true))))
                .then(literal("remove").then(argument("player", StringArgumentType.word())
                        .suggests(listedPlayerNames())
                        .executes(ctx -> playersEdit(ctx, false))))
                .then(literal("mode").then(argument("mode", StringArgumentType.word())
                        .suggests(words("off", "allowlist", "blocklist"))
                        .executes(this::playersMode))));

        // create <name> [amount] [difficulty] [skin <skin>] [at <pos>] [phase] [aggression]

        root.then(literal("create").then(createOptions(
                argument("name", StringArgumentType.string()), true, true, false)
                .then(createOptions(
                        argument("amount", IntegerArgumentType.integer(1, 100)), true, true, false)
                        .then(createOptions(
                                argument("difficulty", StringArgumentType.word())
                                        .suggests(words(DIFFICULTIES)), true, true, true)))));

        // remove

        root.then(literal("remove")
                .then(literal("all")
                        .executes(ctx -> {
                            // Without the `confirm` word nothing is deleted; the sender only gets
                            // the prompt. Only `remove all confirm` reaches removeAll.
                            msg().send(sender(ctx), "command.confirm-remove-all");
                            return 1;
                        })
                        .then(literal("confirm").executes(this::removeAll)))
                .then(argument("bot", StringArgumentType.string()).suggests(botNames()).executes(this::remove)));

        // list / info

        root.then(literal("list").executes(this::list));
        // Info resolves a single bot through manager().bot, whereas remove, tp, skin and
        // spawnpoint act on every bot sharing the name.
        root.then(literal("info").then(argument("bot", StringArgumentType.string()).suggests(botNames()).executes(this::info)));

        // tp

        root.then(literal("tp")
                .then(literal("all")
                        .executes(ctx -> tpAll(ctx, null))
                        .then(argument("player", platform.playerArgument()).executes(ctx -> tpAll(ctx, player(ctx)))))
                .then(argument("bot", StringArgumentType.string()).suggests(botNames())
                        .executes(ctx -> tp(ctx, null))
                        .then(argument("player", platform.playerArgument()).executes(ctx -> tp(ctx, player(ctx))))));

        // skin

        root.then(literal("skin").then(argument("bot", StringArgumentType.string()).suggests(botNames())
                .then(argument("player", StringArgumentType.word()).suggests(onlinePlayerNames())
                        .executes(this::skin))));

        // spawnpoint (bot-specific)

        root.then(literal("spawnpoint").then(argument("bot", StringArgumentType.string()).suggests(botNames())
                .executes(ctx -> botSpawnpoint(ctx, here(ctx), false))
                .then(literal("clear").executes(ctx -> botSpawnpoint(ctx, null, true)))
                .then(argument("pos", platform.positionArgument()).executes(ctx -> botSpawnpoint(ctx, pos(ctx), false)))));

        // equip

        root.then(literal("equip")
                .then(literal("item").then(argument("item", platform.itemArgument()).executes(this::equipItem)))
                .then(literal("armor").then(argument("tier", StringArgumentType.word())
                        .suggests(words("leather", "chainmail", "iron", "gold", "diamond", "netherite"))
                        .executes(this::equipArmor))));

        // test (debug triggers for the abilities)

        root.then(literal("test").then(argument("ability", StringArgumentType.word())
                .suggests(words(ABILITIES))
                .executes(this::test)));

        // group management

        root.then(literal("group").then(argument("group", StringArgumentType.string()).suggests(groupNames())
                .then(literal("role").then(argument("role", StringArgumentType.word())
                        .suggests(words("hunter", "escape"))
                        .executes(this::groupRole)))
                .then(literal("enemy")
                        .then(literal("add").then(argument("other", StringArgumentType.string())
                                .suggests(groupNames())
                                .executes(ctx -> groupEnemy(ctx, true))))
                        .then(literal("remove").then(argument("other", StringArgumentType.string())
                                .suggests(groupNames())
                                .executes(ctx -> groupEnemy(ctx, false)))))
                .then(literal("spawnpoint")
                        .executes(ctx -> groupSpawnpoint(ctx, here(ctx), false))
                        .then(literal("clear").executes(ctx -> groupSpawnpoint(ctx, null, true)))
                        .then(argument("pos", platform.positionArgument())
                                .executes(ctx -> groupSpawnpoint(ctx, pos(ctx), false))))
                .then(literal("phases").then(argument("enabled", BoolArgumentType.bool())
                        .executes(this::groupPhases)))
                .then(literal("chaseplayers").then(argument("enabled", BoolArgumentType.bool())
                        .executes(this::groupChase)))
                .then(literal("remove").executes(this::groupRemove))));

        // settings

        root.then(settingsNode());

        // reload

        root.then(literal("reload").executes(ctx -> {
            // Reload runs before the reply is built, so the language reported is the one loaded by
            // the reload.
            host.reloadAll();
            msg().send(sender(ctx), "command.reloaded", Messages.p("language", msg().language()));
            return 1;
        }));

        // Returns the finished node; nothing is registered here.
        return root.build();
    }

    /**
     * Makes a {@code create} node executable and adds the optional {@code skin <skin>},
     * {@code at <pos>} and {@code <phase> [aggression]} clauses to it; each clause can be
     * followed by the ones after it.
     */
    private <T extends ArgumentBuilder<S, T>> T createOptions(T node, boolean skin, boolean at, boolean phase) {
        // Every node passed in becomes executable, so each prefix of the create grammar is a
        // complete command. The recursion ends because the nested calls turn skin off first and
        // then at. For example, a skin node gets at and phase, and an at node gets only phase.
        node.executes(this::create);

        if (skin) {
            node.then(literal("skin").then(createOptions(
                    argument("skin", StringArgumentType.string()).suggests(onlinePlayerNames()),
                    false, true, true)));
        }
        if (at) {
            node.then(literal("at").then(createOptions(
                    argument("pos", platform.positionArgument()),
                    false, false, true)));
        }
        if (phase) {
            node.then(argument("phase", IntegerArgumentType.integer(1, 10)).executes(this::create)
                    .then(argument("aggression", IntegerArgumentType.integer(0, 10)).executes(this::create)));
        }
        return node;
    }

    /** @return null when the argument wasn't given. */
    private static <V> V opt(CommandContext<?> ctx, String name, Class<V> type) {
        // Brigadier's getArgument throws IllegalArgumentException both when the name was never
        // parsed on this path and when the stored value is not of the requested class. Either case
        // yields null here.
        try {
            return ctx.getArgument(name, type);
        } catch (IllegalArgumentException notPresent) {
            return null;
        }
    }

    /**
     * Reads the fixed argument name "player", so every branch using this helper must declare its
     * player argument under that name.
     */
    private GamePlayer player(CommandContext<S> ctx) throws CommandSyntaxException {
        return platform.player(ctx, "player");
    }

    /**
     * Reads the fixed name "pos", which is why every position argument in the tree is called pos.
     */
    private Place pos(CommandContext<S> ctx) throws CommandSyntaxException {
        return platform.position(ctx, "pos");
    }

    /**
     * Executor's own location from the platform. It may be null, so callers check before using it.
     */
    private Place here(CommandContext<S> ctx) {
        return platform.executorLocation(ctx.getSource());
    }

    /**
     * Returns 0 so that handlers can end with `return noLocation(ctx)` as a failed result.
     */
    private int noLocation(CommandContext<S> ctx) {
        msg().send(sender(ctx), "command.no-location");
        return 0;
    }

    // ========================================================================
    // Commands
    // ========================================================================

    private int help(CommandContext<S> ctx) {
        // Each configured help line is sent as its own message, in list order.
        for (Component line : msg().lines("help")) {
            sender(ctx).sendMessage(line);
        }
        return 1;
    }

    private int menu(CommandContext<S> ctx) {
        // The menu needs a player to open on, so a non-player source such as the console gets
        // players-only and a failure result.
        GamePlayer p = platform.playerSender(ctx.getSource());
        if (p == null) {
            msg().send(sender(ctx), "command.players-only");
            return 0;
        }
        host.menus().openMain(p);
        return 1;
    }

    private int start(CommandContext<S> ctx) {
        // releaseAll returns how many bots the released rings held. When that is 0, the sender is
        // told nothing started, but the command still returns success.
        if (manager().rings().releaseAll() == 0) {
            msg().send(sender(ctx), "countdown.nothing");
        }
        return 1;
    }

    private int pause(CommandContext<S> ctx) {
        // pause() and resume() return false when the state is already as requested. Only a real
        // change is broadcast to the whole server; a repeat reaches just the sender.
        if (!manager().pause().pause()) {
            msg().send(sender(ctx), "pause.already-paused");
            return 0;
        }
        host.server().broadcast(msg().prefixed("pause.paused"));
        return 1;
    }

    private int resume(CommandContext<S> ctx) {
        if (!manager().pause().resume()) {
            msg().send(sender(ctx), "pause.not-paused");
            return 0;
        }
        host.server().broadcast(msg().prefixed("pause.resumed"));
        return 1;
    }

    /**
     * The forced target is stored on the manager and also pushed straight to every bot alive now.
     * Dead bots are not touched here.
     */
    private int target(CommandContext<S> ctx) throws CommandSyntaxException {
        GamePlayer p = player(ctx);

        manager().setForcedTarget(p.uuid());
        for (Bot b : manager().aliveBots()) {
            b.setTargetPlayer(p.uuid());
        }
        msg().send(sender(ctx), "command.target-set", Messages.p("player", p.name()));
        return 1;
    }

    private int targetClear(CommandContext<S> ctx) {
        // Only the manager's forced target is reset. The loop over bots in target has no
        // counterpart here, so each bot's current target is left as it is.
        manager().setForcedTarget(null);
        msg().send(sender(ctx), "command.target-cleared");
        return 1;
    }

    /**
     * A radius of 0 or less is shown as the automatic label; changeSetting stores `auto` as 0 for
     * this reason. The ring point is printed with one decimal per axis plus its world name, or as
     * none when unset.
     */
    private int ringInfo(CommandContext<S> ctx) {
        Settings.RingPoint pt = settings().ringPoint();
        msg().send(sender(ctx), "ring.info",
                Messages.p("radius", settings().ringRadius.value() <= 0.0
                        ? msg().raw("common.automatic") : settings().ringRadius.display()),
                Messages.p("center", settings().ringCenter.display()),
                Messages.p("point", pt == null ? msg().raw("common.none")
                        : String.format(Locale.ROOT, "%.1f %.1f %.1f (%s)", pt.x(), pt.y(), pt.z(), pt.world())),
                Messages.p("rings", manager().rings().count()));
        return 1;
    }

    private int ringPoint(CommandContext<S> ctx, Place loc) {
        // A missing place or a place without a world aborts before any setting changes.
        if (loc == null || loc.world() == null) {
            return noLocation(ctx);
        }
        // Storing a point also switches the ring-center mode to MANUAL, and the host is notified
        // of that setting, so a new point takes effect without a separate mode change.
        settings().setRingPoint(new Settings.RingPoint(
                loc.world().name(), loc.x(), loc.y(), loc.z()));
        settings().ringCenter.set(Modes.RingCenter.MANUAL);
        host.onSettingChanged(settings().ringCenter);

        msg().send(sender(ctx), "ring.point-set",
                Messages.p("world", loc.world().name()),
                Messages.p("pos", String.format(Locale.ROOT, "%.1f %.1f %.1f", loc.x(), loc.y(), loc.z())));
        return 1;
    }

    /**
     * Mirror of ringPoint: the point is removed and the mode returns to AUTO, with the same change
     * notification.
     */
    private int ringPointClear(CommandContext<S> ctx) {
        settings().setRingPoint(null);
        settings().ringCenter.set(Modes.RingCenter.AUTO);
        host.onSettingChanged(settings().ringCenter);
        msg().send(sender(ctx), "ring.point-cleared");
        return 1;
    }

    // players

    private int playersInfo(CommandContext<S> ctx) {
        // An empty list is shown with its configured placeholder instead of an empty string.
        List<String> names = settings().playerList();
        msg().send(sender(ctx), "player-list.info",
                Messages.p("mode", settings().playerListMode.display()),
                Messages.p("names", names.isEmpty() ? msg().raw("player-list.empty") : String.join(", ", names)));
        return 1;
    }

    /**
     * The add and remove methods return false when the name was already in, or already absent
     * from, the list. In that case nothing is saved and the command fails. Settings are saved only
     * after a real change, and the OFF warning comes after the success message.
     */
    private int playersEdit(CommandContext<S> ctx, boolean add) {
        String name = StringArgumentType.getString(ctx, "player");
        boolean changed = add ? settings().addListedPlayer(name) : settings().removeListedPlayer(name);

        if (!changed) {
            msg().send(sender(ctx), add ? "player-list.already-listed" : "player-list.not-listed",
                    Messages.p("player", name));
            return 0;
        }
        host.saveSettings();
        msg().send(sender(ctx), add ? "player-list.added" : "player-list.removed", Messages.p("player", name));

        if (settings().playerListMode.get() == Modes.PlayerListMode.OFF) {
            msg().send(sender(ctx), "player-list.off-warning");
        }
        return 1;
    }

    /**
     * Mode text goes through the generic setting parser, so bad input gets the same
     * settings.invalid reply as `/manhunt settings`. The explanation key is built from the
     * displayed mode; for example, a display of `allowlist` reads
     * player-list.explanation.allowlist.
     */
    private int playersMode(CommandContext<S> ctx) {
        if (applySilently(ctx, settings().playerListMode, StringArgumentType.getString(ctx, "mode")) == 0) {
            return 0;
        }
        host.onSettingChanged(settings().playerListMode);

        String mode = settings().playerListMode.display();
        msg().send(sender(ctx), "player-list.mode",
                Messages.p("mode", mode),
                Messages.p("explanation", msg().raw("player-list.explanation." + mode)));
        return 1;
    }

    /**
     * Every optional argument is read by name with opt, so one handler serves each create node.
     * Missing values fall back as follows: amount 1, difficulty from the default setting, skin
     * null, and phase and aggression 0. For example, `create Bob 3 hard` yields three hard bots at
     * phase 0 and aggression 0.
     */
    private int create(CommandContext<S> ctx) throws CommandSyntaxException {
        // The audience is captured once, because the completion callback below runs after this
        // method has returned.
        Audience s = sender(ctx);
        Integer amount = opt(ctx, "amount", Integer.class);
        String diffRaw = opt(ctx, "difficulty", String.class);
        String skin = opt(ctx, "skin", String.class);
        Integer phase = opt(ctx, "phase", Integer.class);
        Integer aggression = opt(ctx, "aggression", Integer.class);

        // An unrecognised difficulty word leaves parse returning null, which is reported before
        // any location work.
        BotDifficulty difficulty = diffRaw == null ? settings().defaultDifficulty.get() : BotDifficulty.parse(diffRaw);
        if (difficulty == null) {
            msg().send(s, "command.invalid-difficulty");
            return 0;
        }

        // An explicit point needs only the position, so the executor's (and console's) location is
        // never resolved; the ring center is only asked for when no point was given.
        Place loc;
        // Object.class is used because the stored type of pos depends on the platform's position
        // argument; any stored value counts as present.
        if (opt(ctx, "pos", Object.class) != null) {
            loc = pos(ctx);
        } else {
            // The missing-point notice does not stop creation. Whatever ringCenterFor returns for
            // the source's location is still used, and only a null place or world below aborts.
            if (manager().manualRingPointMissing()) {
                msg().send(s, "ring.no-point");
            }
            loc = manager().ringCenterFor(platform.location(ctx.getSource()));
        }
        if (loc == null || loc.world() == null) {
            return noLocation(ctx);
        }
        String name = StringArgumentType.getString(ctx, "name");
        int count = amount == null ? 1 : amount;

        msg().send(s, "command.creating",
                Messages.p("amount", count), Messages.p("difficulty", msg().difficulty(difficulty)),
                Messages.p("name", name));

        // Creation finishes asynchronously. The command reports success at once, and the created
        // count or an error arrives later. The count comes from the returned list, so it can
        // differ from the requested amount.
        manager().createBots(loc, name, skin, count, difficulty,
                        phase == null ? 0 : phase, aggression == null ? 0 : aggression)
                .whenComplete((bots, err) -> {
                    if (err != null) {
                        host.logger().log(Level.SEVERE, "Failed to create bots", err);
                        msg().send(s, "command.create-error");
                    } else {
                        msg().send(s, "command.created", Messages.p("amount", bots.size()), Messages.p("name", name));
                    }
                });
        return 1;
    }

    /**
     * All bots with this name are removed, and the reply gives how many there were.
     */
    private int remove(CommandContext<S> ctx) {
        String name = StringArgumentType.getString(ctx, "bot");
        List<Bot> list = manager().botsNamed(name);
        if (list.isEmpty()) {
            msg().send(sender(ctx), "command.bot-not-found");
            return 0;
        }
        for (Bot b : list) {
            manager().removeBot(b);
        }
        msg().send(sender(ctx), "command.removed", Messages.p("amount", list.size()), Messages.p("name", name));
        return 1;
    }

    private int removeAll(CommandContext<S> ctx) {
        // deleteAll returns how many bots it removed, and that number is reported.
        int n = manager().deleteAll();
        msg().send(sender(ctx), "command.all-removed", Messages.p("amount", n));
        return 1;
    }

    /**
     * The header counts every bot and the living ones. Each line shows world and whole-number
     * coordinates for living bots, or the dead label otherwise.
     */
    private int list(CommandContext<S> ctx) {
        Audience s = sender(ctx);
        msg().send(s, "command.list-title",
                Messages.p("amount", manager().allBots().size()), Messages.p("alive", manager().aliveCount()));
        for (Bot b : manager().allBots()) {
            String where = b.isAlive()
                    ? String.format(Locale.ROOT, "%s %.0f %.0f %.0f",
                    b.world().name(), b.pos().x(), b.pos().y(), b.pos().z())
                    : msg().raw("command.list-dead");

            GamePlayer t = b.target();
            s.sendMessage(msg().get("command.list-line",
                    Messages.p("name", b.name()),
                    Messages.p("display-name", b.visualName()),
                    Messages.p("phase", b.progression().phase()),
                    Messages.p("difficulty", msg().difficulty(b.difficulty())),
                    Messages.p("health", String.format(Locale.ROOT, "%.0f", b.health())),
                    Messages.p("group", b.groupName() == null ? "-" : b.groupName()),
                    Messages.p("target", t == null ? "-" : t.name()),
                    Messages.p("location", where),
                    Messages.p("kills", b.kills()),
                    Messages.c("state", stateOf(b))));
        }
        return 1;
    }

    /**
     * Dead bots show "-". While paused, every living bot shows the pause label instead of its
     * brain state.
     */
    private Component stateOf(Bot b) {
        if (!b.isAlive()) {
            return Component.text("-");
        }
        return manager().pause().isPaused() ? msg().get("pause.state") : brainState(b);
    }

    /**
     * The message key is built from the brain's state value: state S reads key "state.S", filled
     * with the brain's current target and detail text.
     */
    private Component brainState(Bot b) {
        return msg().get("state." + b.brain().state(),
                Messages.p("target", b.brain().stateTarget()),
                Messages.p("detail", b.brain().stateDetail()));
    }

    /**
     * Unlike list, a dead bot here shows its brain state, because this line bypasses stateOf's "-"
     * for the dead. Speed multiplies the per-tick horizontal velocity by the server's 20 ticks per
     * second; for example, 0.1 per tick prints as 2.00. Health prints as current with one decimal
     * over a whole-number maximum.
     */
    private int info(CommandContext<S> ctx) {
        Bot b = manager().bot(StringArgumentType.getString(ctx, "bot"));
        if (b == null) {
            msg().send(sender(ctx), "command.bot-not-found");
            return 0;
        }
        GamePlayer t = b.target();
        sender(ctx).sendMessage(msg().get("command.info",
                Messages.p("name", b.name()),
                Messages.p("display-name", b.visualName()),
                Messages.p("phase", b.progression().phase()),
                Messages.p("difficulty", msg().difficulty(b.difficulty())),
                Messages.p("health", String.format(Locale.ROOT, "%.1f/%.0f", b.health(), b.maxHealth())),
                Messages.p("hunger", b.hunger().foodLevel()),
                Messages.p("group", b.groupName() == null ? "-" : b.groupName()),
                Messages.p("target", t == null ? "-" : t.name()),
                Messages.p("kills", b.kills()),
                Messages.p("aggression", b.aggression()),
                Messages.p("alive", msg().yesNo(b.isAlive())),
                Messages.c("state", b.isAlive() ? stateOf(b) : brainState(b)),
                Messages.p("location", b.isAlive()
                        ? String.format(Locale.ROOT, "%s %.1f %.1f %.1f", b.world().name(), b.pos().x(), b.pos().y(), b.pos().z())
                        : "-"),
                Messages.p("speed", String.format(Locale.ROOT, "%.2f", b.velocity().horizontalLength() * 20.0)),
                Messages.p("on-ground", msg().yesNo(b.onGround()))));
        return 1;
    }

    /**
     * Without a player argument, the executing player is the destination, so a console source must
     * name one. A count of 0 means no bot had the name. Exactly 1 uses the singular message, and
     * anything higher uses the shared tp-all text.
     */
    private int tp(CommandContext<S> ctx, GamePlayer to) {
        GamePlayer dest = to != null ? to : platform.playerExecutor(ctx.getSource());
        if (dest == null) {
            msg().send(sender(ctx), "command.players-only");
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "bot");
        int n = manager().teleportBotsToPlayer(name, dest);
        if (n == 0) {
            msg().send(sender(ctx), "command.bot-not-found");
            return 0;
        }
        msg().send(sender(ctx), n == 1 ? "command.tp-one" : "command.tp-all",
                Messages.p("bot", name), Messages.p("amount", n), Messages.p("player", dest.name()));
        return 1;
    }

    /**
     * A count of 0 is still reported as success here; only a missing destination fails.
     */
    private int tpAll(CommandContext<S> ctx, GamePlayer to) {
        GamePlayer dest = to != null ? to : platform.playerExecutor(ctx.getSource());
        if (dest == null) {
            msg().send(sender(ctx), "command.players-only");
            return 0;
        }
        int n = manager().teleportAllTo(dest);
        msg().send(sender(ctx), "command.tp-all", Messages.p("amount", n), Messages.p("player", dest.name()));
        return 1;
    }

    /**
     * The bot list is resolved before the skin fetch starts, so the skin goes to the bots that
     * matched at command time. The command returns 1 before the fetch finishes.
     */
    private int skin(CommandContext<S> ctx) {
        String name = StringArgumentType.getString(ctx, "bot");
        String player = StringArgumentType.getString(ctx, "player");
        List<Bot> list = manager().botsNamed(name);
        if (list.isEmpty()) {
            msg().send(sender(ctx), "command.bot-not-found");
            return 0;
        }
        Audience s = sender(ctx);
        // The fetched skin is applied through runNextTick, so bot and tab-list changes happen on
        // the server's tick rather than on the fetch callback. A null result means the lookup
        // failed and no bot is changed.
        host.skins().fetchPlayerSkin(player).thenAccept(skin -> host.server().runNextTick(() -> {
            if (skin == null) {
                msg().send(s, "command.skin-failed", Messages.p("player", player));
                return;
            }
            for (Bot b : list) {
                b.setSkin(skin);
                host.tabList().refresh(b);
            }
            manager().markDirty();
            msg().send(s, "command.skin-ok", Messages.p("bot", name), Messages.p("player", player));
        }));
        return 1;
    }

    /**
     * The bot name is checked before the location, so a wrong name is reported even when the
     * location is also missing. Clearing passes a null location down to setCustomSpawnpoint for
     * each matching bot.
     */
    private int botSpawnpoint(CommandContext<S> ctx, Place loc, boolean clear) {
        String name = StringArgumentType.getString(ctx, "bot");
        List<Bot> list = manager().botsNamed(name);
        if (list.isEmpty()) {
            msg().send(sender(ctx), "command.bot-not-found");
            return 0;
        }
        if (!clear && (loc == null || loc.world() == null)) {
            return noLocation(ctx);
        }
        for (Bot b : list) {
            manager().setCustomSpawnpoint(b, clear ? null : loc);
        }
        if (clear) {
            msg().send(sender(ctx), "command.spawnpoint-bot-cleared", Messages.p("bot", name));
        } else {
            msg().send(sender(ctx), "command.spawnpoint-bot", Messages.p("bot", name),
                    Messages.p("pos", String.format(Locale.ROOT, "%.1f %.1f %.1f", loc.x(), loc.y(), loc.z())));
        }
        return 1;
    }

    /**
     * Each living bot gets two separate copies of the stack, one in its hand and one in its
     * inventory, so no stack object is shared between bots or slots.
     */
    private int equipItem(CommandContext<S> ctx) {
        GameItem stack = platform.item(ctx, "item");
        for (Bot b : manager().aliveBots()) {
            b.setItem(EquipSlot.HAND, stack.copy());
            b.inventory().add(stack.copy());
        }
        msg().send(sender(ctx), "command.item-given", Messages.p("item", stack.type().name().toLowerCase(Locale.ROOT)));
        return 1;
    }

    /**
     * The tier is lower-cased before matching, so `IRON` works too. Gold maps to GOLDEN to form
     * item type names; for example, gold gives GOLDEN_HELMET through GOLDEN_BOOTS. All four armor
     * slots are replaced on every living bot.
     */
    private int equipArmor(CommandContext<S> ctx) {
        String tier = StringArgumentType.getString(ctx, "tier").toLowerCase(Locale.ROOT);
        String prefix = switch (tier) {
            case "leather" -> "LEATHER";
            case "chainmail" -> "CHAINMAIL";
            case "iron" -> "IRON";
            case "gold" -> "GOLDEN";
            case "diamond" -> "DIAMOND";
            case "netherite" -> "NETHERITE";
            default -> null;
        };
        if (prefix == null) {
            msg().send(sender(ctx), "command.invalid-tier", Messages.p("tier", tier));
            return 0;
        }
        for (Bot b : manager().aliveBots()) {
            b.setItem(EquipSlot.HEAD, GameItem.of(ItemType.of(prefix + "_HELMET")));
            b.setItem(EquipSlot.CHEST, GameItem.of(ItemType.of(prefix + "_CHESTPLATE")));
            b.setItem(EquipSlot.LEGS, GameItem.of(ItemType.of(prefix + "_LEGGINGS")));
            b.setItem(EquipSlot.FEET, GameItem.of(ItemType.of(prefix + "_BOOTS")));
        }
        msg().send(sender(ctx), "command.armor", Messages.p("tier", tier));
        return 1;
    }

    /**
     * debugExecute returns null when the ability started, or otherwise a suffix that becomes a
     * message key; an error value E reads key "ability.E".
     */
    private int test(CommandContext<S> ctx) {
        GamePlayer p = platform.playerSender(ctx.getSource());
        if (p == null) {
            msg().send(sender(ctx), "command.players-only");
            return 0;
        }
        String cap = StringArgumentType.getString(ctx, "ability");
        String error = manager().tactics().debugExecute(p, cap);
        if (error == null) {
            msg().send(sender(ctx), "ability.started", Messages.p("ability", cap));
            return 1;
        }
        msg().send(sender(ctx), "ability." + error, Messages.p("ability", cap));
        return 0;
    }

    // groups

    private BotGroup groupArg(CommandContext<S> ctx) {
        // Reports an unknown group itself and returns null, so callers only need to return 0.
        String name = StringArgumentType.getString(ctx, "group");
        BotGroup g = manager().group(name);
        if (g == null) {
            msg().send(sender(ctx), "group.not-found", Messages.p("group", name));
        }
        return g;
    }

    /**
     * Only the words hunter and escape are accepted, case-insensitively. After the role change,
     * glow is reapplied to every living bot, and the manager is marked dirty.
     */
    private int groupRole(CommandContext<S> ctx) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        String raw = StringArgumentType.getString(ctx, "role").toLowerCase(Locale.ROOT);
        Modes.BotRole role = raw.equals("hunter") ? Modes.BotRole.HUNTER
                : raw.equals("escape") ? Modes.BotRole.ESCAPE : null;
        if (role == null) {
            msg().send(sender(ctx), "group.invalid-role", Messages.p("role", raw));
            return 0;
        }
        g.setRole(role);
        host.glow().applyAll(manager().aliveBots());
        manager().markDirty();
        msg().send(sender(ctx), "group.role", Messages.p("group", g.name()),
                Messages.p("role", msg().raw(role == Modes.BotRole.ESCAPE ? "role.escape" : "role.hunter")));
        return 1;
    }

    /**
     * The other group's name is passed as typed to addEnemy or removeEnemy. Their results are not
     * checked, so the success reply is sent either way.
     */
    private int groupEnemy(CommandContext<S> ctx, boolean add) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        String enemy = StringArgumentType.getString(ctx, "other");
        if (add) {
            g.addEnemy(enemy);
        } else {
            g.removeEnemy(enemy);
        }
        manager().markDirty();
        msg().send(sender(ctx), add ? "group.enemy-added" : "group.enemy-removed",
                Messages.p("group", g.name()), Messages.p("enemy", enemy));
        return 1;
    }

    /**
     * Clearing stores a null world and position. Setting one stores the world name with the
     * place's position. markDirty is reached only on these two paths, since the no-location return
     * exits before it.
     */
    private int groupSpawnpoint(CommandContext<S> ctx, Place loc, boolean clear) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        if (clear) {
            g.setSpawnpoint(null, null);
            msg().send(sender(ctx), "group.spawnpoint-cleared", Messages.p("group", g.name()));
        } else {
            if (loc == null || loc.world() == null) {
                return noLocation(ctx);
            }
            g.setSpawnpoint(loc.world().name(), loc.pos());
            msg().send(sender(ctx), "group.spawnpoint", Messages.p("group", g.name()),
                    Messages.p("pos", String.format(Locale.ROOT, "%.1f %.1f %.1f", loc.x(), loc.y(), loc.z())));
        }
        manager().markDirty();
        return 1;
    }

    /**
     * The manager applies the flag across the named group and returns the count it reports, which
     * is echoed to the sender.
     */
    private int groupPhases(CommandContext<S> ctx) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        boolean on = BoolArgumentType.getBool(ctx, "enabled");
        int n = manager().setPhaseProgressionForGroup(g.name(), on);
        msg().send(sender(ctx), "group.phases", Messages.p("group", g.name()), Messages.p("value", msg().onOff(on)),
                Messages.p("amount", n));
        return 1;
    }

    /**
     * The reply reads the flag back from the group after setting it, so it reflects what the group
     * actually holds.
     */
    private int groupChase(CommandContext<S> ctx) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        g.setTrackPlayers(BoolArgumentType.getBool(ctx, "enabled"));
        manager().markDirty();
        msg().send(sender(ctx), "group.chase", Messages.p("group", g.name()),
                Messages.p("value", msg().yesNo(g.trackPlayers())));
        return 1;
    }

    /**
     * deleteGroup returns a count, which the reply shows with the group's name.
     */
    private int groupRemove(CommandContext<S> ctx) {
        BotGroup g = groupArg(ctx);
        if (g == null) {
            return 0;
        }
        int n = manager().deleteGroup(g.name());
        msg().send(sender(ctx), "group.deleted", Messages.p("group", g.name()), Messages.p("amount", n));
        return 1;
    }

    // ========================================================================
    // /manhunt settings
    // ========================================================================

    private LiteralArgumentBuilder<S> settingsNode() {
        // Typed text is lower-cased, but keys are compared as stored.
        SuggestionProvider<S> keys = (ctx, b) -> {
            String rem = b.getRemaining().toLowerCase(Locale.ROOT);
            for (Setting<?> s : settings().all()) {
                if (s.key().startsWith(rem)) {
                    b.suggest(s.key());
                }
            }
            return b.buildFuture();
        };

        // Value suggestions depend on the key typed before them; an unknown key gives none. Glow
        // settings also accept "<value> <color>". Once a space is typed, every color's config name
        // is offered after the first word as typed, without filtering by any partial color; for
        // example, `on ` suggests `on ` followed by each color.
        SuggestionProvider<S> values = (ctx, b) -> {
            Setting<?> s = settings().byKey(StringArgumentType.getString(ctx, "key"));
            if (s != null) {
                String rem = b.getRemaining().toLowerCase(Locale.ROOT);
                for (String v : s.suggestions()) {
                    if (v.toLowerCase(Locale.ROOT).startsWith(rem)) {
                        b.suggest(v);
                    }
                }
                if (s == settings().ringRadius && "auto".startsWith(rem)) {
                    b.suggest("auto");
                }
                if ((s == settings().glowHunters || s == settings().glowEscapers) && rem.contains(" ")) {
                    for (Modes.GlowColor c : Modes.GlowColor.values()) {
                        b.suggest(rem.substring(0, rem.indexOf(' ') + 1) + c.configName());
                    }
                }
            }
            return b.buildFuture();
        };

        // The value is a greedy string, so a glow value and a color fit into one argument.
        return literal("settings")
                .executes(this::listSettings)
                .then(argument("key", StringArgumentType.word()).suggests(keys)
                        .executes(this::showSetting)
                        .then(argument("value", StringArgumentType.greedyString()).suggests(values)
                                .executes(this::changeSetting)));
    }

    /**
     * One line is printed per registered setting, plus an extra line for the node cap the path
     * service actually uses, listed under nodeCap's config path.
     */
    private int listSettings(CommandContext<S> ctx) {
        Audience s = sender(ctx);
        msg().send(s, "settings.title");
        for (Setting<?> st : settings().all()) {
            s.sendMessage(msg().get("settings.line",
                    Messages.p("key", st.key()), Messages.p("value", st.display()), Messages.p("path", st.path())));
        }
        s.sendMessage(msg().get("settings.line",
                Messages.p("key", msg().raw("settings.effective-nodes")),
                Messages.p("value", host.pathService().effectiveNodeCap()),
                Messages.p("path", settings().nodeCap.path())));
        return 1;
    }

    /**
     * Same pattern as groupArg: reports an unknown key and returns null.
     */
    private Setting<?> settingArg(CommandContext<S> ctx) {
        String key = StringArgumentType.getString(ctx, "key");
        Setting<?> s = settings().byKey(key);
        if (s == null) {
            msg().send(sender(ctx), "settings.unknown", Messages.p("key", key));
        }
        return s;
    }

    private int showSetting(CommandContext<S> ctx) {
        Setting<?> s = settingArg(ctx);
        if (s == null) {
            return 0;
        }
        msg().send(sender(ctx), "settings.current", Messages.p("key", s.key()), Messages.p("value", s.display()));
        return 1;
    }

    /**
     * The input is trimmed first. `auto` for the ring radius is stored as 0, which ringInfo
     * displays as automatic. For glow settings, the text is split at the first whitespace; for
     * example, `x blue` sets the color to blue and the glow setting to x. The color is applied
     * first after a snapshot, so if the glow value is then rejected, the color goes back to its
     * old value. A rejected color aborts before the glow value changes.
     */
    private int changeSetting(CommandContext<S> ctx) {
        Setting<?> s = settingArg(ctx);
        if (s == null) {
            return 0;
        }
        String v = StringArgumentType.getString(ctx, "value").trim();

        // Special forms: `auto` for the ring radius, and a glow setting followed by a color sets both.
        if (s == settings().ringRadius && v.equalsIgnoreCase("auto")) {
            v = "0";
        }
        Runnable restoreColor = null;
        if (s == settings().glowHunters || s == settings().glowEscapers) {
            String[] parts = v.split("\\s+", 2);
            v = parts[0];
            if (parts.length > 1) {
                Setting<?> color = s == settings().glowHunters ? settings().glowHuntersColor : settings().glowEscapersColor;
                restoreColor = snapshot(color);
                if (applySilently(ctx, color, parts[1]) == 0) {
                    return 0;
                }
            }
        }
        if (applySilently(ctx, s, v) == 0) {
            if (restoreColor != null) {
                restoreColor.run();
            }
            return 0;
        }
        host.onSettingChanged(s);
        msg().send(sender(ctx), "settings.changed", Messages.p("key", s.key()), Messages.p("value", s.display()));
        return 1;
    }

    /** @return an action that puts the setting back to its current value. */
    private static <T> Runnable snapshot(Setting<T> s) {
        T old = s.get();
        return () -> s.set(old);
    }

    /**
     * Returns 1 or 0 like a handler. On success it sends nothing, and change notification is left
     * to the caller. A parse failure is reported with the setting's key and the parser's error
     * text.
     */
    private int applySilently(CommandContext<S> ctx, Setting<?> s, String raw) {
        try {
            s.setFromText(raw);
            return 1;
        } catch (Setting.InvalidValue e) {
            msg().send(sender(ctx), "settings.invalid", Messages.p("key", s.key()), Messages.c("error", msg().invalidValue(e)));
            return 0;
        }
    }
}
