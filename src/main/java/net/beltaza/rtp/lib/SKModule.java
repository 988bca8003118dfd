/*
 * Base of a plug-in module: a JavaPlugin that can switch itself off. RtpBase builds its lifecycle on
 * it and calls disableSelf when its start fails.
 */
package net.beltaza.rtp.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gemeinsame Basis der Module.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plug-in through the server's plugin manager. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
