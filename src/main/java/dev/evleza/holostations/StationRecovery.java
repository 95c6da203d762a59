/*
 * Restores one station from a persisted marker entity. Markers whose anchor cannot be read, or
 * whose block is no longer an anchor type, have their parts purged; otherwise the anchor's
 * material picks the station class to rebuild.
 */
package dev.evleza.holostations;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Marker;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StationRecovery {
    private StationRecovery() {}

    public static void recoverFromMarker(HoloStations plugin, Marker marker) {
        PersistentDataContainer pdc = marker.getPersistentDataContainer();
        // Calling equals on the constant handles a missing tag, which gives null, and leaves
        // non-marker parts untouched.
        if (!EntityKind.MARKER.name().equals(pdc.get(plugin.keys.entityKind, PersistentDataType.STRING))) {
            return;
        }
        Block anchor = StationPersistence.blockFromMarker(plugin, marker);
        if (anchor == null) {
            StationPersistence.purgeOrphanStation(plugin, marker);
            return;
        }
        // Skipping an anchor that is already registered avoids building a second station over a
        // live one.
        if (plugin.stationManager.getByBlock(anchor) != null) {
            return; // already active
        }
        if (anchor.getType() == Material.CRAFTING_TABLE) {
            CraftingStation.recoverFromMarker(plugin, marker, anchor);
        } else if (anchor.getType() == Material.FURNACE) {
            FurnaceStation.recoverFromMarker(plugin, marker, anchor);
        } else if (anchor.getType() == Material.SMOKER) {
            SmokerStation.recoverFromMarker(plugin, marker, anchor);
        } else if (anchor.getType() == Material.GRINDSTONE) {
            GrindstoneStation.recoverFromMarker(plugin, marker, anchor);
        } else {
            // The block was replaced by something that is not an anchor type, so the leftover
            // parts are deleted.
            StationPersistence.purgeOrphanStation(plugin, marker);
        }
    }

}
