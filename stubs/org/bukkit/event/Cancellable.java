/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
