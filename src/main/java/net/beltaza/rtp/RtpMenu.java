/*
 * Builds the world-selector inventory and handles its clicks. draw scans every slot and keeps
 * those whose action resolves to a world as cards. It renders the layout with global placeholders,
 * fills the queue slot as background when the queue menu is unavailable, and then lays card items
 * built from per-world values over it. Clicks close the menu, open a QueueMenu with back enabled,
 * or close and begin a teleport to the clicked world. The global values tolerate a missing queue
 * by showing zero and empty text.
 */
package net.beltaza.rtp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.beltaza.rtp.lib.economy.EconomyHook;
import net.beltaza.rtp.lib.gui.ItemSpec;
import net.beltaza.rtp.lib.gui.Menu;
import net.beltaza.rtp.lib.gui.MenuConfig;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The RTP world selector. It draws a card for every slot whose action names a
 * known world and forwards a click as intent to {@link RtpService}. Slots with
 * an unknown world key are drawn from the layout like any other item.
 */
public final class RtpMenu extends Menu {

    private final RtpPlugin plugin;
    /**
     * Read once in the constructor, so this menu keeps the config object it was opened with.
     */
    private final MenuConfig config;

    public RtpMenu(Player viewer, RtpPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
    }

    @Override protected String title() { return config.title(); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        // Which world each card slot holds; the symbols of those slots are
        // passed to render() and the cards are set on top afterwards.
        Map<Integer, RtpWorld> cards = new LinkedHashMap<>();
        Set<Character> cardSymbols = new HashSet<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            String key = config.actionAt(slot);
            if (key == null) continue;
            RtpWorld entry = plugin.service().world(key);
            if (entry == null) continue;
            cards.put(slot, entry);
            cardSymbols.add(config.layout().symbolAt(slot));
        }
        config.render(inventory, globals(), toArray(cardSymbols));
        // Without an enabled queue menu, its slot is a background item.
        if (plugin.queue() == null || !plugin.queue().enabled()
                || !plugin.queue().menuEnabled()) config.fill(inventory, "queue");
        for (Map.Entry<Integer, RtpWorld> entry : cards.entrySet()) {
            ItemSpec spec = config.item(config.actionAt(entry.getKey()));
            // A card action without an item spec keeps whatever render put in that slot.
            if (spec == null) continue;
            inventory.setItem(entry.getKey(), spec.build(placeholders(entry.getValue())));
        }
    }

    /**
     * Copies the set into a char array in iteration order; an empty set gives an empty array.
     */
    private static char[] toArray(Set<Character> symbols) {
        char[] array = new char[symbols.size()];
        int i = 0;
        for (char symbol : symbols) array[i++] = symbol;
        return array;
    }

    /**
     * Built fresh on each call; with no queue, the counts show 0 and keep_inventory is empty.
     */
    private Map<String, String> globals() {
        Map<String, String> values = new HashMap<>();
        values.put("player", viewer.getName());
        DuelQueue queue = plugin.queue();
        values.put("queued_total", String.valueOf(queue == null ? 0 : queue.queuedTotal()));
        values.put("required", String.valueOf(queue == null ? 0 : queue.required()));
        values.put("keep_inventory", queue == null ? "" : queue.keepInventoryHint());
        return values;
    }

    /**
     * Starts from globals and adds world values. min and max are passed through Fmt.blocks, while
     * min_blocks and max_blocks are the raw numbers; for example radii 500 and 5000 give radius as
     * the two formatted values joined by " - ".
     */
    private Map<String, String> placeholders(RtpWorld world) {
        Map<String, String> values = globals();
        World loaded = world.world();
        DestinationPool pool = plugin.service().pool(world.key());
        values.put("key", world.key());
        values.put("world", world.worldName());
        values.put("name", world.displayName());
        values.put("name_caps", world.displayNameCaps());
        values.put("color", world.colour());
        values.put("players", String.valueOf(world.playerCount()));
        values.put("min", Fmt.blocks(world.minRadius()));
        values.put("max", Fmt.blocks(world.maxRadius()));
        values.put("min_blocks", String.valueOf(world.minRadius()));
        values.put("max_blocks", String.valueOf(world.maxRadius()));
        values.put("radius", Fmt.blocks(world.minRadius()) + " - " + Fmt.blocks(world.maxRadius()));
        // A world that is not loaded shows "-" for its border.
        String border = loaded == null ? "-" : Fmt.blocks(loaded.getWorldBorder().getSize());
        values.put("border", border + " x " + border);
        // A world without a pool shows 0 ready; pool_size is the same tuning size for every card.
        values.put("ready", String.valueOf(pool == null ? 0 : pool.readyCount()));
        values.put("pool_size", String.valueOf(plugin.service().tuning().size()));
        // Zero or a negative cost both show the free text, which defaults to "Free".
        values.put("cost", world.cost() <= 0.0 ? plugin.settings().yaml().getString("formats.cost-free", "Free")
                : EconomyHook.format(world.cost()));
        long remaining = plugin.service().cooldownRemaining(viewer, world);
        // Zero or a negative remaining time shows the ready text, which defaults to "Ready".
        values.put("cooldown", remaining <= 0L ? plugin.settings().yaml().getString("formats.cooldown-ready", "Ready")
                : Fmt.duration(remaining));
        return values;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        String key = config.actionAt(event.getSlot());
        if (key == null) return; // border / filler: no action behind them
        if (key.equals("close")) {
            plugin.sounds().play(viewer, "click");
            spaeter(viewer::closeInventory);
            return;
        }
        if (key.equals("queue")) {
            // Open the queue menu only when the queue and its menu are enabled.
            if (plugin.queue() == null || !plugin.queue().enabled()
                    || !plugin.queue().menuEnabled()) return;
            plugin.sounds().play(viewer, "click");
            // true marks the queue menu as opened from here, so its back slot returns to a new
            // RtpMenu.
            spaeter(() -> new QueueMenu(viewer, plugin, true).open());
            return;
        }
        // Re-resolved at click time rather than cached from draw().
        RtpWorld world = plugin.service().world(key);
        // A key that resolves to no world plays no sound and does nothing.
        if (world == null) return;
        plugin.sounds().play(viewer, "click");
        // Closing and beginning happen in that order inside one spaeter task, using the world
        // resolved at this click.
        spaeter(() -> { viewer.closeInventory(); plugin.service().begin(viewer, world); });
    }
}
