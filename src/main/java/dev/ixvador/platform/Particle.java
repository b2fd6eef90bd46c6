package dev.ixvador.platform;

/** The effect particles the game throws at the world. */
public enum Particle {
    CRIT, ENCHANTED_HIT, SWEEP_ATTACK, CLOUD, HEART, FIREWORK
}
