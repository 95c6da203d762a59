/*
 * Reads a station marker's stored anchor string back into a block, and deletes nearby entities
 * tagged with that marker's id.
 */
package dev.evleza.holostations;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Marker;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

public final class StationPersistence {
    private StationPersistence() {}

    /** Parse {@code world:x:y:z} as stored in {@link Keys#anchorBlock}. */
    public static @Nullable Block parseAnchorBlock(String key) {
        // For example, "<worldUUID>:5:70:-12" splits into four parts, and negative coordinates
        // parse normally.
        final String[] p = key.split(":");
        // Any other number of parts, including a world field that itself contains a colon, returns
        // null.
        if (p.length != 4) {
            return null;
        }
        try {
            UUID wid = UUID.fromString(p[0]);
            int x = Integer.parseInt(p[1]);
            int y = Integer.parseInt(p[2]);
            int z = Integer.parseInt(p[3]);
            final World w = Bukkit.getWorld(wid);
            // A world that is not loaded, or is unknown, gives null.
            if (w == null) {
                return null;
            }
            return w.getBlockAt(x, y, z);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Removes entities within 3 blocks of the {@link Marker} that are tagged with its station id.
     */
    public static void purgeOrphanStation(HoloStations plugin, Marker marker) {
        String midStr = marker.getUniqueId().toString();
        Location c = marker.getLocation();
        // Only entities inside the 3-block box around the marker are checked, so tagged parts
        // farther away are left in place.
        for (Entity e : marker.getWorld().getNearbyEntities(c, 3, 3, 3)) {
            String sid = e.getPersistentDataContainer().get(plugin.keys.stationMarker, PersistentDataType.STRING);
            if (sid != null && midStr.equals(sid)) {
                e.remove();
            }
        }
    }

    /** Anchor block stored in the marker's PDC, or null if missing or unparseable. */
    public static @Nullable Block blockFromMarker(HoloStations plugin, Marker marker) {
        String blockKey = marker.getPersistentDataContainer().get(plugin.keys.anchorBlock, PersistentDataType.STRING);
        if (blockKey == null) {
            return null;
        }
        return parseAnchorBlock(blockKey);
    }
}
