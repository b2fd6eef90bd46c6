package dev.ixvador.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

/**
 * An inventory screen: a fixed number of slots, each holding an {@link MenuIcon} and an
 * optional click action. Rendered through {@link MenuScreens}.
 */
public final class Menu {

    private final Component title;
    private final MenuIcon[] icons;
    private final Map<Integer, Consumer<MenuClick>> actions = new HashMap<>();

    Menu(final Component title, final int rows, final MenuIcon filler) {
        this.title = title;
        // Nine slots per row, so 3 rows gives 27 slots. Every slot starts as the filler, so a slot
        // that was never set returns the filler from icon().
        this.icons = new MenuIcon[rows * 9];
        Arrays.fill(icons, filler);
    }

    public Component title() {
        return title;
    }

    public int size() {
        return icons.length;
    }

    public MenuIcon icon(final int slot) {
        return icons[slot];
    }

    void set(final int slot, final MenuIcon icon, final Consumer<MenuClick> action) {
        icons[slot] = icon;
        // A null action leaves any earlier action for the slot in place, so the new icon keeps the
        // old click behaviour.
        if (action != null) {
            actions.put(slot, action);
        }
    }

    Consumer<MenuClick> action(final int slot) {
        return actions.get(slot);
    }
}
