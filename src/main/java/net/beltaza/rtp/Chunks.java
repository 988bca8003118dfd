/*
 * Loads one chunk and reports to a callback whether it ended up loaded. A reflective lookup done
 * once at class load decides the path: with World#getChunkAtAsync(int, int, boolean) present, the
 * returned CompletableFuture is awaited and success is handed to the chunk's region via
 * Scheduler.atLocation. Without it, the blocking load itself runs as a task at the chunk's centre
 * location. Every failure is reported as false: a missing world, a disabled plugin, a reflective
 * error, an unexpected return type, a failed future or a rejected scheduling. The one exception is
 * a plugin disabled after the future completes, where the callback is never called.
 */
package net.beltaza.rtp;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.beltaza.rtp.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Lädt Chunks asynchron, sofern der Server {@code World#getChunkAtAsync(int, int, boolean)} anbietet,
 * sonst synchron. Das Ergebnis wird in der Region der Chunk-Mitte gemeldet.
 */
final class Chunks {

    private Chunks() {
    }

    /** Per Reflexion gesucht, da nicht jede Server-API die Methode kennt; {@code null}, wenn sie fehlt. */
    private static final Method ASYNC = sucheAsync();

    private static Method sucheAsync() {
        try {
            // getMethod finds only public methods with exactly these parameter types, so any other
            // overload leaves ASYNC null and selects the synchronous path.
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Ist asynchrones Laden verfügbar? */
    static boolean async() {
        return ASYNC != null;
    }

    /**
     * Lädt den Chunk und meldet an {@code callback}, ob er geladen ist.
     *
     * @param generate {@code true} erlaubt das Generieren noch nicht erzeugter Chunks
     */
    static void lade(Plugin plugin, World world, int chunkX, int chunkZ, boolean generate,
                     Consumer<Boolean> callback) {
        // Checked before either path, so a disabled plugin gets an immediate false and never
        // schedules work.
        if (world == null || !plugin.isEnabled()) {
            callback.accept(false);
            return;
        }

        // ohne asynchrone API: synchron in der Region des Chunks laden
        if (ASYNC == null) {
            // The blocking load runs inside the scheduled task, so the world is touched on the
            // region thread of the chunk; if scheduling throws, inRegion delivers false instead.
            inRegion(plugin, world, chunkX, chunkZ, () -> callback.accept(ladeSynchron(world, chunkX, chunkZ, generate)),
                     callback);
            return;
        }

        Object result;
        try {
            // Failures thrown by the invoked method itself arrive wrapped in
            // InvocationTargetException, a ReflectiveOperationException, and are reported as false
            // here.
            result = ASYNC.invoke(world, chunkX, chunkZ, generate);
        } catch (ReflectiveOperationException | RuntimeException e) {
            callback.accept(false);
            return;
        }
        // Any return value that is not a CompletableFuture counts as a failed load.
        if (result instanceof CompletableFuture<?> future) {
            future.whenComplete((chunk, error) -> {
                // A failure is reported directly on whatever thread completes the future, without
                // hopping to the region first.
                if (chunk == null || error != null) {
                    callback.accept(false);
                    return;
                }
                // Here the callback is dropped entirely rather than given false, so callers
                // waiting on it get no answer after the plugin is disabled.
                if (!plugin.isEnabled()) {
                    return;
                }
                // Success is reported only after moving to the chunk's region, so the callback may
                // read blocks of that chunk right away.
                inRegion(plugin, world, chunkX, chunkZ, () -> callback.accept(true), callback);
            });
        } else {
            callback.accept(false);
        }
    }

    /** Führt {@code task} in der Region der Chunk-Mitte aus; scheitert das Einplanen, erhält {@code failure} false. */
    private static void inRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task,
                                 Consumer<Boolean> failure) {
        try {
            Scheduler.atLocation(plugin, mitte(world, chunkX, chunkZ), task);
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Chunk-Antwort verworfen: " + e);
            failure.accept(false);
        }
    }

    /** Synchrones Laden; ohne {@code generate} nur bereits generierte Chunks. */
    private static boolean ladeSynchron(World world, int chunkX, int chunkZ, boolean generate) {
        try {
            // Checked first because getChunkAt loads the chunk whether or not generation is
            // wanted, so without this guard ungenerated chunks would be created.
            if (!generate && !world.isChunkGenerated(chunkX, chunkZ)) {
                return false;
            }
            world.getChunkAt(chunkX, chunkZ);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Mitte des Chunks auf Höhe 64. */
    private static Location mitte(World world, int chunkX, int chunkZ) {
        // Shifting by 4 turns chunk coordinates into the chunk's first block. For example, chunk 3
        // gives 48 + 8 = 56, and chunk -1 gives -16 + 8 = -8. The height is fixed at 64 because
        // only the region of the location matters for scheduling.
        return new Location(world, (chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
    }
}
