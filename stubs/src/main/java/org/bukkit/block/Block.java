/*
 * Stand-in for the server API's Block interface: only the members SKRtp calls.
 */
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    int getY();
}
