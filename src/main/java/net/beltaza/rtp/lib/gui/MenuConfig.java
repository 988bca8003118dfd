/*
 * A menu read from its file: the title (menu.title), the layout (lines of 9 symbols under the
 * layout path; one row a line) and the items section, one item per symbol with an optional action.
 * A bad layout line or item is logged and skipped. The first plain item (no action) in the items
 * section is the background that fill draws. render draws every slot from its symbol's item.
 */
package net.beltaza.rtp.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/**
 * Aufbau eines Menüs aus seiner Datei.
 */
public final class MenuConfig {

    /** The symbols of the slots, row by row. */
    public static final class Layout {
        private final String symbols;

        private Layout(String symbols) {
            this.symbols = symbols;
        }

        /** The symbol of the slot; a space past the layout's end. */
        public char symbolAt(int slot) {
            return slot >= 0 && slot < symbols.length() ? symbols.charAt(slot) : ' ';
        }
    }

    private final String title;
    private final int rows;
    private final Layout layout;
    private final Map<Character, ItemSpec> items;
    private final ItemSpec background;

    private MenuConfig(String title, int rows, Layout layout, Map<Character, ItemSpec> items, ItemSpec background) {
        this.title = title;
        this.rows = rows;
        this.layout = layout;
        this.items = items;
        this.background = background;
    }

    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger logger) {
        StringBuilder symbols = new StringBuilder();
        int rows = 0;
        for (String line : yaml.getStringList(layoutPath)) {
            if (line.length() != 9) {
                logger.warning(layoutPath + ": '" + line + "' is not 9 symbols long - row skipped.");
                continue;
            }
            if (rows == 6) {
                logger.warning(layoutPath + ": a menu has at most 6 rows - '" + line + "' skipped.");
                continue;
            }
            symbols.append(line);
            rows++;
        }

        Map<Character, ItemSpec> items = new HashMap<>();
        ItemSpec background = null;
        ConfigurationSection section = yaml.getConfigurationSection("items");
        for (String key : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            Material material = entry == null ? null : Material.matchMaterial(entry.getString("material", ""));
            if (key.length() != 1 || material == null) {
                logger.warning("items." + key + ": needs a single-symbol key and a known material - skipped.");
                continue;
            }
            ItemSpec spec = new ItemSpec(material, entry.getString("name", ""),
                    new ArrayList<>(entry.getStringList("lore")), entry.getString("action"));
            items.put(key.charAt(0), spec);
            if (background == null && spec.action() == null) background = spec;
        }
        return new MenuConfig(yaml.getString("menu.title", ""), Math.max(1, rows), new Layout(symbols.toString()),
                items, background);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    public Layout layout() {
        return layout;
    }

    /** The action of the slot's item, or null for a plain item or an empty slot. */
    public String actionAt(int slot) {
        ItemSpec spec = items.get(layout.symbolAt(slot));
        return spec == null ? null : spec.action();
    }

    /** The item of that action, or null. */
    public ItemSpec item(String action) {
        for (ItemSpec spec : items.values()) {
            if (action.equals(spec.action())) return spec;
        }
        return null;
    }

    /** Draws every slot from its symbol's item, leaving the slots whose symbol is in skip. */
    public void render(Inventory inventory, Map<String, String> values, char... skip) {
        String skipped = new String(skip);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.symbolAt(slot);
            if (skipped.indexOf(symbol) >= 0) continue;
            ItemSpec spec = items.get(symbol);
            inventory.setItem(slot, spec == null ? null : spec.build(values));
        }
    }

    /** Draws the background item over the slots of that action. */
    public void fill(Inventory inventory, String action) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (action.equals(actionAt(slot))) {
                inventory.setItem(slot, background == null ? null : background.build(Map.of()));
            }
        }
    }
}
