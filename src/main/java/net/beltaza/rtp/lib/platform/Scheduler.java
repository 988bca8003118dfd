/*
 * Runs work on the right thread. On Folia, found once by looking up its region classes, the work
 * goes to the global-region, region and entity schedulers, reached by reflection as Chunks reaches
 * getChunkAtAsync; elsewhere to Bukkit's scheduler on the main thread. Work that cannot be
 * scheduled (plug-in disabled, entity gone) throws a RuntimeException.
 */
package net.beltaza.rtp.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Einheitliches Einplanen für Bukkit und Folia.
 */
public final class Scheduler {

    private Scheduler() {
    }

    /** A scheduled repeating or delayed piece of work. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = sucheFolia();

    private static boolean sucheFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Läuft der Server mit Folia-Regionen? */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the work on the global region (the main thread) in the next tick. */
    public static void global(Plugin plugin, Runnable work) {
        if (FOLIA) {
            call(globalScheduler(), "execute", new Class<?>[] {Plugin.class, Runnable.class}, plugin, work);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Runs the work on the global region after {@code ticks}. */
    public static Task later(Plugin plugin, Runnable work, long ticks) {
        if (FOLIA) {
            return foliaTask(call(globalScheduler(), "runDelayed",
                    new Class<?>[] {Plugin.class, Consumer.class, long.class}, plugin, consumer(work), Math.max(1, ticks)));
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, work, ticks);
        return task::cancel;
    }

    /** Runs the work on the global region after {@code delay}, then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable work, long delay, long period) {
        if (FOLIA) {
            return foliaTask(call(globalScheduler(), "runAtFixedRate",
                    new Class<?>[] {Plugin.class, Consumer.class, long.class, long.class},
                    plugin, consumer(work), Math.max(1, delay), Math.max(1, period)));
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period);
        return task::cancel;
    }

    /** Runs the work on the entity's thread in the next tick; throws when the entity is gone. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable work) {
        if (FOLIA) {
            Object entityScheduler = call(entity, "getScheduler", new Class<?>[0]);
            Object task = call(entityScheduler, "run", new Class<?>[] {Plugin.class, Consumer.class, Runnable.class},
                    plugin, consumer(work), null);
            if (task == null) throw new IllegalStateException("The entity is no longer there.");
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }

    /** Runs the work on the region that holds the location, in the next tick. */
    public static void atLocation(Plugin plugin, Location location, Runnable work) {
        if (FOLIA) {
            Object regionScheduler = call(Bukkit.getServer(), "getRegionScheduler", new Class<?>[0]);
            call(regionScheduler, "execute", new Class<?>[] {Plugin.class, Location.class, Runnable.class},
                    plugin, location, work);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, work);
    }

    private static Object globalScheduler() {
        return call(Bukkit.getServer(), "getGlobalRegionScheduler", new Class<?>[0]);
    }

    private static Consumer<Object> consumer(Runnable work) {
        return scheduled -> work.run();
    }

    private static Task foliaTask(Object scheduled) {
        return () -> call(scheduled, "cancel", new Class<?>[0]);
    }

    /** Calls a public method by reflection; its own exception is rethrown as a RuntimeException. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler call " + name + " failed", e);
        }
    }
}
