// Stand-in for the Paper API: the lifecycle event types.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /** Fired when commands are (re)built; register Brigadier nodes through the event's registrar. */
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType.Prioritizable<>() {};

    private LifecycleEvents() {}
}
