/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit;

import static org.bukkit.Material.*;

import java.util.Set;

/** A named group of materials; each holds the usual members that this stand-in knows. */
public final class Tag<T> {
    /**
     * Each tag holds only the few materials listed here; in Paper these tags are filled from the
     * game's data with every matching block or item.
     */
    public static final Tag<Material> ITEMS_COALS = of(COAL, CHARCOAL);
    public static final Tag<Material> WOOL = of(WHITE_WOOL, RED_WOOL, BLACK_WOOL);
    public static final Tag<Material> WOOL_CARPETS = of(WHITE_CARPET, RED_CARPET, BLACK_CARPET);
    public static final Tag<Material> CANDLES = of(CANDLE, WHITE_CANDLE, RED_CANDLE);
    public static final Tag<Material> LOGS_THAT_BURN = of(OAK_LOG, SPRUCE_LOG, BIRCH_LOG);
    public static final Tag<Material> PLANKS = of(OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS);
    public static final Tag<Material> WOODEN_SLABS = of(OAK_SLAB, SPRUCE_SLAB, BIRCH_SLAB);
    public static final Tag<Material> WOODEN_STAIRS = of(OAK_STAIRS, SPRUCE_STAIRS, BIRCH_STAIRS);
    public static final Tag<Material> WOODEN_TRAPDOORS = of(OAK_TRAPDOOR, SPRUCE_TRAPDOOR, BIRCH_TRAPDOOR);
    public static final Tag<Material> WOODEN_PRESSURE_PLATES =
            of(OAK_PRESSURE_PLATE, SPRUCE_PRESSURE_PLATE, BIRCH_PRESSURE_PLATE);
    public static final Tag<Material> WOODEN_FENCES = of(OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE);
    public static final Tag<Material> WOODEN_BUTTONS = of(OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON);
    public static final Tag<Material> SAPLINGS = of(OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING);
    public static final Tag<Material> LEAVES = of(OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES);

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    @SafeVarargs
    private static <T> Tag<T> of(T... values) {
        return new Tag<>(Set.of(values));
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }
}
