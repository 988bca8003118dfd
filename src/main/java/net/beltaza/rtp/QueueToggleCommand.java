/*
 * Lets a player switch queue broadcasts on or off. Console senders get players-only and a disabled
 * queue gets queue-disabled. Every path returns true, so Bukkit never prints the command's usage
 * text.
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

/** Player-only toggle for queue broadcasts. */
public final class QueueToggleCommand implements CommandExecutor, TabCompleter {
    private final RtpPlugin plugin;

    public QueueToggleCommand(RtpPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { plugin.say(sender, "players-only"); return true; }
        DuelQueue queue = plugin.queue();
        if (!queue.enabled()) { queue.tell(player, "queue-disabled", Map.of()); return true; }
        queue.toggleBroadcast(player);
        return true;
    }

    /**
     * The command takes no arguments, so completion always offers nothing.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return Collections.emptyList();
    }
}
