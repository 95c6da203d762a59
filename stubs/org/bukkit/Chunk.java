/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** A 16 x 16 column of a world, equal to any other chunk at the same world and coordinates. */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Takes coordinates inside the chunk, 0 to 15 for x and z. */
    public Block getBlock(int localX, int y, int localZ) {
        return world.getBlockAt((x << 4) + localX, y, (z << 4) + localZ);
    }

    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (equals(entity.getLocation().getChunk())) {
                inside.add(entity);
            }
        }
        return inside.toArray(new Entity[0]);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk chunk && chunk.world == world && chunk.x == x && chunk.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, z);
    }
}
