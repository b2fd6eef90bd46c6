// Stand-in for the Paper API: the three axes.
package org.bukkit;

public enum Axis { X, Y, Z }
