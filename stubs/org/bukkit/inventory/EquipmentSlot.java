/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
