/*
 * Handles /skrtp. With no argument or an unknown verb it prints usage. reload asks the plugin to
 * reload and then reports the world count through a callback. status prints each destination
 * pool's counters. Verbs match case-insensitively, and tab completion offers the verb names that
 * start with the typed prefix.
 */
package net.beltaza.rtp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /skrtp} -- the admin verbs: reload the configuration and show the
 * state of the destination pools.
 */
public final class RtpAdminCommand implements CommandExecutor, TabCompleter {

    private final RtpPlugin plugin;

    public RtpAdminCommand(RtpPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) { usage(sender); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload":
                // The world count is read inside the callback passed to reloadEverything, not when
                // the command runs.
                plugin.reloadEverything(() -> plugin.say(sender, "reloaded",
                        Map.of("worlds", String.valueOf(plugin.service().worlds().size()))));
                break;
            case "status":
                // The status report is built on the global scheduler.
                Scheduler.global(plugin, () -> status(sender));
                break;
            default:
                usage(sender);
        }
        return true;
    }

    /**
     * Prints one line per world that has a pool, as ready, loading (pending), waiting players, and
     * found as accepted/requested, for example 12/15. Worlds that are not loaded are marked, and
     * the header shows the tuning size as every pool's target.
     */
    private void status(CommandSender sender) {
        sender.sendMessage(Text.chat("&#9FFF00&lTELEPORT &8\u00bb &7Destination pools (target &f"
                + plugin.service().tuning().size() + "&7 each):"));
        for (RtpWorld world : plugin.service().worlds()) {
            DestinationPool pool = plugin.service().pool(world.key());
            // A world without a pool gets no line at all.
            if (pool == null) continue;
            boolean loaded = world.world() != null;
            sender.sendMessage(Text.chat(" &#71F521\u25cf &f" + world.key() + " &7(" + world.worldName()
                    + (loaded ? "" : "&#FF2121, not loaded&7") + ") &7ready &f" + pool.readyCount()
                    + " &7| loading &f" + pool.pendingCount() + " &7| waiting players &f"
                    + pool.waitingCount() + " &7| found &f" + pool.acceptedCount() + "&7/&f"
                    + pool.requestedCount()));
        }
        // The closing line reports which scheduler mode and which chunk-loading mode are in
        // effect.
        sender.sendMessage(Text.chat(" &8\u00bb &7scheduler &f"
                + (Scheduler.folia() ? "Folia regions" : "single thread")
                + " &7| chunk loading &f" + (Chunks.async() ? "asynchronous" : "synchronous, budget clamped to 1")));
    }

    private void usage(CommandSender sender) {
        sender.sendMessage(Text.chat("&#9FFF00&lTELEPORT &8\u00bb &7/skrtp reload &8- &7re-read every config file"));
        sender.sendMessage(Text.chat("&#9FFF00&lTELEPORT &8\u00bb &7/skrtp status &8- &7show the destination pools"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument completes; for example "re" yields reload and an empty prefix
        // yields both verbs.
        if (args.length != 1) return Collections.emptyList();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>(2);
        for (String option : new String[] {"reload", "status"}) {
            if (option.startsWith(prefix)) result.add(option);
        }
        return result;
    }
}
