/*
 * Stand-in for the server API's ItemStack class: a material with a name and lore.
 */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta(null, null);

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy of the item's meta; set it back with setItemMeta. */
    public ItemMeta getItemMeta() { return new Meta(meta.name, meta.lore); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = new Meta(itemMeta.getDisplayName(), itemMeta.getLore());
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        private Meta(String name, List<String> lore) {
            this.name = name;
            this.lore = lore;
        }

        @Override public String getDisplayName() { return name; }

        @Override public void setDisplayName(String name) { this.name = name; }

        @Override public List<String> getLore() { return lore; }

        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    }
}
