/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

public enum EntityType {
    MARKER,
    INTERACTION,
    ITEM_DISPLAY,
    TEXT_DISPLAY,
    ITEM,
    PLAYER
}
