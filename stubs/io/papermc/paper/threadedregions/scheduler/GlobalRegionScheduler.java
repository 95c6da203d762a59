/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/** Queues on the stand-in's one tick loop, which {@link RegionScheduler} runs. */
public final class GlobalRegionScheduler {
    private final RegionScheduler loop;

    public GlobalRegionScheduler(RegionScheduler loop) {
        this.loop = loop;
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return loop.schedule(plugin, task, delayTicks, 0L);
    }
}
