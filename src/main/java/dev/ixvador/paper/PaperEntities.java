package dev.ixvador.paper;

import dev.ixvador.platform.BotBody;
import dev.ixvador.platform.GameEntity;
import dev.ixvador.platform.GameItemEntity;
import dev.ixvador.platform.GameLiving;
import dev.ixvador.platform.GameMob;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameProjectile;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Warden;

/**
 * Wraps Bukkit entities in the most specific platform wrapper, and unwraps them. Every overload gives null for null.
 */
public final class PaperEntities {

    /**
     * One wrapper per live entity, since the core compares wrappers with ==. Weak both ways: an entry goes with its
     * Bukkit entity once the server lets go of it, and a wrapper nobody holds may be made anew, as nothing can still
     * compare against the old one.
     */
    private static final Map<Entity, WeakReference<PaperEntity>> CACHE = new WeakHashMap<>();

    private PaperEntities() {}

    public static synchronized GameEntity of(Entity entity) {
        if (entity == null) return null;
        WeakReference<PaperEntity> cached = CACHE.get(entity);
        PaperEntity wrapper = cached == null ? null : cached.get();
        if (wrapper == null) CACHE.put(entity, new WeakReference<>(wrapper = wrap(entity)));
        return wrapper;
    }

    /** Most specific first: the core branches on the platform type it gets. */
    private static PaperEntity wrap(Entity entity) {
        return switch (entity) {
            case Player p -> new PaperPlayer(p);
            case Mannequin m -> new PaperBotBody(m);
            case Slime s -> new PaperSlime(s);
            case Warden w -> new PaperWarden(w);
            case AbstractHorse h -> new PaperHorse(h);
            case Mob m -> new PaperMob(m);
            case LivingEntity l -> new PaperLiving(l);
            case AbstractArrow a -> new PaperArrow(a);
            case Projectile p -> new PaperProjectile(p);
            case Boat b -> new PaperBoat(b);
            case Item i -> new PaperItemEntity(i);
            default -> new PaperEntity(entity);
        };
    }

    public static GameLiving of(LivingEntity living) { return (GameLiving) of((Entity) living); }

    public static GamePlayer of(Player player) { return (GamePlayer) of((Entity) player); }

    public static GameMob of(Mob mob) { return (GameMob) of((Entity) mob); }

    public static BotBody of(Mannequin mannequin) { return (BotBody) of((Entity) mannequin); }

    public static GameItemEntity of(Item item) { return (GameItemEntity) of((Entity) item); }

    public static Entity bukkit(GameEntity entity) { return entity == null ? null : ((PaperEntity) entity).bukkit(); }

    public static LivingEntity bukkit(GameLiving living) { return living == null ? null : ((PaperLiving) living).bukkit(); }

    public static Player bukkit(GamePlayer player) { return player == null ? null : ((PaperPlayer) player).bukkit(); }

    public static Projectile bukkit(GameProjectile projectile) {
        return projectile == null ? null : ((PaperProjectile) projectile).bukkit();
    }
}
