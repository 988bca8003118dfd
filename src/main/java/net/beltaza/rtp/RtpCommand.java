/*
 * Implements /rtp for players. With no argument it opens the world menu when the menu is enabled,
 * and otherwise starts a teleport to the fallback world. With an argument it resolves that world
 * key and begins a teleport. Unknown worlds get the unknown-world message with the viewer's
 * available keys joined by commas, and tab completion offers those same keys.
 */
package net.beltaza.rtp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /rtp}: opens the world menu, or starts a random teleport to the
 * given world.
 */
public final class RtpCommand implements CommandExecutor, TabCompleter {

    private final RtpPlugin plugin;

    public RtpCommand(RtpPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can teleport; every path returns true so Bukkit's usage text is never
        // shown.
        if (!(sender instanceof Player player)) { plugin.say(sender, "players-only"); return true; }
        final RtpService service = plugin.service();

        // No argument: open the menu, or fall back to the default world.
        if (args.length == 0) {
            if (service.menuEnabled()) {
                new RtpMenu(player, plugin).open();
                plugin.sounds().play(player, "menu-open");
                return true;
            }
            RtpWorld fallback = service.fallbackWorld();
            // With no fallback world, "-" stands in for the world name; unlike an unknown
            // argument, this path plays no denied sound.
            if (fallback == null) {
                plugin.say(player, "unknown-world", Map.of("world", "-",
                        "worlds", worldList(player)));
                return true;
            }
            service.begin(player, fallback);
            return true;
        }

        // Only the first argument is used; any further arguments are ignored.
        RtpWorld world = service.world(args[0]);
        if (world == null) {
            plugin.say(player, "unknown-world", Map.of("world", args[0],
                    "worlds", worldList(player)));
            plugin.sounds().play(player, "denied");
            return true;
        }
        service.begin(player, world);
        return true;
    }

    private String worldList(Player player) {
        // Yields for example "overworld, nether", or an empty string when the player has no
        // available keys.
        return String.join(", ", plugin.service().availableKeys(player));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) return Collections.emptyList();
        // The typed prefix is lowercased but the keys are compared as returned, so a key
        // containing uppercase letters would never complete.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String key : plugin.service().availableKeys(player)) {
            if (key.startsWith(prefix)) result.add(key);
        }
        return result;
    }
}
