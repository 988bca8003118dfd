/*
 * Answers PlaceholderAPI requests under the identifier skrtp. The parameter is lowercased and
 * matched against fixed keys first, then against the queued_ and cooldown_ prefixes. Values are
 * read from the plugin's store, service and duel queue. Cooldown and world values need an online
 * player, so offline players get "0" or an empty string there. Unknown keys return null. Instances
 * are created only through register.
 */
package net.beltaza.rtp;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** %skrtp_...%-Erweiterung für PlaceholderAPI. */
final class RtpPlaceholders extends PlaceholderExpansion {

    /**
     * Prefixes are tried only after the exact keys fail, so "cooldown_time" reaches its own case
     * and is never read as the cooldown of a world named "time".
     */
    private static final String COOLDOWN = "cooldown_";
    private static final String QUEUED = "queued_";

    private final RtpPlugin plugin;

    private RtpPlaceholders(RtpPlugin plugin) {
        this.plugin = plugin;
    }

    /** Meldet die Erweiterung bei PlaceholderAPI an. */
    static boolean register(RtpPlugin plugin) {
        return new RtpPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skrtp";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Die Erweiterung bleibt auch nach einem /papi reload aktiv. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String rawParams) {
        // A null player yields an empty string for every key, including the ones that never use
        // the player.
        if (offlinePlayer == null) {
            return "";
        }
        UUID uuid = offlinePlayer.getUniqueId();
        // Lowercasing with Locale.ROOT makes "Cooldown" match the same case as "cooldown". It also
        // means prefix remainders passed as world keys are always lowercase.
        String params = rawParams.toLowerCase(Locale.ROOT);
        // This stays null for an OfflinePlayer that is not a Player or is not online. Every branch
        // that needs a Player checks for that.
        Player online = offlinePlayer instanceof Player player && player.isOnline() ? player : null;

        switch (params) {
            // --- Spieler-Status ---
            case "cooldown": return online == null ? "0" : String.valueOf(abklingzeit(online, null));
            case "cooldown_time": return online == null ? Fmt.duration(0L) : Fmt.duration(abklingzeit(online, null));
            case "jumps": return String.valueOf(plugin.store().jumps(uuid));
            case "teleporting": return String.valueOf(plugin.service().busy(uuid));
            case "countdown": return String.valueOf(plugin.service().warmupSecondsLeft(uuid));
            // --- Welt ---
            case "world": return welt(online, true);
            case "world_key": return welt(online, false);
            // --- Warteschlange ---
            case "queued": return String.valueOf(plugin.queue().queuedTotal());
            case "queue_world": {
                String key = plugin.queue().queueKeyOf(uuid);
                return key == null ? "" : key;
            }
            case "queue_countdown": return String.valueOf(plugin.queue().matchSecondsLeft(uuid));
            case "queue_broadcast": return String.valueOf(!plugin.store().muted(uuid));
            case "queue_cooldown":
                return online == null ? "0" : String.valueOf(plugin.queue().joinCooldownRemaining(online));
            default:
                break;
        }

        if (params.startsWith(QUEUED)) {
            // For example "queued_arena" asks the queue for "arena". A bare "queued_" passes an
            // empty key.
            return String.valueOf(plugin.queue().queued(params.substring(QUEUED.length())));
        }
        if (params.startsWith(COOLDOWN)) {
            RtpWorld world = plugin.service().world(params.substring(COOLDOWN.length()));
            // Unlike the plain "cooldown" key, an unknown world or an offline player gives null
            // here rather than "0".
            return world == null || online == null ? null : String.valueOf(abklingzeit(online, world));
        }
        return null;
    }

    /** Verbleibender Cooldown – für die Welt oder, ohne Welt, für die eigene Welt des Spielers. */
    private long abklingzeit(Player player, RtpWorld world) {
        // Fallback order: the given world, then the RTP world the player stands in, then the
        // service's fallback world. If none exists the cooldown is 0.
        RtpWorld target = world != null ? world : eigeneWelt(player);
        if (target == null) {
            target = plugin.service().fallbackWorld();
        }
        return target == null ? 0L : plugin.service().cooldownRemaining(player, target);
    }

    /** Die {@link RtpWorld} der aktuellen Welt des Spielers, sofern er in einer RTP-Welt steht. */
    private RtpWorld eigeneWelt(Player player) {
        if (player == null) {
            return null;
        }
        World world = player.getWorld();
        // Null whenever the player's current world is not registered with the service.
        return world == null ? null : plugin.service().world(world.getName());
    }

    /** Schlüssel oder Anzeigename der aktuellen Welt. */
    private String welt(Player player, boolean display) {
        if (player == null) {
            return "";
        }
        RtpWorld own = eigeneWelt(player);
        if (own != null) {
            return display ? own.displayName() : own.key();
        }
        World world = player.getWorld();
        // In a world that is not an RTP world, "world" shows the Bukkit world name while
        // "world_key" stays empty.
        return display && world != null ? world.getName() : "";
    }
}
