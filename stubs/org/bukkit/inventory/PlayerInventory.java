/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/** 36 slots; the main hand is slot 0 and holds the very stack it returns, so it can be changed in place. */
public final class PlayerInventory {
    private static final int MAIN_HAND = 0;

    private final ItemStack[] contents = new ItemStack[36];

    public PlayerInventory() {
        Arrays.setAll(contents, i -> ItemStack.empty());
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int index) {
        return contents[index];
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item == null ? ItemStack.empty() : item.clone();
    }

    public ItemStack getItemInMainHand() {
        return contents[MAIN_HAND];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND, item);
    }

    /**
     * Fills similar stacks first, then empty slots. Returns what did not fit, keyed by the index
     * of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = fill(items[i], items[i].getAmount(), false);
            remaining = fill(items[i], remaining, true);
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Moves items into similar stacks, or into empty slots, and returns how many did not fit. */
    private int fill(ItemStack item, int remaining, boolean intoEmptySlots) {
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack here = contents[slot];
            if (intoEmptySlots ? !here.isEmpty() : here.isEmpty() || !here.isSimilar(item)) {
                continue;
            }
            if (intoEmptySlots) {
                here = item.clone();
                here.setAmount(0);
                contents[slot] = here;
            }
            int moved = Math.max(0, Math.min(remaining, item.getMaxStackSize() - here.getAmount()));
            here.setAmount(here.getAmount() + moved);
            remaining -= moved;
        }
        return remaining;
    }
}
