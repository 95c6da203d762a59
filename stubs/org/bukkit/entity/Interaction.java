/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A clickable box. The host decides which entity a player clicks and sends the event for it, so
 * the box size is not kept.
 */
public final class Interaction extends Entity {
    public Interaction(World world, Location location) {
        super(world, location, EntityType.INTERACTION);
    }

    public void setInteractionWidth(float width) {
    }

    public void setInteractionHeight(float height) {
    }
}
