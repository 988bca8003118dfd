/*
 * Teleports a player and reports success on the player's thread. Where the server has
 * teleportAsync (looked up by reflection, as it must be used on Folia) that is used; elsewhere
 * Player.teleport, called on the current thread, which is the player's.
 */
package net.beltaza.rtp.lib.platform;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Teleport über die beste verfügbare API.
 */
public final class Teleports {

    private Teleports() {
    }

    /**
     * Teleportiert {@code player} nach {@code target} und meldet das Ergebnis an {@code done}.
     */
    public static void nach(Plugin plugin, Player player, Location target, Consumer<Boolean> done) {
        Object future;
        try {
            Method async = Entity.class.getMethod("teleportAsync", Location.class);
            future = async.invoke(player, target);
        } catch (NoSuchMethodException e) {
            done.accept(player.teleport(target));
            return;
        } catch (ReflectiveOperationException | RuntimeException e) {
            done.accept(false);
            return;
        }
        if (!(future instanceof CompletableFuture<?> result)) {
            done.accept(false);
            return;
        }
        result.whenComplete((ok, error) -> {
            boolean success = error == null && Boolean.TRUE.equals(ok);
            try {
                Scheduler.atEntity(plugin, player, () -> done.accept(success));
            } catch (RuntimeException gone) {
                done.accept(false);
            }
        });
    }
}
