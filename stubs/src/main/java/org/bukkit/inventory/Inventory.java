/*
 * Stand-in for the server API's Inventory interface: only the members SKRtp and the stand-in server call.
 */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
