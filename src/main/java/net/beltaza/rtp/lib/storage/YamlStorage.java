/*
 * Storage in YAML files, one per namespace (data/<namespace>.yml), each record a map of fields
 * under its key. Records are held in memory and a namespace's file is written out on flush when
 * it changed. Every method is synchronized, so the store's writer thread may call it.
 */
package net.beltaza.rtp.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-Dateien als Datenschicht.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Logger logger;
    private final Map<String, Map<String, Map<String, String>>> namespaces = new LinkedHashMap<>();
    private final Set<String> changed = new HashSet<>();

    YamlStorage(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    private Map<String, Map<String, String>> records(String namespace) {
        return namespaces.computeIfAbsent(namespace, ns -> {
            Map<String, Map<String, String>> records = new LinkedHashMap<>();
            File file = new File(folder, ns + ".yml");
            if (!file.isFile()) return records;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection record = yaml.getConfigurationSection(key);
                if (record == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String field : record.getKeys(false)) fields.put(field, record.getString(field));
                records.put(key, fields);
            }
            return records;
        });
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        records(namespace).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        records(namespace).put(key, new LinkedHashMap<>(fields));
        changed.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        if (records(namespace).remove(key) != null) changed.add(namespace);
    }

    /** Writes each changed namespace; a failed one stays changed and the failure is thrown. */
    @Override
    public synchronized void flush() {
        for (String namespace : Set.copyOf(changed)) {
            YamlConfiguration yaml = new YamlConfiguration();
            records(namespace).forEach((key, fields) -> yaml.set(key, fields));
            try {
                yaml.save(new File(folder, namespace + ".yml"));
            } catch (IOException ex) {
                throw new IllegalStateException("Could not write " + namespace + ".yml: " + ex.getMessage(), ex);
            }
            changed.remove(namespace);
        }
    }

    @Override
    public synchronized void close() {
        try {
            flush();
        } catch (IllegalStateException ex) {
            logger.severe(ex.getMessage());
        }
    }
}
