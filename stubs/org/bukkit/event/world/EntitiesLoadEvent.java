/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** Sent when a chunk's saved entities were loaded into the world. */
public final class EntitiesLoadEvent extends Event {
    private final Chunk chunk;

    public EntitiesLoadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
