/*
 * Provides the base module lifecycle and messaging for the plugin. onEnable loads settings.yml,
 * caches the prefix, hooks the economy and then calls the subclass start(). Any exception from
 * start is logged with the settings path, and the module is disabled. Subclasses get accessors for
 * the config and economy, plus reloadPrefix to refresh the cached prefix. message looks up
 * messages.<key>, fills its tokens, sends it and plays a sound cue chosen by substring rules.
 */
package net.beltaza.rtp;

import java.util.Locale;
import java.util.Map;

import net.beltaza.rtp.lib.SKModule;
import net.beltaza.rtp.lib.config.ConfigFile;
import net.beltaza.rtp.lib.economy.EconomyHook;
import net.beltaza.rtp.lib.platform.Startup;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Module base: settings.yml, the message prefix, the economy hook and
 * configured messages with their sound cues.
 */
public abstract class RtpBase extends SKModule {

    /**
     * Null until onEnable runs, so config(), message and reloadPrefix need onEnable to have
     * happened first.
     */
    private ConfigFile config;
    private EconomyHook economy;
    /**
     * A cached copy that changes only in onEnable and reloadPrefix, so re-reading the yaml without
     * calling reloadPrefix keeps the old prefix.
     */
    private String prefix = "";

    /** Starts the module. Throw to disable. */
    protected abstract void start() throws Exception;

    /** Module-specific teardown. */
    protected void stop() {}

    /** Loads settings and hooks the economy, then starts the module; disables it on failure. */
    @Override
    public final void onEnable() {
        // Settings and economy are set up before start(), so a subclass can use config() and
        // economy() inside start.
        config = new ConfigFile(this, "settings.yml").load(true, "worlds");
        prefix = config.yaml().getString("prefix", "");
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            Startup.melde(this);
        } catch (Exception exception) {
            // The log names the path of the settings file under the plugin's folder; the stack
            // trace is printed after it.
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/" + config.realPath());
            exception.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() { stop(); }

    protected ConfigFile config() { return config; }
    protected EconomyHook economy() { return economy; }
    protected void reloadPrefix() { prefix = config.yaml().getString("prefix", ""); }
    protected String prefix() { return prefix; }

    /** The sound cues this module plays; a module that returns null stays silent. */
    protected Sounds sounds() { return null; }

    /**
     * Sends one configured message; an empty string under {@code messages.}
     * silences it. The prefix is prepended, tokens filled, colours translated,
     * and the matching sound cue played.
     */
    protected void message(CommandSender to, String key, Map<String, String> values) {
        final String raw = config.yaml().getString("messages." + key, "");
        // An empty or absent message sends nothing and also plays no sound cue.
        if (raw == null || raw.isEmpty()) return;
        // The prefix is joined before tokens are applied, so tokens inside the prefix are filled
        // too.
        to.sendMessage(Text.chat(Text.apply(prefix + raw, values)));
        cue(to, key);
    }

    protected void message(CommandSender to, String key) { message(to, key, Map.of()); }

    /**
     * Plays the sound cue for a message key, if it has one.
     *
     * <p>{@code sounds.match} maps a cue category ("deny", "success") to
     * substrings of the message key. Deny substrings are checked before
     * success ones, and the first match wins.
     */
    private void cue(CommandSender to, String key) {
        // Non-player senders, such as the console, never get sound cues.
        if (!(to instanceof Player player)) return;
        if (sounds() == null) return;
        ConfigurationSection cfg = config.yaml().getConfigurationSection("sounds.match");
        if (cfg == null) return;
        // Only the key is lowercased and the configured substrings are compared as written, so a
        // substring with uppercase letters never matches; for example key "cooldown-active" with
        // deny list ["cooldown"] plays deny.
        final String lookup = key.toLowerCase(Locale.ROOT);
        for (String substring : cfg.getStringList("deny")) {
            // Empty substrings are skipped because contains("") is true for every key.
            if (!substring.isEmpty() && lookup.contains(substring)) {
                sounds().play(player, "deny");
                return;
            }
        }
        for (String substring : cfg.getStringList("success")) {
            if (!substring.isEmpty() && lookup.contains(substring)) {
                sounds().play(player, "success");
                return;
            }
        }
    }
}
