/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event;

/** Shared base of this stand-in's cancellable events; the real API repeats the flag in each. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
