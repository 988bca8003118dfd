/*
 * Handles the command for joining the duel queue. Non-players and a disabled queue get a message.
 * With no argument, the player gets the queue menu if it is enabled, otherwise the service's
 * fallback world. With an argument, it is resolved as a world key, and unknown keys are answered
 * with the list of available worlds. Tab completion offers the queue's keys for the first
 * argument.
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

/** Befehl zum Beitritt zur Duell-Warteschlange. */
public final class QueueCommand implements CommandExecutor, TabCompleter {

    private final RtpPlugin plugin;

    public QueueCommand(RtpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            // Returning true tells Bukkit the command was handled, so its usage text is not shown.
            return true;
        }

        DuelQueue queue = plugin.queue();
        if (!queue.enabled()) {
            queue.tell(player, "queue-disabled", Map.of());
            return true;
        }

        // ohne Argument: Menü öffnen oder der Standardwelt beitreten
        if (args.length == 0) {
            if (queue.menuEnabled()) {
                new QueueMenu(player, plugin, false).open();
                plugin.sounds().play(player, "menu-open");
                return true;
            }
            RtpWorld fallback = plugin.service().fallbackWorld();
            if (fallback == null) {
                // With no fallback world configured, the reply uses "-" as the world name.
                queue.tell(player, "queue-unknown-world",
                           Map.of("world", "-", "worlds", worldList(player)));
                return true;
            }
            queue.join(player, fallback);
            return true;
        }

        // Only the first argument is read; any further arguments are ignored.
        RtpWorld target = plugin.service().world(args[0]);
        if (target == null) {
            queue.tell(player, "queue-unknown-world",
                       Map.of("world", args[0], "worlds", worldList(player)));
            plugin.sounds().play(player, "denied");
            return true;
        }
        queue.join(player, target);
        return true;
    }

    private String worldList(Player player) {
        // The list in error replies comes from the service, while tab completion uses the queue's
        // availableKeys.
        return String.join(", ", plugin.service().availableKeys(player));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completion is offered only while the first argument is being typed.
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }
        // An empty argument matches every key. Otherwise the lowercased prefix is compared
        // case-sensitively against the keys as returned.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String key : plugin.queue().availableKeys(player)) {
            if (key.startsWith(prefix)) {
                matches.add(key);
            }
        }
        return matches;
    }
}
