/*
 * Stand-in for the server API's Chunk interface: SKRtp only loads chunks and reads none of their members.
 */
package org.bukkit;

public interface Chunk {
}
