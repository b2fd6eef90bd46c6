// Stand-in for the Paper API: what dealt some damage, and from where.
package org.bukkit.damage;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface DamageSource {
    DamageType getDamageType();
    /** The entity responsible (the shooter of an arrow), or null. */
    Entity getCausingEntity();
    /** The entity that hit (the arrow itself), or null. */
    Entity getDirectEntity();
    /** Where the damage came from: the damage location, else the direct entity's location, else null. */
    Location getSourceLocation();

    static Builder builder(DamageType type) { return new DamageSourceImpl.BuilderImpl(type); }

    interface Builder {
        Builder withCausingEntity(Entity entity);
        Builder withDirectEntity(Entity entity);
        Builder withDamageLocation(Location location);
        DamageSource build();
    }
}

record DamageSourceImpl(DamageType getDamageType, Entity getCausingEntity, Entity getDirectEntity,
                        Location getDamageLocation) implements DamageSource {
    @Override
    public Location getSourceLocation() {
        return getDamageLocation != null ? getDamageLocation : getDirectEntity != null ? getDirectEntity.getLocation() : null;
    }

    static final class BuilderImpl implements Builder {
        private final DamageType type;
        private Entity causing, direct;
        private Location location;

        BuilderImpl(DamageType type) { this.type = type; }

        @Override public Builder withCausingEntity(Entity entity) { causing = entity; return this; }
        @Override public Builder withDirectEntity(Entity entity) { direct = entity; return this; }
        @Override public Builder withDamageLocation(Location location) { this.location = location; return this; }

        /** A direct entity without a causing one counts as its own cause, as in the game. */
        @Override
        public DamageSource build() {
            return new DamageSourceImpl(type, causing != null ? causing : direct, direct, location);
        }
    }
}
