/*
 * Stand-in for the server API's InventoryHolder interface.
 */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
