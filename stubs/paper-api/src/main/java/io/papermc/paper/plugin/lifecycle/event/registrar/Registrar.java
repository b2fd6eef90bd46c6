// Stand-in for the Paper API: something a registrar event hands out to register things with.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
