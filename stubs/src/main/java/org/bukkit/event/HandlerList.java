/*
 * Stand-in for the server API's HandlerList: here one list of every registered handler method, which
 * the stand-in server fills from @EventHandler methods and calls by priority.
 */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) { }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    /** Registers every @EventHandler method of the listener that takes one event. */
    public static void register(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            HANDLERS.add(new Handler(listener, method, info, plugin));
        }
    }

    /** Hands the event to every handler of its type, LOWEST first; a handler's fault is logged. */
    public static void call(Event event) {
        List<Handler> matching = HANDLERS.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info.priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException fault) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName(), fault.getCause());
            } catch (IllegalAccessException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }

    public static void unregisterAll(Listener listener) { HANDLERS.removeIf(h -> h.listener == listener); }

    public static void unregisterAll(Plugin plugin) { HANDLERS.removeIf(h -> h.plugin == plugin); }
}
