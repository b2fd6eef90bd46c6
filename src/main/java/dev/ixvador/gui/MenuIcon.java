package dev.ixvador.gui;

import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.ItemType;

import java.util.List;

import net.kyori.adventure.text.Component;

/** A single menu slot's content: a material, display name, lore, and an optional player head. */
public record MenuIcon(ItemType type, Component name, List<Component> lore, GamePlayer head) {
}
