/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

/** Which items a recipe accepts in one place. */
public interface RecipeChoice extends Predicate<ItemStack> {

    /** Accepts any non-empty stack of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<org.bukkit.Material> choices;

        public MaterialChoice(org.bukkit.Material... choices) {
            this.choices = List.of(choices);
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && !item.isEmpty() && choices.contains(item.getType());
        }
    }
}
