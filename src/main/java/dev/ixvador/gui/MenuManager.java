/*
 * Builds and shows the plugin's inventory menus and runs what their buttons do. Each open method
 * builds a fresh Menu with create, fills slots through set with an icon and an optional click
 * action, and hands it to the screens to show. When a player clicks, clicked finds the slot's
 * action and runs it. Most actions change state through the bot manager or the settings and then
 * call the same open method again, so the window is redrawn from the new state. Two kinds of state
 * are kept per player, keyed by UUID and cleared by forget: the spawn draft, and the pending text
 * prompt, which askText stores and textEntered or textCancelled consume on the next server tick.
 */
package dev.ixvador.gui;

import dev.ixvador.ManhuntHost;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.BotDifficulty;
import dev.ixvador.bot.BotGroup;
import dev.ixvador.bot.BotManager;
import dev.ixvador.bot.Modes;
import dev.ixvador.config.Messages;
import dev.ixvador.config.Setting;
import dev.ixvador.config.Settings;
import dev.ixvador.host.Menus;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.ItemType;
import dev.ixvador.platform.Place;
import dev.ixvador.platform.SoundCategory;
import dev.ixvador.platform.Sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Every inventory menu the plugin uses. The menus call the same methods on {@link BotManager}
 * as the {@code /manhunt} commands, and each button names its command in the lore.
 *
 * <p>Menus are built from plain {@link Menu} values; {@link MenuScreens} shows them to players.
 */
public final class MenuManager implements Menus {

    /** The setting categories shown in the configuration menu, in order. */
    private static final List<Setting.Category> CONFIG_CATEGORIES = List.of(
            Setting.Category.GENERAL, Setting.Category.BOTS, Setting.Category.COMBAT,
            Setting.Category.MOBILITY, Setting.Category.PATHFINDING,
            Setting.Category.TACTICS, Setting.Category.APPEARANCE);

    /**
     * Longest bot name the name dialog accepts. It is given to askText, which passes it both to
     * the dialog field and to the Prompt that textEntered checks against.
     */
    private static final int NAME_LENGTH = 32;
    /**
     * Longest typed player or skin name, used by the "add by name" prompt in the player list and
     * by the skin prompt in the spawner.
     */
    private static final int PLAYER_NAME_LENGTH = 16;

    /**
     * Source of messages, bot manager, settings, server access, logger and glow handling. All of
     * them are read through it on each use.
     */
    private final ManhuntHost host;
    /**
     * Opens and closes the windows and text dialogs built here.
     */
    private final MenuScreens screens;

    /** The "create bots" settings still being filled in, per player. */
    private final Map<UUID, SpawnDraft> drafts = new HashMap<>();

    /** The answer a text dialog is waiting for, by player. */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    /** One typed answer: its limit, whether it may be empty, what to do with it, and where to go back to. */
    private record Prompt(int maxLength, boolean emptyAllowed, Consumer<String> then, Runnable back) {}

    /** The settings for the bots a player is about to create. */
    private static final class SpawnDraft {
        /**
         * Default bot name, shown until the player types another through the name dialog.
         */
        String name = "Terminator";
        /**
         * Empty means no skin was chosen: the spawner shows the "skin-same" text and passes null
         * to createBots.
         */
        String skin = "";
        /**
         * Kept between 1 and 100 by the amount button.
         */
        int amount = 1;
        /**
         * Null until openSpawner first runs for this draft, then set from the default difficulty
         * setting.
         */
        BotDifficulty difficulty;
        /**
         * Kept between 0 and 10; 0 is shown with the "phase-default" text rather than as a number.
         */
        int phase = 0;
        /**
         * Kept between 0 and 10 by the aggression button.
         */
        int aggression = 0;
    }

    /**
     * Only stores its collaborators; no menu or player state is created until a menu is opened.
     */
    public MenuManager(ManhuntHost host, MenuScreens screens) {
        this.host = host;
        this.screens = screens;
    }

    /**
     * Fetched from the host on each call instead of being kept in a field.
     */
    private Messages msg() { return host.messages(); }

    private BotManager manager() { return host.botManager(); }

    private Settings settings() { return host.settings(); }

    // ------------------------------------------------------------------
    // Building windows from neutral pieces
    // ------------------------------------------------------------------

    /** An item for a window, with italics removed from its name and lore. */
    private static MenuIcon item(ItemType type, Component name, List<Component> lore) {
        // Passes a null head, so the icon is not tied to any player.
        return icon(type, name, lore, null);
    }

    /** {@link #item} for a head that belongs to someone. */
    private static MenuIcon icon(ItemType type, Component name, List<Component> lore, GamePlayer head) {
        // The lore is copied into a new list so the caller's lists, often immutable List.of
        // values, are never modified. Italics are switched off explicitly because custom item
        // names and lore otherwise render in italics.
        List<Component> l = new ArrayList<>();
        for (Component c : lore) l.add(c.decoration(TextDecoration.ITALIC, false));
        return new MenuIcon(type, name.decoration(TextDecoration.ITALIC, false), l, head);
    }

    /** A translated message, in the given colour unless it has its own. */
    private Component t(String key, NamedTextColor color, TagResolver... resolvers) {
        // colorIfAbsent keeps any colour the translation sets itself and only fills in the given
        // colour where none is set.
        return msg().get(key, resolvers).colorIfAbsent(color);
    }

    /** Several lines of one translation, as a menu wants its lore: one entry per line. */
    private List<Component> lines(String key, NamedTextColor color, TagResolver... resolvers) {
        List<Component> out = new ArrayList<>();
        // Each line is coloured on its own, so a line with its own colour keeps it while the
        // others get the given one.
        for (Component line : msg().lines(key, resolvers)) out.add(line.colorIfAbsent(color));
        return out;
    }

    /** Literal text in one colour. */
    private static Component plain(String text, NamedTextColor color) {
        // Untranslated text, used for command hints and for names taken from players, bots and
        // groups.
        return Component.text(text, color);
    }

    /** Several lore lists joined into one. */
    @SafeVarargs
    private static List<Component> join(List<Component>... parts) {
        // Appends the lists in argument order into a new mutable list; the inputs are left
        // unchanged.
        List<Component> out = new ArrayList<>();
        for (List<Component> part : parts) out.addAll(part);
        return out;
    }

    /** A blank window with the filler already in the empty slots. */
    private Menu create(int rows, String titleKey) {
        // The title comes from the translation key. The filler is a gray glass pane whose name is
        // a single space, so it shows no visible name.
        return new Menu(msg().get(titleKey), rows,
                item(MenuItems.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of()));
    }

    /**
     * A null action is allowed and marks the slot as display only; clicked ignores such slots.
     */
    private void set(Menu m, int slot, MenuIcon it, Consumer<MenuClick> action) {
        m.set(slot, it, action);
    }

    /** The back door in the middle of the bottom row. */
    private void back(Menu m, Runnable to) {
        set(m, m.size() - 5, item(MenuItems.OAK_DOOR, t("menu.back", NamedTextColor.GRAY), List.of()),
                c -> to.run());
    }

    /**
     * Played at the player's own position at half volume and normal pitch.
     */
    private void click(GamePlayer p) {
        p.playSound(p.position(), Sounds.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.5f, 1.0f);
    }

    private String forcedTargetName() {
        UUID forced = manager().forcedTarget();
        // An offline forced target is looked up as null, so it is shown the same as no target.
        GamePlayer fp = forced == null ? null : host.server().player(forced);
        // Either no forced target is set or that player is offline: the "common.none" text is
        // shown instead of a name.
        return fp == null ? msg().raw("common.none") : fp.name();
    }

    // ------------------------------------------------------------------
    // The main window
    // ------------------------------------------------------------------

    @Override
    public void openMain(GamePlayer p) {
        // Three rows give slots 0 to 26. Slot 4 is the top centre, 10 to 16 form the middle row,
        // and 22 is the centre of the bottom row.
        Menu m = create(3, "menu.title.main");

        set(m, 4, item(MenuItems.COMPASS, plain("Manhunt*", NamedTextColor.DARK_RED), status()), null);

        set(m, 10, item(MenuItems.CLOCK, t("menu.main.match", NamedTextColor.GREEN),
                lines("menu.main.match-lore", NamedTextColor.GRAY)), c -> openMatch(p));

        set(m, 12, item(MenuItems.WRITABLE_BOOK, t("menu.main.rules", NamedTextColor.GOLD),
                lines("menu.main.rules-lore", NamedTextColor.GRAY)), c -> openRules(p));

        set(m, 14, item(MenuItems.ZOMBIE_HEAD, t("menu.main.bots", NamedTextColor.AQUA),
                lines("menu.main.bots-lore", NamedTextColor.GRAY)), c -> openBotsSection(p));

        set(m, 16, item(MenuItems.COMPARATOR, t("menu.main.config", NamedTextColor.YELLOW),
                lines("menu.main.config-lore", NamedTextColor.GRAY)), c -> openConfig(p));
        set(m, 22, item(MenuItems.BARRIER, t("menu.close", NamedTextColor.GRAY),
                List.of()), c -> screens.close(p));

        // The menu is fully built before it is shown; later changes come from calling openMain
        // again.
        screens.open(p, m);
    }

    /**
     * The four status lines under the compass in the main window: bot counts, hunt state, forced
     * target and player list mode.
     */
    private List<Component> status() {
        BotManager bm = manager();
        List<Component> lore = new ArrayList<>();
        // Alive bots are counted separately from all bots, so dead bots still count toward the
        // total.
        lore.add(t("menu.main.status-bots", NamedTextColor.GRAY,
                Messages.p("alive", bm.aliveCount()), Messages.p("total", bm.allBots().size())));
        lore.add(t("menu.main.status-hunt", NamedTextColor.GRAY, Messages.c("state", huntState())));
        lore.add(t("menu.main.status-target", NamedTextColor.GRAY,
                Messages.p("target", forcedTargetName())));
        lore.add(t("menu.main.status-list", NamedTextColor.GRAY,
                Messages.p("mode", settings().playerListMode.display())));
        return lore;
    }

    /**
     * The checks run in priority order. A paused hunt shows as paused even while rings are active
     * or the policy runs. Waiting rings come next, then a running hunt. Only when none of these
     * apply does it say whether any bots exist.
     */
    private Component huntState() {
        BotManager bm = manager();
        if (bm.pause().isPaused()) return t("menu.main.hunt-paused", NamedTextColor.YELLOW);
        if (bm.rings().isActive()) {
            return t("menu.main.hunt-rings", NamedTextColor.GOLD, Messages.p("rings", bm.rings().count()));
        }
        if (bm.policy().isActive()) return t("menu.main.hunt-running", NamedTextColor.RED);
        // Example: no pause, no active rings, an inactive policy and zero bots gives
        // "hunt-no-bots"; the same with one bot gives "hunt-stopped".
        return t(bm.allBots().isEmpty() ? "menu.main.hunt-no-bots" : "menu.main.hunt-stopped",
                NamedTextColor.WHITE);
    }

    // ------------------------------------------------------------------
    // Hunt controls
    // ------------------------------------------------------------------

    private void openMatch(GamePlayer p) {
        // Three rows with start at 11, pause at 13, forced target at 15 and back at 22. The ring
        // count and pause state are read once, here, so the buttons describe the state at the
        // moment of drawing.
        BotManager bm = manager();
        Menu m = create(3, "menu.title.match");

        // ---- Button: StartHunt ----
        int rings = bm.rings().count();
        set(m, 11, item(MenuItems.LIME_DYE, t("menu.match.start", NamedTextColor.GREEN),
                List.of(rings == 0
                        ? t("menu.match.start-none", NamedTextColor.GRAY)
                        : t("menu.match.start-rings", NamedTextColor.GRAY, Messages.p("rings", rings)),
                        plain("/manhunt start", NamedTextColor.DARK_GRAY))), c -> {
            // The window closes before the rings are released, so the player is not left in a
            // stale menu during the countdown.
            screens.close(p);
            // releaseAll returns how many bots the released rings held. Zero means nothing was
            // waiting to start.
            if (bm.rings().releaseAll() == 0) msg().send(p, "countdown.nothing");
        });

        // ---- Button: PauseHunt ----
        boolean paused = bm.pause().isPaused();
        set(m, 13, item(paused ? MenuItems.MAGMA_CREAM : MenuItems.BLUE_ICE,
                t(paused ? "menu.match.resume" : "menu.match.pause",
                        paused ? NamedTextColor.GREEN : NamedTextColor.AQUA),
                join(lines(paused ? "menu.match.resume-lore" : "menu.match.pause-lore", NamedTextColor.GRAY),
                        List.of(plain(paused ? "/manhunt resume" : "/manhunt pause", NamedTextColor.DARK_GRAY)))), c -> {
            // The captured pause state decides the direction. resume and pause return whether
            // anything changed, and the broadcast is sent only in that case.
            if (paused) {
                if (bm.pause().resume()) host.server().broadcast(msg().prefixed("pause.resumed"));
            } else if (bm.pause().pause()) {
                host.server().broadcast(msg().prefixed("pause.paused"));
            }
            // The rebuilt menu reads the pause state again, so the icon switches between blue ice
            // and magma cream.
            openMatch(p); // redraw in place so the button shows the new state
        });

        // ---- Button: ForceTarget ----
        set(m, 15, item(MenuItems.TARGET, t("menu.match.target", NamedTextColor.RED,
                Messages.p("target", forcedTargetName())),
                join(lines("menu.match.target-lore", NamedTextColor.GRAY),
                        List.of(plain("/manhunt target", NamedTextColor.DARK_GRAY)))), c -> openTargetPicker(p));

        back(m, () -> openMain(p));
        screens.open(p, m);
    }

    /** The player picker behind {@code /manhunt target}: the heads are the players themselves. */
    private void openTargetPicker(GamePlayer p) {
        // Six rows give slots 0 to 53. The first five rows hold player heads; slot 45 is the clear
        // button and 49 the back door.
        Menu m = create(6, "menu.title.target");
        int i = 0;
        for (GamePlayer target : host.server().onlinePlayers()) {
            // At most 45 online players get a head; the rest are not shown in this window.
            if (i >= 45) break;
            set(m, i++, head(target.name(), target, NamedTextColor.WHITE,
                    lines("menu.target.pick", NamedTextColor.GRAY)), c -> {
                // The forced target is stored, and every bot alive right now is pointed at the
                // chosen player at once.
                manager().setForcedTarget(target.uuid());
                for (Bot b : manager().aliveBots()) b.setTargetPlayer(target.uuid());
                msg().send(p, "command.target-set", Messages.p("player", target.name()));
                // Going back to the match window redraws the target button with the new name.
                openMatch(p);
            });
        }
        set(m, 45, item(MenuItems.MILK_BUCKET, t("menu.target.clear", NamedTextColor.GREEN),
                lines("menu.target.clear-lore", NamedTextColor.GRAY)), c -> {
            // Only the stored forced target is cleared; the targets the alive bots already hold
            // are not changed here.
            manager().setForcedTarget(null);
            msg().send(p, "command.target-cleared");
            openMatch(p);
        });
        // Back leads to the match window, not the main one, matching how the player arrived.
        back(m, () -> openMatch(p));
        screens.open(p, m);
    }

    // ------------------------------------------------------------------
    // Match rules and the player list
    // ------------------------------------------------------------------

    /** The rules of the match: the Manhunt settings, the ring point and the player list. */
    private void openRules(GamePlayer p) {
        // Four rows: the Manhunt settings fill slots from 0 in list order, the ring point sits at
        // 21, the player list at 23, and back at 31.
        List<Setting<?>> list = settings().inCategory(Setting.Category.MANHUNT);
        Menu m = create(4, "menu.title.rules");

        int i = 0;
        // Each setting button reopens this window, so its new value shows right away.
        for (Setting<?> s : list) setSetting(m, i++, s, () -> openRules(p));

        // RingPoint
        Settings.RingPoint pt = settings().ringPoint();
        set(m, 21, item(MenuItems.LODESTONE, t("menu.rules.ring-point", NamedTextColor.GOLD),
                join(List.of(pt == null
                                ? t("menu.rules.ring-point-none", NamedTextColor.WHITE)
                                : plain(String.format(Locale.ROOT, "%.0f %.0f %.0f (%s)",
                                pt.x(), pt.y(), pt.z(), pt.world()), NamedTextColor.WHITE)),
                        lines("menu.rules.ring-point-lore", NamedTextColor.GRAY),
                        List.of(plain("/manhunt ring point", NamedTextColor.DARK_GRAY)))), c -> {
            // Right click clears the point and returns the ring centre to AUTO. Any other click
            // stores where the player stands and switches to MANUAL, so the point and the mode
            // always change together.
            if (c.right()) {
                settings().setRingPoint(null);
                settings().ringCenter.set(Modes.RingCenter.AUTO);
                msg().send(p, "ring.point-cleared");
            } else {
                // The stored point uses the player's current world name and exact coordinates,
                // while the button shows them rounded to whole blocks.
                Place l = p.place();
                settings().setRingPoint(new Settings.RingPoint(
                        l.world().name(), l.x(), l.y(), l.z()));
                // Setting a point without MANUAL would leave the ring centre mode unchanged, so
                // both are set here.
                settings().ringCenter.set(Modes.RingCenter.MANUAL);
                msg().send(p, "ring.point-set", Messages.p("world", l.world().name()), Messages.p("pos",
                        String.format(Locale.ROOT,
                        "%.1f %.1f %.1f", l.x(), l.y(), l.z())));
            }
            host.onSettingChanged(settings().ringCenter); // the ring centre mode changed with the point
            // Redraws the window so the lodestone shows the new point or the "none" text.
            openRules(p);
        });

        // Player list
        List<String> names = settings().playerList();
        set(m, 23, item(MenuItems.NAME_TAG, t("menu.rules.player-list", NamedTextColor.GOLD),
                List.of(t("menu.rules.player-list-mode", NamedTextColor.WHITE,
                                Messages.p("mode", settings().playerListMode.display())),
                        names.isEmpty()
                                ? t("menu.rules.player-list-empty", NamedTextColor.GRAY)
                                : t("menu.rules.player-list-count", NamedTextColor.GRAY, Messages.p("amount", names.size())),
                        t("menu.rules.click-to-edit", NamedTextColor.GRAY),
                        plain("/manhunt players", NamedTextColor.DARK_GRAY))), c -> openPlayerList(p));

        back(m, () -> openMain(p));
        screens.open(p, m);
    }

    /**
     * Online and listed players as heads; clicking one adds or removes them from the player list.
     * The window also switches the list mode and adds players by typed name.
     */
    private void openPlayerList(GamePlayer p) {
        // Six rows: heads in slots 0 to 44, the mode button at 47, the back door at 49 and the
        // add-by-name button at 51.
        Menu m = create(6, "menu.title.player-list");

        // A case-insensitive TreeMap merges listed and online names and sorts them alphabetically.
        // Online players are put second, so they supply the head, while a listed spelling keeps
        // its key. Example: listed "steve" with "Steve" online gives one entry keyed "steve" that
        // holds the online player.
        Map<String, GamePlayer> people = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String n : settings().playerList()) people.put(n, null);
        // Listed players who are offline keep a null value, so their head is drawn without an
        // owner.
        for (GamePlayer online : host.server().onlinePlayers()) people.put(online.name(), online);

        int i = 0;
        for (Map.Entry<String, GamePlayer> e : people.entrySet()) {
            // Only the first 45 names in alphabetical order are shown.
            if (i >= 45) break;
            String name = e.getKey();
            // Membership is asked of the settings for each name rather than taken from the merged
            // map, which also holds online players who are not listed.
            boolean listed = settings().isListed(name);
            set(m, i++, head(name, e.getValue(), listed ? NamedTextColor.GREEN : NamedTextColor.GRAY,
                    List.of(
                            t(listed ? "menu.player-list.listed" : "menu.player-list.not-listed",
                                    listed ? NamedTextColor.GREEN : NamedTextColor.GRAY),
                            t(listed ? "menu.player-list.click-remove" : "menu.player-list.click-add",
                                    NamedTextColor.DARK_GRAY))), c -> {
                // Add and remove report whether the list actually changed; false means the name
                // was already in the wanted state.
                boolean changed = listed ? settings().removeListedPlayer(name)
                        : settings().addListedPlayer(name);
                // Settings are saved only on a real change.
                if (changed) host.saveSettings();
                openPlayerList(p);
            });
        }

        // The mode is read once for the button text; the click computes the next mode from the
        // setting itself.
        Modes.PlayerListMode mode = settings().playerListMode.get();
        set(m, 47, item(MenuItems.PAPER,
                t("menu.player-list.mode", NamedTextColor.YELLOW, Messages.p("mode", mode.configName())),
                List.of(t("player-list.explanation." + mode.configName(), NamedTextColor.GRAY),
                        t("menu.player-list.click-to-change", NamedTextColor.DARK_GRAY))), c -> {
            // Moves to the next mode by passing its config name to setFromText, the same path text
            // input takes.
            settings().playerListMode.setFromText(settings().playerListMode.next().configName());
            // Tells the host the setting changed, so the mode change is reported the same way as
            // any other settings change.
            host.onSettingChanged(settings().playerListMode);
            openPlayerList(p);
        });

        set(m, 51, item(MenuItems.WRITABLE_BOOK, t("menu.player-list.add-by-name", NamedTextColor.WHITE),
                lines("menu.player-list.add-by-name-lore", NamedTextColor.GRAY)),
                c -> askText(p, "player", "", PLAYER_NAME_LENGTH, false, text -> {
                    // The typed name has already been length checked, stripped and found non-empty
                    // by textEntered. A name already on the list changes nothing and is not saved.
                    if (settings().addListedPlayer(text)) host.saveSettings();
                    openPlayerList(p);
                }, () -> openPlayerList(p)));

        // Back leads to the rules window this one is opened from.
        back(m, () -> openRules(p));
        screens.open(p, m);
    }

    /**
     * Player head icon; a null online player gives a head with no owner.
     */
    private static MenuIcon head(String name, GamePlayer online, NamedTextColor color, List<Component> lore) {
        return icon(MenuItems.PLAYER_HEAD, plain(name, color), lore, online);
    }

    // ------------------------------------------------------------------
    // Bot management
    // ------------------------------------------------------------------

    private void openBotsSection(GamePlayer p) {
        // Four rows: create at 11, manage at 13, groups at 15, bring at 20, delete at 24 and back
        // at 31.
        BotManager bm = manager();
        Menu m = create(4, "menu.title.bots-section");

        set(m, 11, item(MenuItems.SPAWNER, t("menu.bots-section.create", NamedTextColor.GREEN),
                lines("menu.bots-section.create-lore", NamedTextColor.GRAY)), c -> openSpawner(p));

        set(m, 13, item(MenuItems.PLAYER_HEAD, t("menu.bots-section.manage", NamedTextColor.AQUA),
                        lines("menu.bots-section.manage-lore", NamedTextColor.GRAY,
                                Messages.p("alive", bm.aliveCount()), Messages.p("total", bm.allBots().size()))),
                c -> openBots(p, 0));

        set(m, 15, item(MenuItems.WHITE_BANNER, t("menu.bots-section.groups", NamedTextColor.GOLD),
                lines("menu.bots-section.groups-lore", NamedTextColor.GRAY)), c -> openGroups(p));

        set(m, 20, item(MenuItems.ENDER_PEARL, t("menu.bots-section.bring", NamedTextColor.LIGHT_PURPLE),
                List.of(plain("/manhunt tp all", NamedTextColor.DARK_GRAY))), c -> {
            // teleportAllTo returns the number of bots moved, and that number is what the player
            // is told.
            int n = bm.teleportAllTo(p);
            msg().send(p, "command.tp-all", Messages.p("amount", n), Messages.p("player", p.name()));
        });

        set(m, 24, item(MenuItems.LAVA_BUCKET, t("menu.bots-section.delete", NamedTextColor.RED),
                join(lines("menu.bots-section.delete-lore", NamedTextColor.GRAY),
                        List.of(plain("/manhunt remove all", NamedTextColor.DARK_GRAY)))),
                c -> openConfirmDelete(p));

        // Back leads to the main window.
        back(m, () -> openMain(p));
        screens.open(p, m);
    }

    /**
     * Three rows with only two choices, yes at 11 and no at 15. The door is left out, so "no" is
     * the only way back.
     */
    private void openConfirmDelete(GamePlayer p) {
        Menu m = create(3, "menu.title.confirm");
        set(m, 11, item(MenuItems.RED_CONCRETE, t("menu.confirm.yes", NamedTextColor.RED), List.of()), c -> {
            // deleteAll returns how many bots were removed, which is reported before the window
            // closes.
            int n = manager().deleteAll();
            msg().send(p, "command.all-removed", Messages.p("amount", n));
            screens.close(p);
        });
        set(m, 15, item(MenuItems.GREEN_CONCRETE, t("menu.confirm.no", NamedTextColor.GREEN), List.of()),
                c -> openBotsSection(p));
        // Shows the confirmation; nothing is deleted until "yes" is clicked.
        screens.open(p, m);
    }

    /**
     * Three rows: name, skin, amount, difficulty, phase, aggression and spawn in slots 10 to 16,
     * back at 22.
     */
    private void openSpawner(GamePlayer p) {
        // The draft is kept between visits and dialog round trips until forget drops it, so
        // earlier choices survive reopening.
        SpawnDraft d = drafts.computeIfAbsent(p.uuid(), k -> new SpawnDraft());
        // Filled only when empty, so a later change to the default difficulty does not alter a
        // draft already in progress.
        if (d.difficulty == null) d.difficulty = settings().defaultDifficulty.get();

        // Every button below reopens this window after changing the draft, redrawing it from the
        // draft's current values.
        Menu m = create(3, "menu.title.create");

        // Name and skin are typed into a text dialog.
        set(m, 10, item(MenuItems.NAME_TAG, t("menu.create.name", NamedTextColor.WHITE, Messages.p("name", d.name)),
                        lines("menu.create.name-lore", NamedTextColor.GRAY)),
                c -> askText(p, "name", d.name, NAME_LENGTH, false, text -> {
                    // The answer arrives already stripped and non-empty, because the name prompt
                    // does not allow empty text.
                    d.name = text;
                    openSpawner(p);
                }, () -> openSpawner(p)));

        set(m, 11, item(MenuItems.PLAYER_HEAD, t("menu.create.skin", NamedTextColor.WHITE,
                        Messages.p("skin", d.skin.isEmpty() ? msg().raw("menu.create.skin-same") : d.skin)),
                        lines("menu.create.skin-lore", NamedTextColor.GRAY)),
                c -> askText(p, "skin", d.skin, PLAYER_NAME_LENGTH, true, text -> {
                    // The skin prompt allows empty text; an empty answer resets the draft to "no
                    // skin".
                    d.skin = text;
                    openSpawner(p);
                }, () -> openSpawner(p)));

        set(m, 12, item(MenuItems.SLIME_BALL, t("menu.create.amount", NamedTextColor.WHITE, Messages.p("amount", d.amount)),
                        lines("menu.create.amount-lore", NamedTextColor.GRAY)),
                c -> {
                    // Shift multiplies the step by five. Left click adds and any other click
                    // subtracts.
                    int step = c.shift() ? 5 : 1;
                    // Clamped to 1 to 100. Example: 98 with shift and left click gives 103, stored
                    // as 100; 3 with shift and right click gives -2, stored as 1.
                    d.amount = Math.max(1, Math.min(100, d.amount + (c.left() ? step : -step)));
                    openSpawner(p);
                });

        set(m, 13, item(MenuItems.NETHERITE_SWORD, t("menu.create.difficulty", NamedTextColor.WHITE,
                        Messages.p("difficulty", msg().difficulty(d.difficulty))),
                        lines("menu.create.difficulty-lore", NamedTextColor.GRAY)),
                c -> {
                    // Cycles through the difficulties in declaration order and wraps from the last
                    // back to the first.
                    BotDifficulty[] all = BotDifficulty.values();
                    d.difficulty = all[(d.difficulty.ordinal() + 1) % all.length];
                    openSpawner(p);
                });

        set(m, 14, item(MenuItems.EXPERIENCE_BOTTLE, t("menu.create.phase", NamedTextColor.WHITE,
                        Messages.p("phase", d.phase == 0
                                ? msg().raw("menu.create.phase-default") : String.valueOf(d.phase))),
                        lines("menu.create.phase-lore", NamedTextColor.GRAY)),
                c -> {
                    // Left click adds one, any other click subtracts one, clamped to 0 to 10.
                    d.phase = Math.max(0, Math.min(10, d.phase + (c.left() ? 1 : -1)));
                    openSpawner(p);
                });

        set(m, 15, item(MenuItems.BLAZE_POWDER, t("menu.create.aggression", NamedTextColor.WHITE,
                        Messages.p("aggression", d.aggression)),
                        lines("menu.create.aggression-lore", NamedTextColor.GRAY)),
                c -> {
                    // Same stepping and 0 to 10 clamp as the phase.
                    d.aggression = Math.max(0, Math.min(10, d.aggression + (c.left() ? 1 : -1)));
                    openSpawner(p);
                });

        set(m, 16, item(MenuItems.LIME_CONCRETE, t("menu.create.spawn", NamedTextColor.GREEN),
                        lines("menu.create.spawn-lore", NamedTextColor.GRAY, Messages.p("mode", settings().spawnMode.display()))),
                c -> {
                    // The window closes before bot creation starts, since the results arrive later
                    // in chat.
                    screens.close(p);
                    // Only a warning; creation still goes ahead.
                    if (manager().manualRingPointMissing()) msg().send(p, "ring.no-point");
                    msg().send(p, "command.creating", Messages.p("amount", d.amount),
                            Messages.p("difficulty", msg().difficulty(d.difficulty)), Messages.p("name", d.name));
                    // The spawn centre comes from ringCenterFor at the player's current place.
                    // Creation finishes later, and the callback reports either the failure or the
                    // number of bots actually created.
                    manager().createBots(manager().ringCenterFor(p.place()), d.name,
                            d.skin.isEmpty() ? null : d.skin, d.amount, d.difficulty, d.phase, d.aggression)
                            .whenComplete((bots, err) -> {
                                // On failure the exception is logged at SEVERE and the player gets
                                // a short error message rather than the stack trace.
                                if (err != null) {
                                    host.logger().log(Level.SEVERE, "Failed to create bots", err);
                                    msg().send(p, "command.create-error");
                                } else {
                                    // The bots list size is reported, which can differ from the
                                    // requested amount.
                                    msg().send(p, "command.created",
                                            Messages.p("amount", bots.size()), Messages.p("name", d.name));
                                }
                            });
                });

        // Back leads to the bot section.
        back(m, () -> openBotsSection(p));
        screens.open(p, m);
    }

    /** One page of the roster. Five rows of bots, the sixth is for navigation. */
    private void openBots(GamePlayer p, int page) {
        // A copy is taken so the page is built from one fixed list even if bots are added or
        // removed meanwhile.
        List<Bot> bots = new ArrayList<>(manager().allBots());
        Menu m = create(6, "menu.title.bots");
        // 45 bots per page fill slots 0 to 44. Example: page 2 starts at index 90 and shows bots
        // 90 to 134 where they exist.
        int per = 45;
        int start = page * per;
        for (int i = 0; i < per && start + i < bots.size(); i++) {
            Bot b = bots.get(start + i);
            // A bot without a target shows "-".
            GamePlayer target = b.target();
            // The head shows the display name with the internal name in brackets, green while the
            // bot is alive and red once dead.
            MenuIcon head = item(MenuItems.PLAYER_HEAD,
                    plain(b.visualName() + " (" + b.name() + ")", b.isAlive() ? NamedTextColor.GREEN : NamedTextColor.RED),
                    List.of(
                            t("menu.bots.phase", NamedTextColor.GRAY,
                                    Messages.p("phase", b.progression().phase()), Messages.p("difficulty", msg().difficulty(b.difficulty()))),
                            t("menu.bots.health", NamedTextColor.GRAY,
                                    Messages.p("health", String.format(Locale.ROOT, "%.0f", b.health())), Messages.p("kills", b.kills())),
                            t("menu.bots.target", NamedTextColor.GRAY, Messages.p("target", target == null ? "-" : target.name())),
                            t("menu.bots.help", NamedTextColor.DARK_GRAY)));
            set(m, i, head, c -> {
                // Shift with right click removes the bot and redraws the same page. Right click
                // alone brings a living bot to the player. Left click takes the player to a living
                // bot and closes the window. Dead bots only react to removal.
                if (c.right() && c.shift()) {
                    manager().removeBot(b);
                    openBots(p, page);
                } else if (c.right()) {
                    // No redraw here; the window stays open after the bot is moved.
                    if (b.isAlive()) manager().teleportBot(b, p.place());
                } else {
                    if (b.isAlive()) {
                        // The window closes after the teleport.
                        p.teleport(b.location());
                        screens.close(p);
                    }
                }
            });
        }
        // "Previous" only appears past the first page. "Next" at 53 appears only when bots remain
        // after this page. Example: with 50 bots, page 0 has 45 < 50 and shows "next"; page 1 has
        // 90 < 50 false and does not.
        if (page > 0) set(m, 45, item(MenuItems.ARROW, t("menu.bots.previous", NamedTextColor.GRAY), List.of()),
                c -> openBots(p, page - 1));
        // Back sits at slot 49, between the two arrows.
        back(m, () -> openBotsSection(p));
        // Same "more bots remain" check as in the loop above.
        if (start + per < bots.size()) set(m, 53, item(MenuItems.ARROW, t("menu.bots.next", NamedTextColor.GRAY), List.of()),
                c -> openBots(p, page + 1));
        screens.open(p, m);
    }

    /**
     * Six rows: groups in slots 0 to 44 with back at 49; groups past the 45th are not shown.
     */
    private void openGroups(GamePlayer p) {
        Menu m = create(6, "menu.title.groups");
        int i = 0;
        for (BotGroup g : manager().groups()) {
            if (i >= 45) break;
            // Only ESCAPE is told apart; every other role gets the sword icon and the hunter
            // label.
            boolean escape = g.role() == Modes.BotRole.ESCAPE;
            set(m, i++, item(escape ? MenuItems.RABBIT_FOOT : MenuItems.IRON_SWORD,
                    plain(g.name(), NamedTextColor.GOLD),
                    join(
                            List.of(t("menu.groups.role", NamedTextColor.GRAY,
                                    Messages.p("role", msg().raw(escape ? "role.escape" : "role.hunter"))),
                                    t("menu.groups.chase", NamedTextColor.GRAY,
                                            Messages.p("value", msg().yesNo(g.trackPlayers()))),
                                    t("menu.groups.enemies", NamedTextColor.GRAY,
                                            Messages.p("enemies", g.enemies().isEmpty() ? "-" : String.join(", ", g.enemies())))),
                            lines("menu.groups.help", NamedTextColor.DARK_GRAY))),
                    c -> {
                        // Shift with right click deletes the group by name. Right click alone
                        // switches player tracking. Left click swaps escape and hunter.
                        if (c.right() && c.shift()) manager().deleteGroup(g.name());
                        else if (c.right()) g.setTrackPlayers(!g.trackPlayers());
                        else {
                            g.setRole(escape ? Modes.BotRole.HUNTER : Modes.BotRole.ESCAPE);
                            // After a role swap, glow is applied again to every alive bot, since
                            // which bots count as hunters may have changed.
                            host.glow().applyAll(manager().aliveBots());
                        }
                        // Marked dirty after any of the three changes.
                        manager().markDirty();
                        // Redraws so the group list and its details match the change.
                        openGroups(p);
                    });
        }
        back(m, () -> openBotsSection(p));
        screens.open(p, m);
    }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    private void openConfig(GamePlayer p) {
        // Three rows: the glow button at slot 4, categories along the middle row, back at 22.
        Menu m = create(3, "menu.title.config");
        // Parallel to CONFIG_CATEGORIES: the category at index i gets icons[i], and both hold
        // seven entries.
        ItemType[] icons = {
                MenuItems.BOOK, MenuItems.ARMOR_STAND, MenuItems.IRON_SWORD, MenuItems.FEATHER,
                MenuItems.MAP, MenuItems.TNT, MenuItems.GLOWSTONE_DUST};
        // Seven categories fill slots 10 to 16, the whole middle row apart from its two edges.
        int slot = 10;
        for (int i = 0; i < CONFIG_CATEGORIES.size(); i++) {
            Setting.Category cat = CONFIG_CATEGORIES.get(i);
            set(m, slot++, item(icons[i],
                    t("category." + cat.name().toLowerCase(Locale.ROOT), NamedTextColor.YELLOW),
                    lines("menu.config.category-lore", NamedTextColor.GRAY,
                            Messages.p("amount", settings().inCategory(cat).size()))),
                    c -> openSettings(p, cat));
        }

        // The glow button takes slot 4, the top centre.
        setGlowButton(p, m, 4);
        back(m, () -> openMain(p));
        screens.open(p, m);
    }

    /** GlowHunters is two settings behind one button: left click switches it, right click the colour. */
    private void setGlowButton(GamePlayer p, Menu m, int slot) {
        // Two settings behind one button: whether hunters glow and in which colour.
        Setting.Bool glow = settings().glowHunters;
        Setting.Enumerated<Modes.GlowColor> color = settings().glowHuntersColor;
        // Read once while drawing; the click sets the opposite of this captured value, so it
        // switches what the button displayed.
        boolean on = glow.on();
        set(m, slot, item(on ? MenuItems.GLOW_INK_SAC : MenuItems.INK_SAC,
                        t("menu.config.glow", on ? NamedTextColor.GREEN : NamedTextColor.GRAY,
                                Messages.p("name", msg().optionName(glow)), Messages.p("value", msg().onOff(on))),
                        join(
                                List.of(t("menu.config.glow-color", NamedTextColor.GRAY,
                                        Messages.c("color", plain(color.display(), color.get().color())))),
                                lines("menu.config.glow-help", NamedTextColor.DARK_GRAY))),
                c -> {
                    // Holds whichever of the two settings was changed, so only that one is
                    // reported.
                    Setting<?> changed;
                    // Right click cycles the colour through setFromText; any other click switches
                    // glowing on or off.
                    if (c.right()) { color.setFromText(color.next().configName()); changed = color; }
                    else { glow.set(!on); changed = glow; }
                    // Only the setting that changed is passed on.
                    host.onSettingChanged(changed);
                    // Redraws the configuration window so the button shows the new state.
                    openConfig(p);
                });
    }

    /**
     * Lists one category's settings with a back button on the last row.
     */
    private void openSettings(GamePlayer p, Setting.Category cat) {
        List<Setting<?>> list = settings().inCategory(cat);
        // Enough full rows for the settings plus one row for the back door, at least two rows.
        // Example: 10 settings give (10 + 8) / 9 = 2 rows plus 1, so 3 rows; no settings give 0 +
        // 1, raised to 2.
        Menu m = create(Math.max(2, (list.size() + 8) / 9 + 1), "menu.title.options");
        int i = 0;
        // Each button reopens this same category, so values update in place.
        for (Setting<?> s : list) setSetting(m, i++, s, () -> openSettings(p, cat));
        // Back leads to the category overview.
        back(m, () -> openConfig(p));
        screens.open(p, m);
    }

    /**
     * One setting, one button. The lore says what the option does and where it lives in
     * {@code /manhunt settings}.
     */
    private void setSetting(Menu m, int slot, Setting<?> s, Runnable reopen) {
        // The description comes from the "options.<key>.description" text, wrapped at 40 code
        // points, one lore line per wrapped line.
        List<Component> lore = new ArrayList<>();
        for (String line : wrap(msg().raw("options." + s.key() + ".description"), 40))
            lore.add(plain(line, NamedTextColor.GRAY));
        // Switches show the translated on or off text; every other kind uses its own display text.
        String value = s instanceof Setting.Bool b ? msg().onOff(b.on()) : s.display();
        lore.add(t("menu.option.value", NamedTextColor.WHITE, Messages.p("value", value)));
        // The command hint shows the setting key as typed in the settings command.
        lore.add(plain("/manhunt settings " + s.key(), NamedTextColor.DARK_GRAY));

        // The icon and the click hint follow the kind of setting: dyes for switches, paper for
        // choices and text, a repeater for the rest.
        ItemType icon;
        if (s instanceof Setting.Bool b) { icon = b.on() ? MenuItems.LIME_DYE : MenuItems.GRAY_DYE; lore.add(t("menu.option.toggle", NamedTextColor.GRAY)); }
        else if (s instanceof Setting.Enumerated || s instanceof Setting.Text) { icon = MenuItems.PAPER; lore.add(t("menu.option.next", NamedTextColor.GRAY)); }
        else { icon = MenuItems.REPEATER; lore.add(t("menu.option.adjust", NamedTextColor.GRAY)); }
        set(m, slot, item(icon, plain(msg().optionName(s), NamedTextColor.YELLOW), lore), c -> {
            // The value changes first, then the host is told, then the window is rebuilt to show
            // the result.
            adjust(s, c);
            host.onSettingChanged(s);
            reopen.run();
        });
    }

    /** Splits text into lines of at most {@code width} code points, cutting words that are longer. */
    static List<String> wrap(String text, int width) {
        // Words come from splitting on whitespace. A word longer than the width is cut into
        // full-width pieces after the current line is flushed, and its remainder continues as a
        // normal word. Example, width 5: "ab cdefghijk l" gives "ab", "cdefg", "hijk", "l".
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            // Declared outside the loop because the loop's update step uses it to drop the piece
            // just emitted.
            int cut;
            for (; word.codePointCount(0, word.length()) > width; word = word.substring(cut)) {
                if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                // offsetByCodePoints keeps a surrogate pair in one piece, so a width is counted in
                // code points, not chars.
                cut = word.offsetByCodePoints(0, width);
                lines.add(word.substring(0, cut));
            }
            // Empty tokens come only from split: leading whitespace, or empty text, which
            // therefore gives an empty list.
            if (word.isEmpty()) continue;
            // The 1 counts the joining space. Example, width 10: "abcd" plus "efghij" needs 4 + 1
            // + 6 = 11, so "abcd" becomes its own line.
            if (line.length() > 0
                    && line.codePointCount(0, line.length()) + 1 + word.codePointCount(0, word.length()) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // The last unfinished line is kept as well.
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * Right click goes down and any other click goes up, where the kind of setting has a
     * direction.
     */
    private static void adjust(Setting<?> s, MenuClick c) {
        int sign = c.right() ? -1 : 1;
        // Switches and enumerations ignore the direction: a switch flips, and an enumeration
        // always moves to its next value.
        if (s instanceof Setting.Bool b) b.set(!b.on());
        else if (s instanceof Setting.Enumerated<?> e) e.setFromText(e.next().configName());
        else if (s instanceof Setting.Text text) {
            // Text settings step through their suggestions and wrap at both ends. Example with
            // three options and the current value at index 2: a left click gives floorMod(3, 3) =
            // 0. With no suggestions nothing changes.
            List<String> options = text.suggestions();
            if (!options.isEmpty()) {
                // When the current value is not among the options, indexOf gives -1, so a left
                // click selects the first option.
                int at = options.indexOf(text.get());
                text.set(options.get(Math.floorMod(at + sign, options.size())));
            }
        }
        else if (s instanceof Setting.Int in) {
            // The step grows with the range. A range of 1000 or more steps 50, or 500 with shift;
            // 100 to 999 steps 5 or 50; smaller ranges step 1 or 10. Example: min 0 and max 200
            // give range 200, so step 5.
            int range = in.max() - in.min();
            int step = Math.max(1, range >= 1000 ? (c.shift() ? 500 : 50)
                    : range >= 100 ? (c.shift() ? 50 : 5) : (c.shift() ? 10 : 1));
            in.set(in.value() + sign * step);
        }
        else if (s instanceof Setting.Dbl d) {
            // The setting's own step, ten times larger with shift.
            double step = d.step() * (c.shift() ? 10 : 1);
            // Rounded to three decimals so repeated steps do not build up floating-point error.
            // Example: 0.1 + 0.2 gives 0.30000000000000004, stored as 0.3.
            d.set(Math.round((d.value() + sign * step) * 1000.0) / 1000.0);
        }
    }

    /**
     * A typed value: closes the menu and opens a dialog with an edit field. A usable answer goes
     * to {@code then}; otherwise {@code back} takes the player back to where they were. A blank
     * answer is only usable when {@code emptyAllowed}.
     */
    private void askText(GamePlayer p, String key, String initial, int maxLength,
                         boolean emptyAllowed, Consumer<String> then, Runnable back) {
        // The menu closes first so the dialog takes its place.
        screens.close(p);
        // Stored before the dialog opens, so the answer always finds its prompt. A newer prompt
        // for the same player replaces the older one.
        prompts.put(p.uuid(), new Prompt(maxLength, emptyAllowed, then, back));
        // The title and label keys are built from the key, for example "menu.dialog.name.title"
        // and "menu.dialog.name.label".
        screens.askText(p, new TextPrompt(
                msg().get("menu.dialog." + key + ".title"),
                msg().get("menu.dialog." + key + ".label"),
                initial, maxLength,
                msg().get("menu.dialog.confirm"),
                msg().get("menu.dialog.cancel")));
    }

    /**
     * The answer to a dialog, or {@code null} for none. An answer that cannot be used reopens the
     * menu the player was in.
     */
    public void textEntered(GamePlayer player, String text) {
        // Removing the prompt means an answer is used at most once; a second answer for the same
        // dialog finds nothing and is ignored.
        Prompt prompt = prompts.remove(player.uuid());
        // Also covers players whose prompt was dropped by forget.
        if (prompt == null) return; // no dialog is waiting for this player
        // the follow-up runs on the next server tick
        if (text == null) { host.server().runNextTick(prompt.back()); return; }
        // reject text that is too long or contains control characters
        boolean fits = text.length() <= prompt.maxLength()
                && text.chars().noneMatch(Character::isISOControl);
        // The length limit is checked on the raw text, before stripping. Example with limit 16: "
        // Steve  " has 9 chars, passes, and is used as "Steve"; a 17-char answer fails even if
        // stripping would have shortened it.
        String value = text.strip();
        // Blank after stripping is usable only where the prompt allows empty text, as the skin
        // prompt does.
        boolean valid = fits && (!value.isEmpty() || prompt.emptyAllowed());
        // Both outcomes are scheduled for the next tick, so the menu opens outside the dialog's
        // own answer handling.
        host.server().runNextTick(valid ? () -> prompt.then().accept(value) : prompt.back());
    }

    /** The dialog was closed without an answer. */
    public void textCancelled(GamePlayer player) {
        // Only a waiting prompt leads anywhere. Its back action reopens the menu the player came
        // from on the next tick.
        Prompt prompt = prompts.remove(player.uuid());
        if (prompt != null) host.server().runNextTick(prompt.back());
    }

    // ------------------------------------------------------------------

    /** Runs the action of the clicked slot, if it has one, with a click sound. */
    public void clicked(GamePlayer p, Menu menu, int slot, MenuClick click) {
        // Filler and display-only slots have no action, so clicking them neither plays a sound nor
        // does anything.
        Consumer<MenuClick> action = menu.action(slot);
        if (action != null) {
            // The sound plays before the action, which may close or replace the window.
            click(p);
            action.accept(click);
        }
    }

    /**
     * Drops both per-player entries, so a late dialog answer is ignored and the next spawner visit
     * starts from a fresh draft.
     */
    public void forget(UUID player) {
        prompts.remove(player);
        drafts.remove(player);
    }
}
