/*
 * Draws the duel-queue menu and turns its clicks into close, back, leave or join actions. A card
 * is drawn for each slot whose configured action resolves to a known world, and the menu also
 * fills in global queue placeholders. open() registers the menu with the queue so it can be
 * redrawn through refreshIfOpen. onClose and every failed refresh remove that registration, so it
 * lasts only while the viewer has this inventory open. draw() renders the layout first and then
 * sets card items built from per-world placeholders over the card slots.
 */
package net.beltaza.rtp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.beltaza.rtp.lib.gui.ItemSpec;
import net.beltaza.rtp.lib.gui.Menu;
import net.beltaza.rtp.lib.gui.MenuConfig;
import net.beltaza.rtp.lib.platform.Scheduler;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Menu for joining and leaving the duel queue. When opened from the RTP menu,
 * the "back" slot returns to it; otherwise that slot is drawn as a background item.
 */
public final class QueueMenu extends Menu {

    private final RtpPlugin plugin;
    /**
     * Layout, items and actions are read once, at construction, from queueMenuConfig; an open
     * instance keeps using that config object.
     */
    private final MenuConfig config;
    /** True when this menu was opened from the RTP menu and can return via Back. */
    private final boolean fromRtpMenu;

    public QueueMenu(Player viewer, RtpPlugin plugin, boolean fromRtpMenu) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.queueMenuConfig();
        this.fromRtpMenu = fromRtpMenu;
    }

    @Override protected String title() { return config.title(); }
    @Override protected int rows() { return config.rows(); }

    /** Registers the open menu for queue refreshes. */
    @Override
    public void open() {
        // Registration happens before super.open(); onClose and the checks in refreshIfOpen are
        // the only paths here that remove it.
        plugin.queue().registerMenu(this);
        super.open();
    }

    /** Removes the menu registration when the inventory closes. */
    @Override
    protected void onClose(InventoryCloseEvent event) {
        plugin.queue().unregisterMenu(this);
    }

    /** Redraws only while this queue menu is the viewer's open inventory. */
    void refreshIfOpen() {
        // An offline viewer drops the registration at once and no task is scheduled.
        if (!viewer.isOnline()) { plugin.queue().unregisterMenu(this); return; }
        try {
            // The holder check compares identity with this instance, so a different menu, or a
            // newer QueueMenu for the same player, also ends this instance's registration.
            Scheduler.atEntity(plugin, viewer, () -> {
                if (!viewer.isOnline() || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                    plugin.queue().unregisterMenu(this);
                    return;
                }
                refresh();
            });
        } catch (RuntimeException removed) {
            plugin.queue().unregisterMenu(this);
        }
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        // LinkedHashMap keeps insertion order, so cards are later set in ascending slot order.
        Map<Integer, RtpWorld> cards = new LinkedHashMap<>();
        Set<Character> cardSymbols = new HashSet<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            String key = config.actionAt(slot);
            if (key == null) continue;
            RtpWorld world = plugin.service().world(key);
            if (world == null) continue; // unknown key -> draw the layout byte
            cards.put(slot, world);
            // Several card slots sharing one layout symbol store that symbol once in the set.
            cardSymbols.add(config.layout().symbolAt(slot));
        }
        // The card symbols go to render along with the global placeholders; the card items set
        // below overwrite whatever render put in those slots.
        config.render(inventory, globals(), toArray(cardSymbols));
        for (Map.Entry<Integer, RtpWorld> entry : cards.entrySet()) {
            ItemSpec spec = config.item(config.actionAt(entry.getKey()));
            // A card action without an item spec leaves the slot as render drew it.
            if (spec == null) continue;
            inventory.setItem(entry.getKey(), spec.build(placeholders(entry.getValue())));
        }
        // Without a reachable RTP menu, its slot is a background item.
        if (!fromRtpMenu) config.fill(inventory, "back");
    }

    /**
     * Copies the set into a char array in the set's iteration order; an empty set yields an empty
     * array.
     */
    private static char[] toArray(Set<Character> symbols) {
        char[] array = new char[symbols.size()];
        int index = 0;
        for (char symbol : symbols) array[index++] = symbol;
        return array;
    }

    /**
     * Built fresh on every call, so the counts reflect the queue at the moment of drawing.
     */
    private Map<String, String> globals() {
        Map<String, String> values = new HashMap<>();
        values.put("player", viewer.getName());
        values.put("required", String.valueOf(plugin.queue().required()));
        values.put("queued_total", String.valueOf(plugin.queue().queuedTotal()));
        values.put("keep_inventory", plugin.queue().keepInventoryHint());
        return values;
    }

    /**
     * Values are layered as globals, then queueValues, then the fixed world keys; a later put
     * replaces an earlier one with the same key, so a name or players value from queueValues is
     * overwritten here.
     */
    private Map<String, String> placeholders(RtpWorld world) {
        DuelQueue queue = plugin.queue();
        Map<String, String> values = globals();
        values.putAll(queue.queueValues(world, queue.queued(world.key())));
        World loaded = world.world();
        values.put("name", world.displayName());
        values.put("name_caps", world.displayNameCaps());
        values.put("players", String.valueOf(world.playerCount()));
        values.put("min", Fmt.blocks(world.minRadius()));
        values.put("max", Fmt.blocks(world.maxRadius()));
        values.put("min_blocks", String.valueOf(world.minRadius()));
        values.put("max_blocks", String.valueOf(world.maxRadius()));
        // For example, radii 500 and 5000 give the value Fmt.blocks(500) + " - " +
        // Fmt.blocks(5000).
        values.put("radius", Fmt.blocks(world.minRadius()) + " - " + Fmt.blocks(world.maxRadius()));
        String border = loaded == null ? "-" : Fmt.blocks(loaded.getWorldBorder().getSize());
        values.put("border", border + " x " + border);
        YamlConfiguration file = plugin.settings().yaml();
        // equals is called on the world key, so a viewer with no queue key gets the open status; a
        // missing format key yields an empty string.
        values.put("status", file.getString(world.key().equals(queue.queueKeyOf(viewer.getUniqueId()))
                ? "formats.queue-status-waiting" : "formats.queue-status-open", ""));
        // Zero or a negative remainder shows the ready text, which defaults to "Ready".
        long cooldown = queue.joinCooldownRemaining(viewer);
        values.put("cooldown", cooldown <= 0L
                ? file.getString("formats.cooldown-ready", "Ready") : Fmt.duration(cooldown));
        return values;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        String action = config.actionAt(event.getSlot());
        if (action == null) return; // border / filler
        switch (action) {
            case "close":
                plugin.sounds().play(viewer, "click");
                spaeter(viewer::closeInventory);
                return;
            case "back":
                // This matches draw(), which fills the back slot as background when there is no
                // RTP menu to return to; such a click plays no sound.
                if (!fromRtpMenu) return;
                plugin.sounds().play(viewer, "click");
                spaeter(() -> new RtpMenu(viewer, plugin).open());
                return;
            case "leave":
                plugin.sounds().play(viewer, "click");
                // Leave runs directly and not through spaeter, and the menu stays open.
                plugin.queue().leave(viewer, false);
                return;
            default:
                break;
        }
        // Resolved per click rather than cached from draw().
        RtpWorld world = plugin.service().world(action);
        // A key that resolves to no world is silently ignored.
        if (world == null) return;
        plugin.sounds().play(viewer, "click");
        // Closing and joining happen in that order inside one spaeter task, using the world
        // resolved at this click.
        spaeter(() -> { viewer.closeInventory(); plugin.queue().join(viewer, world); });
    }
}
