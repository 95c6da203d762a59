/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/** Ingredients in a fixed shape, which may sit anywhere in the grid; a space is an empty slot. */
public final class ShapedRecipe extends CraftingRecipe {
    private final Map<Character, Material> ingredients = new HashMap<>();
    private String[] rows = new String[0];

    public ShapedRecipe(ItemStack result) {
        super(result);
    }

    public ShapedRecipe shape(String... shape) {
        // Rows are kept unchecked in this stub, while Bukkit's shape throws
        // IllegalArgumentException unless it gets one to three rows of equal length, each one to
        // three characters.
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        ingredients.put(key, ingredient);
        return this;
    }

    @Override
    public boolean matches(ItemStack[] matrix) {
        int height = rows.length;
        int width = rows[0].length();
        for (int top = 0; top + height <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                if (matchesAt(matrix, top, left)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(ItemStack[] matrix, int top, int left) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int r = row - top;
                int c = column - left;
                boolean inShape = r >= 0 && r < rows.length && c >= 0 && c < rows[r].length();
                Material wanted = inShape ? ingredients.get(rows[r].charAt(c)) : null;
                ItemStack item = matrix[row * 3 + column];
                if (wanted == null ? !isEmpty(item) : isEmpty(item) || item.getType() != wanted) {
                    return false;
                }
            }
        }
        return true;
    }
}
