/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/** Exactly these ingredients, one item per slot, in any slots of the grid. */
public final class ShapelessRecipe extends CraftingRecipe {
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(ItemStack result) {
        super(result);
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        ingredients.add(ingredient);
        return this;
    }

    @Override
    public boolean matches(ItemStack[] matrix) {
        List<Material> missing = new ArrayList<>(ingredients);
        for (ItemStack item : matrix) {
            if (!isEmpty(item) && !missing.remove(item.getType())) {
                return false;
            }
        }
        return missing.isEmpty();
    }
}
