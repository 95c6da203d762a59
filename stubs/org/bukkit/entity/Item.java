/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A stack lying on the ground. */
public final class Item extends Entity {
    private final ItemStack itemStack;

    public Item(World world, Location location, ItemStack itemStack) {
        super(world, location, EntityType.ITEM);
        this.itemStack = itemStack.clone();
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
