/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import java.util.List;

/** What a crafting grid makes, what stays in the grid, and what is left over besides. */
public final class ItemCraftResult {
    private final ItemStack result;
    private final ItemStack[] resultingMatrix;
    private final List<ItemStack> overflowItems;

    public ItemCraftResult(ItemStack result, ItemStack[] resultingMatrix, List<ItemStack> overflowItems) {
        this.result = result;
        this.resultingMatrix = resultingMatrix;
        this.overflowItems = overflowItems;
    }

    /** Empty when no recipe matches. */
    public ItemStack getResult() {
        return result;
    }

    public ItemStack[] getResultingMatrix() {
        return resultingMatrix;
    }

    public List<ItemStack> getOverflowItems() {
        return overflowItems;
    }
}
