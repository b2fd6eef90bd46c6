// Stand-in for the Paper API: the weapon component (durability per hit, shield disabling).
package io.papermc.paper.datacomponent.item;

public interface Weapon {
    /** How long a hit disables a blocking shield; 0 when it does not. */
    float disableBlockingForSeconds();

    static Builder weapon() { return new Builder(); }

    final class Builder {
        private int damagePerAttack = 1;
        private float disableBlocking;

        Builder() {}

        public Builder itemDamagePerAttack(int damage) { damagePerAttack = damage; return this; }
        public Builder disableBlockingForSeconds(float seconds) { disableBlocking = seconds; return this; }

        public Weapon build() {
            record W(int itemDamagePerAttack, float disableBlockingForSeconds) implements Weapon {}
            return new W(damagePerAttack, disableBlocking);
        }
    }
}
