package dev.ixvador.platform;

/** Whether an item may be picked up. */
public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
