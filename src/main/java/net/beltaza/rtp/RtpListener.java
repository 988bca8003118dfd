/*
 * Forwards player events to the service and the queue. At LOWEST priority it cancels damage that
 * the service claims as arrival damage. At MONITOR it reports damage that stayed uncancelled. Both
 * death and quit clear the player's state in the service and, when a queue exists, in the queue.
 */
package net.beltaza.rtp;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Damage and quit bookkeeping. Deliberately thin: the service owns every rule.
 */
public final class RtpListener implements Listener {

    private final RtpPlugin plugin;

    public RtpListener(RtpPlugin plugin) { this.plugin = plugin; }

    /** Cancels damage the service absorbs after an arrival. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onArrivalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (plugin.service().absorbArrivalDamage(player.getUniqueId(), event.getCause())) {
            // Cancelling at LOWEST happens before higher priorities run, and with ignoreCancelled
            // the MONITOR handler below never sees this event.
            event.setCancelled(true);
        }
    }

    /** Reports damage that was not cancelled to the service. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        plugin.service().onDamaged(player);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) { forget(event.getEntity()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { forget(event.getPlayer()); }

    private void forget(Player player) {
        plugin.service().onQuit(player.getUniqueId());
        // The queue can be null, so it is checked, while the service is always called.
        if (plugin.queue() != null) plugin.queue().onQuit(player.getUniqueId(), player.getName());
    }
}
