package dev.ixvador.gui;

/** The kind of click delivered to a slot's action. */
public record MenuClick(boolean left, boolean right, boolean shift) {
}
