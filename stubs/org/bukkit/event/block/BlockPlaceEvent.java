/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Sent after the block was set in the world by the placing player. */
public final class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) {
        this.placed = placed;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public Player getPlayer() {
        return player;
    }
}
