/*
 * Keeps live stations in two concurrent maps, one keyed by the anchor block and one by the marker
 * entity's UUID, so a block and any tagged part entity resolve to the same station. register and
 * unregister update both maps together, and teardown asks each station to remove itself before
 * clearing both.
 */
package dev.evleza.holostations;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of live dynamic stations and helpers to resolve stations from blocks and entities.
 * The maps are concurrent.
 */
public final class StationManager {

    /** Maximum dynamic stations allowed per chunk. */
    public static final int MAX_PER_CHUNK = 16;
    /** Distance in blocks used for station ticking. */
    public static final int BLOCK_TICK_DISTANCE = 32;

    private final HoloStations plugin;

    private final Map<String, DynamicStation> byBlockKey = new ConcurrentHashMap<>();
    private final Map<UUID, DynamicStation> byMarker = new ConcurrentHashMap<>();

    public StationManager(HoloStations plugin) {
        this.plugin = plugin;
    }

    /**
     * The key uses the world's UUID, not its name. A block at 10, 64, -3 gives
     * "<worldUUID>:10:64:-3".
     */
    public static @NotNull String blockKey(@NotNull Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Scans every registered station and compares anchor chunks with equals, so the cost grows
     * with the total number of stations, not with the size of the chunk.
     */
    public int countStationsInChunk(@NotNull Chunk chunk) {
        int n = 0;
        for (DynamicStation s : byBlockKey.values()) {
            if (s.getAnchorBlock().getChunk().equals(chunk)) {
                n++;
            }
        }
        return n;
    }

    public @Nullable DynamicStation getByBlock(@NotNull Block block) {
        return byBlockKey.get(blockKey(block));
    }

    /**
     * Returns null both when no station is at the block and when the station there is of another
     * type.
     */
    public @Nullable CraftingStation getCraftingByBlock(@NotNull Block block) {
        DynamicStation s = getByBlock(block);
        return s instanceof CraftingStation ? (CraftingStation) s : null;
    }

    public @Nullable FurnaceStation getFurnaceByBlock(@NotNull Block block) {
        DynamicStation s = getByBlock(block);
        return s instanceof FurnaceStation ? (FurnaceStation) s : null;
    }

    public @Nullable SmokerStation getSmokerByBlock(@NotNull Block block) {
        DynamicStation s = getByBlock(block);
        return s instanceof SmokerStation ? (SmokerStation) s : null;
    }

    /** Station keyed by the marker entity UUID. */
    public @Nullable DynamicStation getByMarker(@NotNull UUID markerId) {
        return byMarker.get(markerId);
    }

    /** Resolve a station from any part entity (marker, click hitbox, etc.). */
    public @Nullable DynamicStation getByEntity(Entity entity) {
        // An entity without the station marker tag resolves to null.
        String mid = entity.getPersistentDataContainer().get(plugin.keys.stationMarker, PersistentDataType.STRING);
        if (mid == null) {
            return null;
        }
        try {
            // A stored id that is not a valid UUID throws IllegalArgumentException and also gives
            // null.
            return byMarker.get(UUID.fromString(mid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public void register(@NotNull DynamicStation station) {
        // put replaces any station already stored under the same block key or marker id.
        byBlockKey.put(blockKey(station.getAnchorBlock()), station);
        byMarker.put(station.getMarkerId(), station);
    }

    public void unregister(@NotNull DynamicStation station) {
        // Removal recomputes the keys from the station, so its anchor block and marker id must be
        // the same as when it was registered.
        byBlockKey.remove(blockKey(station.getAnchorBlock()));
        byMarker.remove(station.getMarkerId());
    }

    /** Tear everything down (plugin disable). */
    public void removeAll() {
        // Iterates over a snapshot array, so the loop visits a fixed set even if remove alters the
        // map.
        for (DynamicStation s : byBlockKey.values().toArray(new DynamicStation[0])) {
            s.remove(false);
        }
        // Clearing afterwards empties both maps even for a station whose remove left its entries
        // in place.
        byBlockKey.clear();
        byMarker.clear();
    }

}
