/*
 * Stand-in server part: a player who joined by a typed line. What the server would show the
 * player (chat, titles, action bars, sounds, clickable text, inventories) is printed as "[Name] ...".
 * Permissions follow plugin.yml's defaults, op for unknown ones.
 */
package net.beltaza.standin;

import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

/**
 * Stands in for a Bukkit player on StandInServer: all output goes through say, and the open view
 * starts as the player's own five-slot "Crafting" view and falls back to it, so hasMenuOpen is
 * true only while a menu from openInventory is showing.
 */
final class StandInPlayer implements Player {

    /** A chest-like inventory with a title. */
    static final class StandInInventory implements Inventory {
        private final InventoryHolder holder;
        private final ItemStack[] items;
        final String title;

        StandInInventory(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override public int getSize() { return items.length; }

        @Override public ItemStack getItem(int slot) { return items[slot]; }

        @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }

        @Override public InventoryHolder getHolder() { return holder; }
    }

    record View(Inventory getTopInventory, String getTitle) implements InventoryView { }

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final View own;
    private volatile Location location;
    private volatile View open;
    private volatile boolean op;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = location;
        this.own = new View(new StandInInventory(null, 5, "Crafting"), "Crafting");
        this.open = own;
    }

    void say(String text) { server.print("[" + name + "] " + text); }

    void setOp(boolean op) { this.op = op; }

    void quit() { online = false; }

    boolean hasMenuOpen() { return open != own; }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean isOp() { return op; }

    @Override public boolean hasPermission(String permission) { return server.permits(permission, op); }

    @Override public void sendMessage(String message) { say(ChatColor.stripColor(message)); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        say("(title) " + ChatColor.stripColor(title) + " | " + ChatColor.stripColor(subtitle));
    }

    @Override
    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
        say("(sound) " + sound + " " + volume + " " + pitch);
    }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Empty here, whereas Bukkit stores the fall distance.
     */
    @Override public void setFallDistance(float distance) { }

    /**
     * No PlayerTeleportEvent is fired and the result is always true; Bukkit fires one, and a
     * cancelled one gives false.
     */
    @Override
    public boolean teleport(Location target) {
        location = target.clone();
        say("(teleport) " + target.getWorld().getName() + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    /**
     * Always empty, unlike Bukkit, which returns the values set with setMetadata.
     */
    @Override public List<MetadataValue> getMetadata(String key) { return List.of(); }

    /**
     * Always true, unlike Bukkit, where a player hidden with hidePlayer gives false.
     */
    @Override public boolean canSee(Player player) { return true; }

    @Override public InventoryView getOpenInventory() { return open; }

    /** Opens the inventory, closing the one open before, and prints its title and named slots. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (hasMenuOpen()) server.getPluginManager().callEvent(new InventoryCloseEvent(open));
        // Only inventories from StandInServer.createInventory pass this cast; Bukkit accepts any
        // Inventory.
        StandInInventory chest = (StandInInventory) inventory;
        open = new View(inventory, chest.title);
        say("(menu) " + ChatColor.stripColor(chest.title));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            String label = item == null ? null : item.getItemMeta().getDisplayName();
            if (label == null || ChatColor.stripColor(label).isBlank()) continue;
            List<String> lore = item.getItemMeta().getLore();
            say("  slot " + slot + ": " + item.getType() + " \"" + ChatColor.stripColor(label) + "\""
                    + (lore == null ? "" : " " + ChatColor.stripColor(String.join(" / ", lore))));
        }
        return open;
    }

    @Override
    public void closeInventory() {
        if (!hasMenuOpen()) return;
        View closing = open;
        open = own;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        say("(menu closed)");
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder(TextComponent.toPlainText(components));
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) line.append(" [click: ").append(component.getClickEvent().getValue()).append(']');
                if (component.getHoverEvent() != null) {
                    for (Object content : component.getHoverEvent().getContents()) {
                        if (content instanceof Text text && text.getValue() instanceof String s) {
                            line.append(" [hover: ").append(ChatColor.stripColor(s)).append(']');
                        }
                    }
                }
            }
            say(line.toString());
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) say("(action bar) " + TextComponent.toPlainText(components));
            else sendMessage(components);
        }
    };

    @Override public Spigot spigot() { return spigot; }
}
