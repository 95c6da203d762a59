/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** Shows one item stack, which it keeps as its own copy. */
public final class ItemDisplay extends Display {
    public enum ItemDisplayTransform {
        NONE,
        GUI
    }

    private ItemStack itemStack = ItemStack.empty();

    public ItemDisplay(World world, Location location) {
        super(world, location, EntityType.ITEM_DISPLAY);
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }

    public void setItemStack(ItemStack item) {
        itemStack = item == null ? ItemStack.empty() : item.clone();
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
    }
}
