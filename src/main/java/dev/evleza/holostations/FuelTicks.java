/*
 * Gives how many ticks one item burns as furnace fuel. It first asks the item's type at runtime
 * and otherwise matches a fixed list of materials and tags; anything unmatched is zero.
 */
package dev.evleza.holostations;

import java.lang.reflect.Method;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jetbrains.annotations.NotNull;

/**
 * Furnace fuel burn time for a {@link ItemStack}.
 * <p>
 * Prefers {@code ItemType#getBurnDuration(ItemStack)} via reflection. Falls back to a small tag table
 * when that method is unavailable or yields no positive value.
 */
public final class FuelTicks {

    private FuelTicks() {}

    /** Ticks of fuel one unit of {@code stack} gives; {@code 0} if not fuel. */
    public static int burnTicks(@NotNull ItemStack stack) {
        // Empty stacks return 0 before any reflective lookup is attempted.
        if (stack.isEmpty()) {
            return 0;
        }
        try {
            ItemType type = stack.getType().asItemType();
            // The method is looked up on the runtime class of the item type. If it is absent,
            // NoSuchMethodException is caught below and the fixed table is used.
            Method m = type.getClass().getMethod("getBurnDuration", ItemStack.class);
            Object v = m.invoke(type, stack);
            // A null, non-Integer or non-positive result also falls through to the table. For
            // example, a stick reported as 0 ends up with the table's 100.
            if (v instanceof Integer i && i > 0) {
                return i;
            }
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // Method missing or unexpected return type
        }
        // Reached when reflection fails, throws, or gives no positive value.
        return legacyBurnTicks(stack);
    }

    /**
     * The checks are tried in order and the first match wins. So the exact materials listed first
     * take precedence over any tag that also contains them.
     */
    private static int legacyBurnTicks(ItemStack stack) {
        Material m = stack.getType();
        // Air and other empty materials are never fuel.
        if (m.isEmpty()) {
            return 0;
        }
        if (m == Material.LAVA_BUCKET) {
            return 20000;
        }
        if (m == Material.COAL_BLOCK) {
            return 16000;
        }
        if (m == Material.DRIED_KELP_BLOCK) {
            return 4000;
        }
        if (m == Material.SCAFFOLDING) {
            return 50;
        }
        if (m == Material.BLAZE_ROD) {
            return 2400;
        }
        if (Tag.ITEMS_COALS.isTagged(m)) {
            return 1600;
        }
        if (Tag.WOOL.isTagged(m)) {
            return 100;
        }
        if (Tag.LOGS_THAT_BURN.isTagged(m)) {
            return 300;
        }
        if (Tag.PLANKS.isTagged(m)) {
            return 300;
        }
        if (Tag.WOODEN_SLABS.isTagged(m)) {
            return 150;
        }
        if (Tag.WOODEN_STAIRS.isTagged(m)) {
            return 300;
        }
        if (Tag.WOODEN_TRAPDOORS.isTagged(m)) {
            return 300;
        }
        if (Tag.WOODEN_PRESSURE_PLATES.isTagged(m)) {
            return 300;
        }
        if (Tag.WOODEN_FENCES.isTagged(m)) {
            return 300;
        }
        if (Tag.WOODEN_BUTTONS.isTagged(m)) {
            return 100;
        }
        if (m == Material.STICK) {
            return 100;
        }
        if (m == Material.BOWL) {
            return 100;
        }
        if (m == Material.BAMBOO) {
            return 50;
        }
        if (Tag.WOOL_CARPETS.isTagged(m)) {
            return 67;
        }
        if (m == Material.LADDER) {
            return 300;
        }
        if (Tag.SAPLINGS.isTagged(m)) {
            return 100;
        }
        if (Tag.LEAVES.isTagged(m)) {
            return 100;
        }
        if (m == Material.DRIED_KELP) {
            return 200;
        }
        if (Tag.CANDLES.isTagged(m)) {
            return 400;
        }
        // Anything not matched above counts as not fuel.
        return 0;
    }
}
