/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** One input cooked into one result in a number of ticks. */
public abstract class CookingRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.cookingTime = cookingTime;
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public RecipeChoice getInputChoice() {
        return input;
    }

    public int getCookingTime() {
        return cookingTime;
    }
}
