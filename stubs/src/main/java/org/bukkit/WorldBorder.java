/*
 * Stand-in for the server API's WorldBorder interface: only the members SKRtp calls.
 */
package org.bukkit;

public interface WorldBorder {
    double getSize();

    Location getCenter();
}
