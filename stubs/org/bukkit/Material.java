/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Furnace;
import org.bukkit.inventory.ItemType;

/** The blocks and items this stand-in knows, with their stack size and durability. */
public enum Material {
    AIR, STONE, CRAFTING_TABLE, FURNACE, SMOKER, GRINDSTONE,
    FLINT_AND_STEEL(1, 64), LAVA_BUCKET(1, 0), BUCKET(16, 0),
    COAL, CHARCOAL, COAL_BLOCK, BLAZE_ROD, DRIED_KELP, DRIED_KELP_BLOCK, SCAFFOLDING, STICK, BOWL, BAMBOO, LADDER,
    WHITE_WOOL, RED_WOOL, BLACK_WOOL, WHITE_CARPET, RED_CARPET, BLACK_CARPET, CANDLE, WHITE_CANDLE, RED_CANDLE,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS,
    OAK_SLAB, SPRUCE_SLAB, BIRCH_SLAB, OAK_STAIRS, SPRUCE_STAIRS, BIRCH_STAIRS,
    OAK_TRAPDOOR, SPRUCE_TRAPDOOR, BIRCH_TRAPDOOR, OAK_PRESSURE_PLATE, SPRUCE_PRESSURE_PLATE, BIRCH_PRESSURE_PLATE,
    OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE, OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON,
    OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES,
    RAW_IRON, IRON_INGOT, BEEF, COOKED_BEEF,
    IRON_SWORD(1, 250), DIAMOND_SWORD(1, 1561);

    private final int maxStackSize;
    private final short maxDurability;

    Material() {
        this(64, 0);
    }

    Material(int maxStackSize, int maxDurability) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isEmpty() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** 0 for items that take no damage. */
    public short getMaxDurability() {
        return maxDurability;
    }

    public ItemType asItemType() {
        return new ItemType();
    }

    /** Furnaces and smokers get facing and lit state; other blocks only their material. */
    public BlockData createBlockData() {
        return this == FURNACE || this == SMOKER ? new Furnace(this) : new BlockData(this);
    }
}
