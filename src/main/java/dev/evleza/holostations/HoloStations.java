package dev.evleza.holostations;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: registers listeners and recovers persisted stations.
 */
public final class HoloStations extends JavaPlugin {

    Keys keys;
    StationManager stationManager;

    @Override
    public void onEnable() {
        // Keys must exist before the manager and listeners, which read plugin.keys.
        keys = new Keys(this);
        stationManager = new StationManager(this);

        getServer().getPluginManager().registerEvents(new CraftingListener(this), this);
        getServer().getPluginManager().registerEvents(new StationRecoveryListener(this), this);

        // Recover persisted stations in loaded chunks shortly after enable.
        getServer().getGlobalRegionScheduler().runDelayed(this, task -> StationRecoveryListener.recoverAllLoadedChunks(this), 5L);
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the manager was assigned.
        if (stationManager != null) {
            stationManager.removeAll();
        }
    }
}
