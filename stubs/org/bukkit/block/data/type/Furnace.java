/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** Block data of a furnace or smoker: the face it looks out of and whether it burns. */
public final class Furnace extends BlockData {
    private BlockFace facing = BlockFace.NORTH;
    private boolean lit;

    public Furnace(Material material) {
        super(material);
    }

    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    public boolean isLit() {
        return lit;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }
}
