/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: a plug-in's %identifier_param% placeholders.
 * register() adds it to the registry that PlaceholderAPI.setPlaceholders resolves text through.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays through a PlaceholderAPI reload. */
    public boolean persist() { return false; }

    /** The value of one placeholder, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers the expansion, replacing one of the same identifier; false without an identifier. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
