/*
 * Loads one sound cue per event key from a configuration section and plays it to a single player
 * on request. The constructor reads the sound category and parses every plain string entry into a
 * Cue. play looks up the event's cue and schedules playback for that player through
 * Scheduler.atEntity. Events without an entry, or with a blank value, stay silent.
 */
package net.beltaza.rtp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.rtp.lib.platform.Scheduler;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class Sounds {
    /** Ein fertig geparster Ton: Key, Lautstaerke, Tonhoehe. */
    private record Cue(String key, float volume, float pitch) {
    }

    private final Plugin plugin;
    private final Map<String, Cue> cues = new HashMap<>();
    private final SoundCategory category;

    Sounds(Plugin plugin, ConfigurationSection section, Logger logger) {
        this.plugin = plugin;
        SoundCategory category = SoundCategory.MASTER;
        // A null section leaves no cues and the MASTER category, so every play call does nothing.
        if (section != null) {
            String name = section.getString("category", "MASTER");
            try {
                category = SoundCategory.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                logger.warning("Unknown sound category '" + name + "' - falling back to MASTER.");
            }
            for (String event : section.getKeys(false)) {
                // The category setting and nested sections are not events and are skipped.
                if (event.equals("category") || section.isConfigurationSection(event)) continue;
                Cue cue = parse(section.getString(event, ""));
                if (cue != null) cues.put(event, cue);
            }
        }
        // Das Feld ist final, daher erst nach dem Einlesen zuweisen.
        this.category = category;
    }

    /** Liest "key [lautstaerke] [tonhoehe]"; fehlerhafte Zahlen fallen auf 1.0 zurueck. */
    private static Cue parse(String value) {
        if (value == null || value.isBlank()) return null;
        // Example: "entity.enderman.teleport 0.8 1.2" gives key entity.enderman.teleport, volume
        // 0.8 and pitch 1.2, while a bare key keeps both at 1.0.
        String[] parts = value.trim().split("\\s+");
        float volume = 1.0f;
        float pitch = 1.0f;
        try {
            if (parts.length > 1) volume = Float.parseFloat(parts[1]);
            if (parts.length > 2) pitch = Float.parseFloat(parts[2]);
        } catch (NumberFormatException e) {
            // Both values are reset even if only one was bad: "key 0.5 loud" ends up with volume
            // 1.0 as well.
            volume = 1.0f;
            pitch = 1.0f;
        }
        return new Cue(parts[0], volume, pitch);
    }

    /** Spielt den Ton zum Ereignis ab, falls einer eingestellt ist. */
    void play(Player player, String event) {
        Cue cue = cues.get(event);
        // Nothing is scheduled for offline players or while the plugin is disabled.
        if (cue == null || player == null || !player.isOnline() || !plugin.isEnabled()) return;
        try {
            Scheduler.atEntity(plugin, player, () -> player.playSound(player, cue.key(), category, cue.volume(), cue.pitch()));
        } catch (RuntimeException e) {
            // Ton nicht einplanbar: verwerfen.
            plugin.getLogger().fine("Ton " + event + " verworfen: " + e);
        }
    }

}
