/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A recipe of the 3x3 crafting grid. */
public abstract class CraftingRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;

    protected CraftingRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    /** The server's part: whether a grid of 9 stacks, row by row, makes this recipe. */
    public abstract boolean matches(ItemStack[] matrix);

    static boolean isEmpty(ItemStack item) {
        return item == null || item.isEmpty();
    }
}
