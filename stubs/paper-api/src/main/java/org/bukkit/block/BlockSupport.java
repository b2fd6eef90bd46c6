// Stand-in for the Paper API: how much of a face must be sturdy to support something.
package org.bukkit.block;

public enum BlockSupport { FULL, CENTER, RIGID }
