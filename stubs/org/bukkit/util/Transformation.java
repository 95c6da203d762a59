/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** How a display is moved, turned and scaled; only clients use it, so it is not kept. */
public final class Transformation {
    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
    }
}
