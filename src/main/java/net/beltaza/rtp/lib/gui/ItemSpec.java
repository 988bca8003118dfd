/*
 * One item of a menu file: material, name, lore and an optional action. build makes the ItemStack
 * with the %tokens% filled and the colours translated.
 */
package net.beltaza.rtp.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.rtp.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Beschreibung eines Menü-Gegenstands.
 *
 * @param material the item's material
 * @param name     display name, with tokens and colour codes
 * @param lore     lore lines, with tokens and colour codes
 * @param action   what a click does, or null for a plain item
 */
public record ItemSpec(Material material, String name, List<String> lore, String action) {

    public ItemStack build(Map<String, String> values) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.chat(Text.apply(name, values)));
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) lines.add(Text.chat(Text.apply(line, values)));
            meta.setLore(lines);
            item.setItemMeta(meta);
        }
        return item;
    }
}
