/*
 * Handles the command for leaving the duel queue. Non-players get a players-only reply, and a
 * disabled queue gets a notice. Otherwise the player is removed via DuelQueue.leave with false as
 * its second argument. No tab completions are offered.
 */
package net.beltaza.rtp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Befehl zum Verlassen der Duell-Warteschlange. */
public final class QueueLeaveCommand implements CommandExecutor, TabCompleter {

    private final RtpPlugin plugin;

    public QueueLeaveCommand(RtpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        DuelQueue queue = plugin.queue();
        if (!queue.enabled()) {
            queue.tell(player, "queue-disabled", Map.of());
            return true;
        }
        // Always returns true afterwards, so Bukkit never prints usage text for this command.
        queue.leave(player, false);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The command takes no arguments, so there is nothing to complete.
        return Collections.emptyList();
    }
}
