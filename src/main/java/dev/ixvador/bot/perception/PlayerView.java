package dev.ixvador.bot.perception;

import dev.ixvador.platform.Effect;
import dev.ixvador.platform.EquipSlot;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.GameWorld;
import dev.ixvador.util.Vec3;

import java.util.UUID;

/**
 * A snapshot of what an observer sees of a player right now: feet position, height
 * and eye height, plus the flags that matter (sneaking, sprinting, invisibility -
 * with worn armor and the invisibility effect's particles). Pure data, so
 * {@link Vision} judges it without live entities.
 */
public record PlayerView(UUID id, GameWorld world, Vec3 feet,
						 double height, double eyeHeight,
						 boolean sneaking, boolean sprinting,
						 boolean invisible, boolean armor, boolean particles) {

	private static final EquipSlot[] ARMOR_SLOTS = {
			EquipSlot.HEAD, EquipSlot.CHEST, EquipSlot.LEGS, EquipSlot.FEET
	};

	public static PlayerView of(GamePlayer p) {
		boolean invisible = p.isInvisible();
		boolean armor = false;
		boolean particles = false;
		// Armor and particles are only looked at when invisible. Otherwise both stay false.
		if (invisible) {
			for (EquipSlot slot : ARMOR_SLOTS) if (!p.item(slot).isEmpty()) {
				armor = true;
				break;
			}
			particles = p.effectParticles(Effect.INVISIBILITY);
		}
		return new PlayerView(p.uuid(), p.world(), p.position(),
				p.height(), p.eyeHeight(), p.isSneaking(), p.isSprinting(),
				invisible, armor, particles);
	}

	public Vec3 eyes() {
		return feet.add(0, eyeHeight, 0);
	}

	public Vec3 chest() {
		// Half the height, but never below 0.7. Example: height 1.8 gives 0.9, height 0.6 gives
		// 0.7.
		return feet.add(0, Math.max(0.7, height * 0.5), 0);
	}

	public Vec3 nameTag() {
		return feet.add(0, height + 0.5, 0);
	}

	/** Can the body itself be seen? Not invisible, or wearing armor. */
	public boolean bodyShows() {
		// Particles alone do not show the body. Only worn armor does.
		return !invisible || armor;
	}
}
