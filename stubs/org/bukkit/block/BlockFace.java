/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.block;

import org.bukkit.util.Vector;

public enum BlockFace {
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    /** A new unit vector pointing out of this face. */
    public Vector getDirection() {
        return new Vector(modX, modY, modZ);
    }
}
