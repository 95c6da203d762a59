/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

/** A recipe of the 3x3 crafting grid. */
public abstract class CraftingRecipe implements Recipe {
    private final ItemStack result;

    protected CraftingRecipe(ItemStack result) {
        this.result = result.clone();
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
