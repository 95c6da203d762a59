/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.enchantments;

/** A few enchantments; curses stay on an item that a grindstone cleans. */
public enum Enchantment {
    SHARPNESS(false),
    UNBREAKING(false),
    MENDING(false),
    BINDING_CURSE(true),
    VANISHING_CURSE(true);

    private final boolean cursed;

    Enchantment(boolean cursed) {
        this.cursed = cursed;
    }

    public boolean isCursed() {
        return cursed;
    }
}
