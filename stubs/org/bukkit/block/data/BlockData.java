/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of a block; here only its material, and more in subclasses. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
