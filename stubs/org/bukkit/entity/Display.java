/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/**
 * An entity that clients draw. Nothing is drawn here, so how it is drawn (scale, view range,
 * interpolation, billboard, brightness) is accepted and not kept.
 */
public class Display extends Entity {
    public enum Billboard {
        FIXED,
        CENTER
    }

    public static final class Brightness {
        public Brightness(int blockLight, int skyLight) {
        }
    }

    protected Display(World world, Location location, EntityType type) {
        super(world, location, type);
    }

    public void setTransformation(Transformation transformation) {
    }

    public void setTransformationMatrix(Matrix4f transformationMatrix) {
    }

    public void setViewRange(float range) {
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }

    public void setTeleportDuration(int ticks) {
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setBrightness(Brightness brightness) {
    }
}
