// Stand-in for the Paper API: the world difficulties, in the game's order.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
