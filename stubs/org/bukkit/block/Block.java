/* Stand-in for the Paper server API and for a world's block, written from HoloStations' calls; not the real API. */
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One position of a world; the world hands out the same block for the same position. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = Material.AIR.createBlockData();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        data = type.createBlockData();
    }

    /** A copy: changes reach the block only through setBlockData. */
    public BlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(BlockData blockData) {
        setBlockData(blockData, true);
    }

    public void setBlockData(BlockData blockData, boolean applyPhysics) {
        data = blockData.clone();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return new Chunk(world, x >> 4, z >> 4);
    }
}
