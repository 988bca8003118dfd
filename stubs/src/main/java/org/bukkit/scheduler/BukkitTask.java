/*
 * Stand-in for the server API's BukkitTask interface.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
