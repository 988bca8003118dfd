/*
 * Builds the storage backend that settings.yml's storage section names. YAML files in the
 * plug-in's data folder are the one backend; a missing section means its defaults, and an unknown
 * type is warned about and served by it too.
 */
package net.beltaza.rtp.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Baut die Datenschicht aus der Konfiguration.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml").toLowerCase(Locale.ROOT);
        if (!type.equals("yaml")) {
            plugin.getLogger().warning("storage.type '" + type + "' is not known - using yaml.");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"), plugin.getLogger());
    }
}
