// Stand-in for the Paper API: a registrar event fired at start and again on reloads.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
    enum Cause { INITIAL, RELOAD }

    /** Stand-in: the event the server fires. */
    static <R extends Registrar> ReloadableRegistrarEvent<R> of(R registrar, Cause cause) {
        record Impl<R extends Registrar>(R registrar, Cause cause) implements ReloadableRegistrarEvent<R> {}
        return new Impl<>(registrar, cause);
    }
}
