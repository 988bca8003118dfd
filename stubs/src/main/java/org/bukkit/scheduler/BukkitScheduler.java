/*
 * Stand-in for the server API's BukkitScheduler interface: tasks on the main thread, counted in
 * ticks. A disabled plug-in's task is refused with an IllegalStateException (the real server throws
 * IllegalPluginAccessException, also a RuntimeException).
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
