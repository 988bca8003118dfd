/*
 * Holds one world's random-teleport settings read from a configuration section: the Bukkit world
 * name, display texts, permission, the ring of radii to pick from, the Y band and search mode, the
 * block sets a spot must avoid, and a cost. from clamps or replaces bad values and logs a warning
 * for each one. Instances never change after construction. The world itself is looked up by name
 * on every call to world(), so that call returns null while the world is not loaded.
 */
package net.beltaza.rtp;

import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

final class RtpWorld {
    /** Obergrenze fuer den Zufallsradius. */
    private static final int WORLD_LIMIT = 29999000;

    /**
     * So wird eine freie Stelle gesucht.
     * <ul>
     *   <li>SURFACE - vom hoechsten Block der Saeule aus.</li>
     *   <li>ROOFED - von unten nach oben tasten, fuer Welten mit einer Decke.</li>
     * </ul>
     */
    enum Mode { SURFACE, ROOFED }


    private final String key;
    private final String worldName;
    private final String displayName;
    private final String displayNameCaps;
    private final String colour;
    private final String permission;
    private final int minRadius;
    private final int maxRadius;
    private final int minY;
    private final int maxY;
    /**
     * The clearance radius from search.clearance-radius, clamped to 0..7.
     */
    private final int clearanceRadius;
    private final boolean generateNewChunks;
    private final boolean respectWorldBorder;
    private final Mode mode;
    /**
     * Blocks that may not be the floor, or fill the feet or head space, of an arrival.
     */
    private final Set<Material> unsafe;
    /**
     * Blocks that may not appear anywhere in the clearance cube around the feet.
     */
    private final Set<Material> hazards;
    private final double cost;

    private RtpWorld(String key, String worldName, String displayName, String displayNameCaps,
                     String colour, String permission, int minRadius, int maxRadius, int minY, int maxY,
                     int clearanceRadius, boolean generateNewChunks, boolean respectWorldBorder, Mode mode,
                     Set<Material> unsafe, Set<Material> hazards, double cost) {
        this.key = key;
        this.worldName = worldName;
        this.displayName = displayName;
        this.displayNameCaps = displayNameCaps;
        this.colour = colour;
        this.permission = permission;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.minY = minY;
        this.maxY = maxY;
        this.clearanceRadius = clearanceRadius;
        this.generateNewChunks = generateNewChunks;
        this.respectWorldBorder = respectWorldBorder;
        this.mode = mode;
        this.unsafe = unsafe;
        this.hazards = hazards;
        this.cost = cost;
    }

    /** Liest eine Welt aus der Konfiguration. Materialnamen, die zu keinem Material passen, werden gemeldet und weggelassen. */
    static RtpWorld from(String name, ConfigurationSection section, Logger logger) {
        String worldName = section.getString("world", name);
        // min is capped one below max's cap, so min < max stays possible even when max is at the
        // limit. Negative values become 0.
        int min = Math.min(WORLD_LIMIT - 1, Math.max(0, section.getInt("radius.min", 1000)));
        int max = Math.min(WORLD_LIMIT, Math.max(1, section.getInt("radius.max", 5000)));
        // Example: min 6000 and max 5000 give the range 0..5000. Equal values are replaced the
        // same way.
        if (min >= max) {
            logger.warning("worlds." + name + ": radius.min (" + min + ") must be smaller than radius.max (" + max
                    + "). Using 0.." + max + " for now.");
            min = 0;
        }

        Mode mode;
        String modeName = section.getString("search.mode", "SURFACE");
        try {
            // Matching ignores case, so "roofed" selects ROOFED. Any other text falls back to
            // SURFACE with a warning.
            mode = Mode.valueOf(modeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.warning("worlds." + name + ": unknown search.mode '" + modeName
                    + "'. Known: SURFACE, ROOFED. Using SURFACE.");
            mode = Mode.SURFACE;
        }

        Set<Material> unsafe = materials(section, name, "unsafe-blocks", logger);
        Set<Material> hazards = materials(section, name, "search.clearance-blocks", logger);

        return new RtpWorld(name, worldName,
                section.getString("display-name", name),
                section.getString("display-name-caps", section.getString("display-name", name).toUpperCase()),
                section.getString("color", "&f"),
                section.getString("permission", ""),
                min, max,
                section.getInt("search.min-y", 40),
                section.getInt("search.max-y", 200),
                Math.min(7, Math.max(0, section.getInt("search.clearance-radius", 2))),
                section.getBoolean("generate-new-chunks", true),
                section.getBoolean("respect-world-border", true),
                mode, unsafe, hazards,
                Math.max(0, section.getDouble("cost", 0)));
    }

    private static Set<Material> materials(ConfigurationSection section, String world, String path, Logger logger) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : section.getStringList(path)) {
            // Names are upper-cased before matching. An unknown name is logged and skipped, so a
            // list of only unknown names leaves the set empty.
            Material material = Material.matchMaterial(name.toUpperCase());
            if (material == null) {
                logger.warning("worlds." + world + "." + path + ": unknown block '" + name + "' - ignored.");
                continue;
            }
            set.add(material);
        }
        return set;
    }

    String key() {
        return key;
    }

    String worldName() {
        return worldName;
    }

    World world() {
        return Bukkit.getWorld(worldName);
    }

    /** Spieler in der Welt, ohne unsichtbare (vanished). */
    int playerCount() {
        // When the world is not loaded, the count is 0 instead of an error.
        World world = world();
        if (world == null) return 0;
        int n = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!world.equals(p.getWorld())) continue;
            if (vanished(p)) continue;
            n++;
        }
        return n;
    }

    /** Erkennt das "vanished"-Metadaten-Flag von Vanish-Plugins. */
    static boolean vanished(Player player) {
        // True as soon as any attached "vanished" value reads as true. A player with no such
        // metadata counts as visible.
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }

    String displayName() {
        return displayName;
    }

    String displayNameCaps() {
        return displayNameCaps;
    }

    String colour() {
        return colour;
    }

    String permission() {
        return permission;
    }

    int minRadius() {
        return minRadius;
    }

    int maxRadius() {
        return maxRadius;
    }

    int minY() {
        return minY;
    }

    int maxY() {
        return maxY;
    }

    /** Radius um die Ankunft, in dem keine Gefahrenbloecke liegen duerfen. */
    int clearanceRadius() {
        return clearanceRadius;
    }

    boolean generateNewChunks() {
        return generateNewChunks;
    }

    boolean respectWorldBorder() {
        return respectWorldBorder;
    }

    Mode mode() {
        return mode;
    }

    boolean isUnsafe(Material material) {
        return unsafe.contains(material);
    }

    /** Bloecke, die im Umkreis der Ankunft nicht vorkommen duerfen. */
    boolean isHazard(Material material) {
        return hazards.contains(material);
    }

    double cost() {
        return cost;
    }
}
