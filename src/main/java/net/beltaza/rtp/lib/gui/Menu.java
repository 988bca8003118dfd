/*
 * Base of a chest menu shown to one player. The menu is its inventory's holder, so MenuListener
 * can hand clicks and closing to it. open builds the inventory (rows x 9 slots, coloured title),
 * draws it and opens it; refresh draws it again in place; spaeter runs an action on the viewer's
 * thread in a later tick, since an inventory may not be closed or opened inside its own click.
 */
package net.beltaza.rtp.lib.gui;

import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ein Kisten-Menü für einen Spieler.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    protected abstract int rows();

    /** Draws every slot of {@link #getInventory()}. */
    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Builds the inventory, draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again in place. */
    public void refresh() {
        if (inventory != null) draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click landed in this menu rather than in the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && event.getClickedInventory() == inventory;
    }

    /** Runs the action on the viewer's thread in a later tick. */
    protected void spaeter(Runnable action) {
        try {
            Scheduler.atEntity(plugin, viewer, action);
        } catch (RuntimeException gone) {
            plugin.getLogger().fine("Menue-Aktion verworfen: " + gone);
        }
    }
}
