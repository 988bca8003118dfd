/*
 * Wires the plugin together. start loads menu and sound resources, opens player storage, and
 * builds the teleport service and duel queue. It then registers listeners, the optional
 * PlaceholderAPI expansion and the five commands. stop tears these down with a null check on each
 * component. reloadEverything rebuilds the service and queue from fresh config inside a global
 * scheduler task, while the store, listeners and commands stay in place. The getters hand the
 * components to the other classes and return null until start has set them.
 */
package net.beltaza.rtp;

import java.util.Map;

import net.beltaza.rtp.lib.config.ConfigFile;
import net.beltaza.rtp.lib.economy.EconomyHook;
import net.beltaza.rtp.lib.gui.MenuConfig;
import net.beltaza.rtp.lib.gui.MenuListener;
import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryHolder;

/**
 * Zufallsteleport und koordinierter Duell-Teleport mit Folia-Unterstützung.
 */
public final class RtpPlugin extends RtpBase {

    private ConfigFile menuFile;
    private ConfigFile queueMenuFile;
    private MenuConfig menuConfig;
    private MenuConfig queueMenuConfig;
    private Sounds sounds;

    private RtpStore store;
    private RtpService service;
    private DuelQueue queue;
    private RtpListener listener;

    @Override
    protected void start() {
        // Menu configs and sounds are set before any listener or command is registered, so their
        // getters are filled by the time a handler runs.
        loadResources();

        // Spielerdaten laden; danach Dienste und Warteschlange starten.
        store = new RtpStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        // The store is loaded before the service and queue exist, so player data such as jumps and
        // mute state is ready when they start.
        store.load();
        // The interval comes from data.save-interval-seconds and defaults to 300.
        store.startAutoSave(saveIntervalSeconds());

        service = new RtpService(this);
        service.load();
        service.startTasks();

        queue = new DuelQueue(this);
        queue.load();
        queue.startTasks();

        listener = new RtpListener(this);
        Bukkit.getPluginManager().registerEvents(listener, this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);

        // PlaceholderAPI anmelden, sofern vorhanden.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (RtpPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skrtp_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        RtpCommand rtp = new RtpCommand(this);
        // Each command object serves as both executor and tab completer.
        bind("rtp", rtp, rtp);
        RtpAdminCommand admin = new RtpAdminCommand(this);
        bind("skrtp", admin, admin);
        QueueCommand queueCommand = new QueueCommand(this);
        bind("rtpqueue", queueCommand, queueCommand);
        QueueLeaveCommand leaveCommand = new QueueLeaveCommand(this);
        bind("leavequeue", leaveCommand, leaveCommand);
        QueueToggleCommand toggleCommand = new QueueToggleCommand(this);
        bind("rtpqueuetoggle", toggleCommand, toggleCommand);

        getLogger().info("Random teleport ready - "
                + service.worlds().size() + " destination world(s), pool size "
                + service.tuning().size() + ", duel queue " + (queue.enabled() ? "on" : "off")
                + (Scheduler.folia() ? ", Folia regions" : "")
                + (Chunks.async() ? "" : ", synchronous chunk loading") + ".");
    }

    /**
     * A command missing from plugin.yml is logged and skipped, so the remaining commands still get
     * bound.
     */
    private void bind(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command /" + name + " is not declared in plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    @Override
    protected void stop() {
        closeOpenMenus();
        // start may have stopped partway, so each component may still be null and is checked
        // first.
        if (queue != null) {
            queue.stopTasks();
        }
        if (service != null) {
            service.stopTasks();
            // The service's tasks are stopped before its state is discarded.
            service.discard();
        }
        if (store != null) {
            // Player storage is shut down after the queue and service have stopped their tasks.
            store.shutdown();
        }
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            // Clearing the field keeps a repeated stop from unregistering the listener again.
            listener = null;
        }
    }

    /** Lädt Config, Menüs, Sounds und Welten neu (Dienste werden abgebaut und frisch aufgebaut). */
    public void reloadEverything(Runnable done) {
        closeOpenMenus();
        // The reload runs later on the global scheduler, so this method returns at once and done
        // signals completion. Tasks are stopped before the config is reloaded and restarted after
        // it. The store is not shut down; only its autosave is started again with the possibly
        // changed interval.
        Scheduler.global(this, () -> {
            queue.stopTasks();
            service.stopTasks();
            service.discard();
            config().load(true);
            reloadPrefix();
            loadResources();
            service.load();
            service.startTasks();
            queue.load();
            queue.startTasks();
            store.startAutoSave(saveIntervalSeconds());
            if (done != null) {
                done.run();
            }
        });
    }

    private void loadResources() {
        menuFile = new ConfigFile(this, "menu-rtp.yml").load(true, "items");
        menuConfig = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        queueMenuFile = new ConfigFile(this, "menu-queue.yml").load(true, "items");
        queueMenuConfig = MenuConfig.load(queueMenuFile.yaml(), "menu.layout", getLogger());
        sounds = new Sounds(this, config().yaml().getConfigurationSection("sounds"), getLogger());
    }

    private int saveIntervalSeconds() {
        return config().yaml().getInt("data.save-interval-seconds", 300);
    }

    /** Schliesst alle offenen Plugin-Menues. */
    private void closeOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // The close runs on each player's own entity scheduler. The open inventory is
                // therefore checked when the task runs, and only RtpMenu or QueueMenu views are
                // closed.
                Runnable close = () -> {
                    InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                    if (holder instanceof RtpMenu || holder instanceof QueueMenu) {
                        player.closeInventory();
                    }
                };
                // When the plugin is not enabled (during stop), nothing can be scheduled, so the
                // close runs at once.
                if (isEnabled()) Scheduler.atEntity(this, player, close);
                else close.run();
            } catch (RuntimeException ex) {
                getLogger().fine("Menue liess sich nicht schliessen: " + ex);
            }
        }
    }

    /**
     * settings and money forward to the base class's config and economy.
     */
    public ConfigFile settings() {
        return config();
    }

    public EconomyHook money() {
        return economy();
    }

    public MenuConfig menuConfig() {
        return menuConfig;
    }

    public MenuConfig queueMenuConfig() {
        return queueMenuConfig;
    }

    public DuelQueue queue() {
        return queue;
    }

    public RtpStore store() {
        return store;
    }

    @Override
    public Sounds sounds() {
        return sounds;
    }

    public RtpService service() {
        return service;
    }

    /** Sendet eine Nachricht mit Platzhaltern. */
    public void say(CommandSender sender, String key, Map<String, String> placeholders) {
        // Both say overloads go through message; the short form passes an empty immutable map.
        message(sender, key, placeholders);
    }

    /** Sendet eine Nachricht ohne zusaetzliche Platzhalter. */
    public void say(CommandSender sender, String key) {
        message(sender, key, Map.of());
    }
}
