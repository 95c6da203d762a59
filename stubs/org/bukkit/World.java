/* Stand-in for the Paper server API and for a server's world, written from HoloStations' calls; not the real API. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/**
 * A world held in memory: blocks by position and entities by id. Every chunk that holds a block
 * or an entity counts as loaded. Sounds and particles reach no client here, so they do nothing.
 */
public final class World {
    private record Position(int x, int y, int z) {}

    private final UUID uid = UUID.randomUUID();
    private final String name;
    private final Map<Position, Block> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    World(String name) {
        this.name = name;
    }

    public UUID getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Position(x, y, z), p -> new Block(this, x, y, z));
    }

    /** Null once the entity was removed. */
    public Entity getEntity(UUID id) {
        Entity entity = id == null ? null : entities.get(id);
        return entity != null && entity.isValid() ? entity : null;
    }

    public List<Entity> getEntities() {
        entities.values().removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities.values());
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case MARKER -> new Marker(this, location);
            case INTERACTION -> new Interaction(this, location);
            case ITEM_DISPLAY -> new ItemDisplay(this, location);
            case TEXT_DISPLAY -> new TextDisplay(this, location);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        return add(entity);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return add(new Item(this, location, item));
    }

    /** The host's part: a player joins at this location. */
    public Player addPlayer(String playerName, Location location) {
        return add(new Player(this, location, playerName));
    }

    private <E extends Entity> E add(E entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    /** Entities whose position lies within the given half-sizes of the box around the location. */
    public List<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }

    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new LinkedHashSet<>();
        for (Block block : blocks.values()) {
            if (!block.getType().isEmpty()) {
                chunks.add(block.getChunk());
            }
        }
        for (Entity entity : getEntities()) {
            chunks.add(entity.getLocation().getChunk());
        }
        return chunks.toArray(new Chunk[0]);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }
}
