/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** An invisible entity that only carries a position and data. */
public final class Marker extends Entity {
    public Marker(World world, Location location) {
        super(world, location, EntityType.MARKER);
    }
}
