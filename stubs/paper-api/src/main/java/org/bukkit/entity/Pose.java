// Stand-in for the Paper API: entity poses.
package org.bukkit.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, DYING }
