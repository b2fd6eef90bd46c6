// Stand-in for the Paper API: the charged (spear) attack component.
package io.papermc.paper.datacomponent.item;

public interface KineticWeapon {
    /** Ticks from the start of the charge until it can hit. */
    int delayTicks();

    static KineticWeapon kineticWeapon(int delayTicks) { return () -> delayTicks; }
}
