/*
 * Stand-in for the server API's Event class: the base of every event that PluginManager.callEvent hands on.
 */
package org.bukkit.event;

public abstract class Event {
}
