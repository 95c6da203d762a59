/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Sent while the block still stands; the host clears it once the event was not cancelled. */
public final class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }
}
