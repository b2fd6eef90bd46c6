// Stand-in for the Paper API: an event of the server's lifecycle.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
