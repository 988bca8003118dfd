/*
 * Works over the online player set: each hands a callback per player to Scheduler.atEntity, while
 * visibleNames filters names through canSee, the shared visibility check.
 */
package net.beltaza.rtp.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Players {
    private Players() {}

    /** Run {@code consumer} on every online player, scheduled against that player's entity. */
    public static void each(Plugin plugin, Consumer<Player> consumer) {
        // Iterates a List.copyOf snapshot, so players joining or leaving while callbacks are
        // scheduled do not disturb the loop.
        for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, p, () -> consumer.accept(p));
        }
    }

    /**
     * True if {@code observer} can see {@code target} according to {@link Player#canSee}.
     * Non-players always see everyone.
     */
    public static boolean canSee(CommandSender observer, Player target) {
        // Only a Player observer is checked, and any other sender short-circuits to true.
        return !(observer instanceof Player p) || p.canSee(target);
    }

    /** Names of online players visible to {@code observer}. */
    public static List<String> visibleNames(CommandSender observer) {
        return visibleNames(observer, "");
    }

    /** Names of online players visible to {@code observer} matching {@code prefix} (case-insensitive). */
    public static List<String> visibleNames(CommandSender observer, String prefix) {
        // A null prefix becomes empty, which every name starts with. Locale.ROOT keeps case
        // folding independent of the server locale.
        String pfx = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!canSee(observer, p)) continue;
            String name = p.getName();
            // For example, prefix "St" becomes "st", and "Steve" lowercases to "steve" and
            // matches, so the original "Steve" is added.
            if (name.toLowerCase(Locale.ROOT).startsWith(pfx)) out.add(name);
        }
        return out;
    }
}
