/* Stand-in for the Paper server API and for a world's entity, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * An entity kept in its world's memory until removed. The stand-in saves nothing to disk and
 * simulates no physics, so the persistence, invulnerability, gravity and silence flags change
 * nothing here.
 */
public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final World world;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean valid = true;

    protected Entity(World world, Location location, EntityType type) {
        this.world = world;
        this.location = location.clone();
        this.type = type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy: the entity moves only through teleportAsync and setRotation. */
    public Location getLocation() {
        return location.clone();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        location = to.clone();
        return CompletableFuture.completedFuture(true);
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public void remove() {
        valid = false;
    }

    /** False once removed. */
    public boolean isValid() {
        return valid;
    }

    public void setPersistent(boolean persistent) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setSilent(boolean silent) {
    }
}
