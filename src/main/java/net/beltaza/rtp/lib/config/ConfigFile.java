/*
 * One YAML file in the plug-in's folder. load(true, ...) saves the bundled copy when the file is
 * absent, reads the file and fills in every key the bundled copy has and the file lacks, then
 * writes the file back when something was added. Keys beneath the named sections are the user's
 * own and are never filled in, so a world or menu item deleted there stays deleted; sections named
 * once stay in force for later loads. load(false) only reads the file.
 */
package net.beltaza.rtp.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine YAML-Datei im Plugin-Ordner, ergänzt aus der mitgelieferten Fassung.
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String fileName;
    private final File file;
    /** Sections whose keys belong to the user; kept across loads. */
    private final Set<String> userSections = new LinkedHashSet<>();
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    /**
     * Reads the file.
     *
     * @param complete     save the bundled copy when absent and fill in missing keys from it
     * @param userSections sections whose keys are never filled in
     * @return this
     */
    public ConfigFile load(boolean complete, String... userSections) {
        this.userSections.addAll(List.of(userSections));
        if (complete && !file.exists()) {
            plugin.saveResource(fileName, false);
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        if (complete) {
            fillIn();
        }
        return this;
    }

    private void fillIn() {
        InputStream bundled = plugin.getResource(fileName);
        if (bundled == null) return;
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(bundled, StandardCharsets.UTF_8));
        boolean added = false;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || yaml.contains(key) || owned(key)) continue;
            yaml.set(key, defaults.get(key));
            added = true;
        }
        if (!added) return;
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not add the new keys to " + fileName + ": " + ex.getMessage());
        }
    }

    /** Whether the key lies beneath one of the user's sections. */
    private boolean owned(String key) {
        for (String section : userSections) {
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path under the plug-in folder. */
    public String realPath() {
        return fileName;
    }
}
