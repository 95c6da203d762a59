/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server has one region, so every location shares this one queue, and the global
 * scheduler queues here too. {@link #tick()} is the server's tick loop.
 */
public final class RegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs on the next tick. */
    public ScheduledTask run(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, location, task, 1L);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0L);
    }

    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, periodTicks);
    }

    ScheduledTask schedule(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        ScheduledTask scheduled = new ScheduledTask(plugin, task, currentTick + Math.max(1L, delayTicks), periodTicks);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Advances one tick and runs every due task in the order it was queued. Tasks queued while
     * this tick runs wait for a later one.
     */
    public void tick() {
        currentTick++;
        for (ScheduledTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextRun <= currentTick && !task.runAndRequeue()) {
                tasks.remove(task);
            }
        }
    }

    /** Drops every task of a plug-in that stops, as the server does when it unloads one. */
    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.getOwningPlugin() == plugin);
    }
}
