/*
 * Stand-in for the server API's World interface: only the members SKRtp calls. It has no
 * getChunkAtAsync, so the plug-in takes its synchronous chunk path here.
 */
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    WorldBorder getWorldBorder();

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    int getMaxHeight();

    boolean isChunkGenerated(int x, int z);

    Chunk getChunkAt(int x, int z);
}
