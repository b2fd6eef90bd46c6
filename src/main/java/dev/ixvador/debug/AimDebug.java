package dev.ixvador.debug;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Aim diagnostics: the shot chance the combat code asks for, and, while the plugin's logger is at
 * FINE, where each tracked bot projectile lands against its target.
 */
public final class AimDebug implements Listener {
    private static Logger logger;
    /** Tracked projectiles in flight; weak, so one that never lands is dropped with its entity. */
    private static final Map<Projectile, Shot> SHOTS = new WeakHashMap<>();

    private record Shot(String shooter, LivingEntity target) { }

    private AimDebug() {
    }

    public static void install(Plugin plugin) {
        logger = plugin.getLogger();
        SHOTS.clear();
        Bukkit.getPluginManager().registerEvents(new AimDebug(), plugin);
    }

    /** The chance of a shot, unchanged: {@code normal}. */
    public static double shotChance(double normal) {
        return normal;
    }

    /** Follows a bot's projectile at its target, when the hit or miss is logged. */
    public static void track(Projectile projectile, String shooter, LivingEntity target) {
        if (logger != null && logger.isLoggable(Level.FINE)) SHOTS.put(projectile, new Shot(shooter, target));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHit(ProjectileHitEvent event) {
        Shot shot = SHOTS.remove(event.getEntity());
        if (shot == null) return;
        boolean hit = shot.target().equals(event.getHitEntity());
        // A miss tells how far from the target it landed.
        String off = hit || shot.target().getWorld() != event.getEntity().getWorld() ? ""
                : String.format(" by %.1f blocks", event.getEntity().getLocation().distance(shot.target().getLocation()));
        logger.fine(shot.shooter() + (hit ? " hit " : " missed ") + shot.target().getName() + off);
    }
}
