/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Cooked in a smoker only. */
public final class SmokingRecipe extends CookingRecipe {
    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        super(key, result, input, cookingTime);
    }
}
