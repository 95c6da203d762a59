/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A task queued on the stand-in's single tick loop. A period of 0 means it runs once.
 */
public final class ScheduledTask {
    private final JavaPlugin owningPlugin;
    private final Consumer<ScheduledTask> action;
    private final long period;
    long nextRun;
    private boolean cancelled;

    ScheduledTask(JavaPlugin owningPlugin, Consumer<ScheduledTask> action, long nextRun, long period) {
        this.owningPlugin = owningPlugin;
        this.action = action;
        this.nextRun = nextRun;
        this.period = period;
    }

    public JavaPlugin getOwningPlugin() {
        return owningPlugin;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs the task and tells whether it stays queued. */
    boolean runAndRequeue() {
        action.accept(this);
        if (period <= 0 || cancelled) {
            return false;
        }
        nextRun += period;
        return true;
    }
}
