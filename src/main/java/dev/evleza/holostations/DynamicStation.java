package dev.evleza.holostations;

import java.util.UUID;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * Shared lifecycle for all HoloStations types.
 */
public interface DynamicStation {

    /**
     * Block whose position is the station's key in StationManager.
     */
    @NotNull Block getAnchorBlock();

    /**
     * Parts find their station through this UUID.
     */
    @NotNull UUID getMarkerId();

    /** @param dropItems true when the anchor block was broken, false when removing all stations. */
    void remove(boolean dropItems);
}
