/*
 * Logs the one line that says the plug-in is up: its name, version and whether Folia runs it.
 */
package net.beltaza.rtp.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Startmeldung.
 */
public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled"
                + (Scheduler.folia() ? " on Folia." : "."));
    }
}
