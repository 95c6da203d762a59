/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

/**
 * The item side of a material. This stand-in gives it no burn duration, as on a server without
 * that method.
 */
public final class ItemType {
}
