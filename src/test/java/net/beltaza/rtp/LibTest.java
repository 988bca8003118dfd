/*
 * The plug-in's library: colour codes and tokens, filling a config file in from the bundled copy
 * but not beneath the user's sections, reading a menu file with bad entries, and the three
 * outcomes of an economy booking.
 */
package net.beltaza.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import net.beltaza.rtp.lib.config.ConfigFile;
import net.beltaza.rtp.lib.economy.EconomyHook;
import net.beltaza.rtp.lib.gui.MenuConfig;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibTest {

    @TempDir
    File dir;

    @Test
    void textTranslatesColoursAndFillsKnownTokensOnly() {
        // &a becomes §a, and &#FF8800 becomes §x followed by each of the six hex digits, each with
        // its own §.
        assertEquals("\u00a7aHi \u00a7x\u00a7F\u00a7F\u00a78\u00a78\u00a70\u00a70x", Text.chat("&aHi &#FF8800x"));
        // Only the given keys are filled: %c% stays, "$2" goes in as text rather than a group
        // reference, and the lone % in "50 % off" is left alone.
        assertEquals("1-$2-%c% 50 % off", Text.apply("%a%-%b%-%c% 50 % off", Map.of("a", "1", "b", "$2")));
    }

    @Test
    void configFileFillsMissingKeysButNotBeneathUserSections() throws Exception {
        try (Harness h = new Harness(dir)) {
            File file = h.data("settings.yml");
            YamlConfiguration edited = YamlConfiguration.loadConfiguration(file);
            // Two keys are removed and one is changed by hand, as a user would edit the file.
            edited.set("warmup.seconds", null);
            edited.set("worlds.nether", null);
            edited.set("prefix", "&7[X] ");
            edited.save(file);

            // Loading without filling leaves the file as edited.
            ConfigFile config = new ConfigFile(h.plugin(), "settings.yml").load(false);
            assertFalse(config.yaml().contains("warmup.seconds"));
            // Filling with "worlds" named restores warmup.seconds to 5 and keeps the changed
            // prefix, but does not put nether back beneath the worlds section. The filled key is
            // also written to the file.
            config.load(true, "worlds");
            assertEquals(5, config.yaml().getInt("warmup.seconds"));
            assertEquals("&7[X] ", config.yaml().getString("prefix"));
            assertFalse(config.yaml().contains("worlds.nether"));
            assertEquals(5, YamlConfiguration.loadConfiguration(file).getInt("warmup.seconds"));

            edited = YamlConfiguration.loadConfiguration(file);
            edited.set("worlds.the_end", null);
            edited.save(file);
            // A later fill without section names still does not restore the removed end world.
            assertFalse(config.load(true).yaml().contains("worlds.the_end.world"));
        }
    }

    @Test
    void menuConfigSkipsBadEntriesAndDrawsAroundSkippedSymbols() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // The layout has a full row, a short row, and a row with A at column 1 and B at column 3.
        // Item A has an unknown material, and BB has a two-character key.
        yaml.loadFromString("menu:\n  title: T\n  layout: ['#########', 'short', '#A#B#####']\nitems:\n"
                + "  '#': {material: GRAY_STAINED_GLASS_PANE, name: ' '}\n  A: {material: NOT_A_BLOCK, action: x}\n"
                + "  BB: {material: STONE}\n  B: {material: STONE, name: '&f%n%', action: go}\n");
        MenuConfig menu = MenuConfig.load(yaml, "menu.layout", RulesTest.LOG);
        // The short row is dropped, leaving 2 rows.
        assertEquals(2, menu.rows());
        // Slot 10 is row 1, column 1, which holds A; A is skipped for its material, so the slot
        // has no action.
        assertNull(menu.actionAt(10));
        // Slot 12 is row 1, column 3, which holds B with action go.
        assertEquals("go", menu.actionAt(12));
        // Building the item fills %n% and turns &f into §f.
        assertEquals("\u00a7fhi", menu.item("go").build(Map.of("n", "hi")).getItemMeta().getDisplayName());

        // There are 18 slots for 2 rows of 9.
        ItemStack[] slots = new ItemStack[18];
        Inventory inventory = new Inventory() {
            @Override public int getSize() { return slots.length; }

            @Override public ItemStack getItem(int slot) { return slots[slot]; }

            @Override public void setItem(int slot, ItemStack item) { slots[slot] = item; }

            @Override public InventoryHolder getHolder() { return null; }
        };
        // Rendering with 'B' passed leaves B's slot 12 empty, as well as the slot of the skipped
        // A.
        menu.render(inventory, Map.of(), 'B');
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slots[0].getType());
        assertNull(slots[10]);
        assertNull(slots[12]);
        // fill then puts the '#' pane into the slots of action go.
        menu.fill(inventory, "go");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, slots[12].getType());
    }

    @Test
    void economyBookingIsRefusedDoneOrImpossibleWithoutProvider() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann");
            EconomyHook hook = new EconomyHook(h.plugin());
            hook.hook();
            // Ann has no money yet, so the debit is refused with the economy's reason.
            EconomyHook.Booking refused = hook.debit(h.player("Ann"), 10);
            assertTrue(refused.refused() && !refused.done());
            assertEquals("Insufficient funds", refused.reason());
            h.type("money Ann 25");
            // 25 minus 10 leaves 15.
            assertTrue(hook.debit(h.player("Ann"), 10).done());
            assertEquals(15.0, hook.balance(h.player("Ann")));
            // A hook whose hook() was never called has no provider, so the booking is neither done
            // nor refused.
            EconomyHook.Booking none = new EconomyHook(h.plugin()).credit(h.player("Ann"), 10);
            assertFalse(none.done() || none.refused());
            // Thousands are grouped and one decimal is kept.
            assertEquals("1,234.5", EconomyHook.format(1234.5));
        }
    }
}
