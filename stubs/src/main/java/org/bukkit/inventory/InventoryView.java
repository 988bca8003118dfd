/*
 * Stand-in for the server API's InventoryView interface (an interface since 1.21).
 */
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();

    String getTitle();
}
