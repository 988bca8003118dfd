/*
 * Stand-in server part: the BukkitScheduler. Tasks wait for their tick and run on the server's main
 * thread when StandInServer's loop calls tick(), 20 times a second. A disabled plug-in's task is refused.
 */
package net.beltaza.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable work;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable work, long due, long period) {
            this.owner = owner;
            this.work = work;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; tasks.remove(this); }

        @Override public boolean isCancelled() { return cancelled; }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;

    /** Runs every task that is due; a repeating task is set to its next tick, a task's fault logged. */
    void tick() {
        long now = ++tick;
        for (Task task : tasks) {
            if (task.cancelled || task.due > now) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task);
            try {
                task.work.run();
            } catch (RuntimeException | Error fault) {
                task.owner.getLogger().log(Level.WARNING, "A task of " + task.owner.getName() + " threw", fault);
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, work, tick + Math.max(1, delay), period <= 0 ? 0 : Math.max(1, period));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.owner == plugin) task.cancel();
    }
}
