/*
 * Stand-in for the server API's ServicesManager interface: providers of a service, by class.
 */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, or null when there is none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
