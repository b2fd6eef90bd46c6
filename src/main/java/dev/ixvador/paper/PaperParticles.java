/*
 * Maps each platform particle to the Bukkit particle of the same meaning.
 */
package dev.ixvador.paper;

/** @see dev.ixvador.platform.Particle */
public final class PaperParticles {
    private PaperParticles() { }

    public static org.bukkit.Particle of(dev.ixvador.platform.Particle particle) {
        // The switch has no default, so it stays exhaustive: a new platform constant without a
        // case here stops compilation.
        return switch (particle) {
            case CRIT -> org.bukkit.Particle.CRIT;
            case ENCHANTED_HIT -> org.bukkit.Particle.ENCHANTED_HIT;
            case SWEEP_ATTACK -> org.bukkit.Particle.SWEEP_ATTACK;
            case CLOUD -> org.bukkit.Particle.CLOUD;
            case HEART -> org.bukkit.Particle.HEART;
            case FIREWORK -> org.bukkit.Particle.FIREWORK;
        };
    }
}
