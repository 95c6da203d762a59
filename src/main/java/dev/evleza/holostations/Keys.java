package dev.evleza.holostations;

import org.bukkit.NamespacedKey;

/**
 * Namespaced keys for PDC tagging — one source of truth for every holo-station feature.
 */
public final class Keys {
    /**
     * These strings are written into entity data. Changing one makes existing stations
     * unrecognisable after a restart.
     */
    public final NamespacedKey entityKind;
    public final NamespacedKey stationMarker;
    public final NamespacedKey slotIndex;
    /**
     * The world part is the world UID, the same format as StationManager.blockKey and the one
     * parseAnchorBlock expects.
     */
    public final NamespacedKey anchorBlock;

    public Keys(HoloStations plugin) {
        this.entityKind = new NamespacedKey(plugin, "dc_entity_kind");
        this.stationMarker = new NamespacedKey(plugin, "dc_station_marker"); // station id (Marker UUID string)
        this.slotIndex = new NamespacedKey(plugin, "dc_slot");
        this.anchorBlock = new NamespacedKey(plugin, "dc_table_block"); // anchor as world:x:y:z
    }
}
