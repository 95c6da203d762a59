/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods the plug-in manager registers. */
public interface Listener {
}
