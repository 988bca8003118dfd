/*
 * Stand-in for the server API's HeightMap enum: the one kind SKRtp asks for.
 */
package org.bukkit;

public enum HeightMap {
    /** The highest block that blocks movement or holds a fluid. */
    MOTION_BLOCKING
}
