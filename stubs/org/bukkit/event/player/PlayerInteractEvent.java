/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/** A click on a block or into the air, sent once for each hand. */
public final class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final Action action;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useInteractedBlock = Result.DEFAULT;
    private Result useItemInHand = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    /** Null for a click into the air. */
    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Result useInteractedBlock() {
        return useInteractedBlock;
    }

    public void setUseInteractedBlock(Result useInteractedBlock) {
        this.useInteractedBlock = useInteractedBlock;
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Result useItemInHand) {
        this.useItemInHand = useItemInHand;
    }
}
