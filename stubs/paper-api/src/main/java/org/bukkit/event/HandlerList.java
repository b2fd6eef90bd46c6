// Stand-in for the Paper API: the handler list of an event class (the stand-in server dispatches by reflection).
package org.bukkit.event;

public class HandlerList {
}
