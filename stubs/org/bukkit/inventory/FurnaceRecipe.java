/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Cooked in a furnace only; smoking recipes are not furnace recipes. */
public final class FurnaceRecipe extends CookingRecipe {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        super(key, result, input, cookingTime);
    }
}
