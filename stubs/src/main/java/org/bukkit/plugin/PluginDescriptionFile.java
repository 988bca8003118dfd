/*
 * Stand-in for the server API's PluginDescriptionFile: what a plug-in's plugin.yml says, read with snakeyaml.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Unlike the server's class, which also rejects a missing version or a name with disallowed
 * characters, this stub checks only name and main.
 */
public final class PluginDescriptionFile {
    private final Map<?, ?> raw;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("plugin.yml needs a name and a main class");
        }
        raw = map;
    }

    public String getName() { return String.valueOf(raw.get("name")); }

    public String getVersion() { return String.valueOf(raw.get("version")); }

    public String getMain() { return String.valueOf(raw.get("main")); }

    /** Each command's name with its entries (description, usage, permission ...). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (raw.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, entries) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (entries instanceof Map<?, ?> m) m.forEach((k, v) -> values.put(String.valueOf(k), v));
                commands.put(String.valueOf(name), values);
            });
        }
        return commands;
    }

    /** The permissions declared; one without a default is given to ops. */
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        if (raw.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((name, entries) -> {
                // The server's class falls back to the default-permission entry; this stub ignores
                // it.
                PermissionDefault value = entries instanceof Map<?, ?> m && m.get("default") != null
                        ? PermissionDefault.getByName(String.valueOf(m.get("default"))) : null;
                permissions.add(new Permission(String.valueOf(name), value == null ? PermissionDefault.OP : value));
            });
        }
        return permissions;
    }
}
