/*
 * Passes every Marker entity found in a chunk to StationRecovery.recoverFromMarker, both when a
 * chunk's entities load and, via recoverAllLoadedChunks, for chunks already loaded. Each scan is
 * queued on the region scheduler at a block of that chunk, so it runs on the thread owning that
 * region.
 */
package dev.evleza.holostations;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Marker;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;

public final class StationRecoveryListener implements Listener {

    private final HoloStations plugin;

    public StationRecoveryListener(HoloStations plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        Chunk chunk = event.getChunk();

        // Block (8, 0, 8) lies near the chunk's middle; only its location is used, to choose the
        // region that owns this chunk.
        Location ref = chunk.getBlock(8, 0, 8).getLocation();
        plugin.getServer().getRegionScheduler().runDelayed(plugin, ref, t -> scanChunk(chunk), 1L);
    }

    private void scanChunk(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Marker marker) {
                StationRecovery.recoverFromMarker(plugin, marker);
            }
        }
    }

    /**
     * Loops over every loaded chunk of every world, queuing one scan per chunk two ticks later.
     */
    public static void recoverAllLoadedChunks(HoloStations plugin) {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                Location ref = chunk.getBlock(8, 0, 8).getLocation();
                plugin.getServer().getRegionScheduler().runDelayed(plugin, ref, t -> {
                    for (Entity entity : chunk.getEntities()) {
                        if (entity instanceof Marker marker) {
                            StationRecovery.recoverFromMarker(plugin, marker);
                        }
                    }
                }, 2L);
            }
        }
    }
}
