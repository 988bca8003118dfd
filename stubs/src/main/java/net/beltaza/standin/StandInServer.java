/*
 * Stand-in server: plays the host's part for one plug-in, and no more. It loads the plug-in as a
 * server does (plugin.yml, main class, data folder plugins/<name>, logger, a PluginCommand per
 * command), enables it, ticks 20 times a second on one main thread that runs the scheduler's tasks
 * and the typed lines one at a time, and disables it on "stop" or at the end of input. Worlds,
 * players, a Vault economy and a PlaceholderAPI entry are its own stand-ins; no game runs here.
 *
 * Typed lines: join NAME, quit NAME, op NAME, NAME /cmd args, /cmd args, NAME tab /cmd partial,
 * NAME click SLOT, NAME close, NAME move DX DY DZ, NAME damage CAUSE AMOUNT, NAME die,
 * money NAME AMOUNT, where NAME, papi NAME TEXT, wait SECONDS, stop.
 */
package net.beltaza.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * type() puts each typed line in a queue with a future, and the main thread completes that future
 * after running the line, so the caller blocks until the line has run. A "wait" line holds the
 * queue back while the scheduler keeps ticking. Every printed line also goes into a shared list,
 * which output() copies and await() watches under its lock. The constructor returns only after the
 * main thread has enabled the plug-in. Lines still queued when the loop ends are completed without
 * being run.
 */
public final class StandInServer implements Server {

    private record Line(String text, CompletableFuture<Void> done) { }

    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, PermissionDefault> defaults = new HashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInEconomy economy = new StandInEconomy();
    private final LinkedBlockingQueue<Line> lines = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();
    private final JavaPlugin plugin;
    private final Thread main;
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private volatile boolean running = true;
    private long pausedUntil;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[CONSOLE] " + ChatColor.stripColor(message)); }

        @Override public String getName() { return "CONSOLE"; }

        @Override public boolean isOp() { return true; }

        @Override public boolean hasPermission(String name) { return true; }
    };

    private final PluginManager pluginManager = new PluginManager() {
        @Override public void registerEvents(Listener listener, Plugin owner) { HandlerList.register(listener, owner); }

        @Override public void callEvent(Event event) { HandlerList.call(event); }

        @Override public Plugin getPlugin(String name) { return plugins.get(name); }

        @Override
        public void disablePlugin(Plugin target) {
            if (!target.isEnabled() || !(target instanceof JavaPlugin java)) return;
            print("[INFO] Disabling " + target.getName());
            java.setEnabled(false);
            scheduler.cancelTasks(target);
            HandlerList.unregisterAll(target);
        }
    };

    private final ServicesManager servicesManager = new ServicesManager() {
        @Override
        public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
            // One provider per service class, and a later registration replaces an earlier one
            // whatever its priority; Bukkit keeps every provider, and getRegistration gives the
            // one with the highest priority.
            services.put(service, new RegisteredServiceProvider<>(service, provider, priority, owner));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return (RegisteredServiceProvider<T>) services.get(service);
        }
    };

    /**
     * Loads the plug-in whose plugin.yml the class loader holds, with its folder under
     * {@code serverDir/plugins}, and starts the main thread, which enables it.
     */
    public StandInServer(File serverDir, ClassLoader loader) throws Exception {
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld("world", StandInWorld.Kind.NORMAL, 20_000));
        worlds.put("world_nether", new StandInWorld("world_nether", StandInWorld.Kind.NETHER, 10_000));
        worlds.put("world_the_end", new StandInWorld("world_the_end", StandInWorld.Kind.THE_END, 10_000));
        plugins.put("PlaceholderAPI", namedPlugin("PlaceholderAPI"));
        plugins.put("Vault", namedPlugin("Vault"));
        servicesManager.register(Economy.class, economy, plugins.get("Vault"), ServicePriority.Normal);

        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the plug-in's class path");
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getLogger(description.getName());
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (isLoggable(r)) print("[" + r.getLevel() + "] [" + description.getName() + "] " + r.getMessage());
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
        plugin.init(this, description, new File(serverDir, "plugins/" + description.getName()), loader, logger);
        plugins.put(description.getName(), plugin);
        for (Permission permission : description.getPermissions()) defaults.put(permission.getName(), permission.getDefault());
        Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        make.setAccessible(true);
        description.getCommands().forEach((name, entries) -> {
            try {
                PluginCommand command = make.newInstance(name, plugin);
                // Only the permission entry is read, so aliases in plugin.yml are not registered
                // and only the command's own name dispatches, unlike Bukkit.
                if (entries.get("permission") != null) command.setPermission(String.valueOf(entries.get("permission")));
                commands.put(name.toLowerCase(Locale.ROOT), command);
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(impossible);
            }
        });

        main = new Thread(this::loop, "Server thread");
        main.start();
        started.join();
    }

    private static Plugin namedPlugin(String name) {
        // Answers only getName, toString, isEnabled, hashCode and equals; every other Plugin
        // method, getDescription and getLogger among them, gives null here, where a real plug-in
        // would return values.
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName", "toString" -> name;
                    case "isEnabled" -> true;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    private void loop() {
        print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        started.complete(null);
        while (running) {
            long start = System.nanoTime();
            scheduler.tick();
            while (running && System.currentTimeMillis() >= pausedUntil && !lines.isEmpty()) {
                Line line = lines.poll();
                try {
                    if (!line.text.isBlank()) print("> " + line.text);
                    run(line.text.stripLeading());
                } catch (RuntimeException fault) {
                    print("[SEVERE] The line '" + line.text + "' failed: " + fault);
                    if (!(fault instanceof IllegalArgumentException)) fault.printStackTrace();
                }
                line.done.complete(null);
            }
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000L;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ignored) {
                    running = false;
                }
            }
        }
        pluginManager.disablePlugin(plugin);
        print("[INFO] Server stopped");
        lines.forEach(left -> left.done.complete(null));
    }

    /** Hands a typed line to the main thread and waits until it has run. */
    public void type(String text) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        lines.add(new Line(text, done));
        if (main.isAlive()) done.join();
    }

    /** Stops the server and waits for the plug-in to be disabled. */
    public void stop() throws InterruptedException {
        if (main.isAlive()) type("stop");
        main.join();
    }

    public JavaPlugin plugin() { return plugin; }

    /** The printed lines so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Waits up to {@code seconds} for a printed line at or after index {@code from} that matches; its index, or -1. */
    public int await(int from, Predicate<String> match, double seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        synchronized (output) {
            for (int i = from; ; i++) {
                while (i >= output.size()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) return -1;
                    output.wait(left);
                }
                if (match.test(output.get(i))) return i;
            }
        }
    }

    void print(String text) {
        System.out.println(text);
        synchronized (output) {
            output.add(text);
            output.notifyAll();
        }
    }

    boolean permits(String permission, boolean op) {
        PermissionDefault value = defaults.get(permission);
        return value == null ? op : value.getValue(op);
    }

    // ------------------------------------------------------------- typed lines

    private StandInPlayer player(String name) {
        for (StandInPlayer player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        throw new IllegalArgumentException("No player " + name + " is online");
    }

    private void run(String text) {
        if (text.isBlank() || text.startsWith("#")) return;
        String[] w = text.split("\\s+");
        switch (w[0]) {
            case "stop" -> running = false;
            case "wait" -> pausedUntil = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
            case "join" -> {
                World world = worlds.get("world");
                StandInPlayer joined = new StandInPlayer(this, w[1],
                        new Location(world, 0.5, StandInWorld.ground(0, 0) + 1, 0.5));
                players.put(joined.getUniqueId(), joined);
                joined.say("joined at " + where(joined));
            }
            case "quit" -> {
                StandInPlayer leaving = player(w[1]);
                pluginManager.callEvent(new PlayerQuitEvent(leaving));
                leaving.closeInventory();
                leaving.quit();
                players.remove(leaving.getUniqueId());
                print("[" + leaving.getName() + "] left");
            }
            case "op" -> {
                StandInPlayer target = player(w[1]);
                target.setOp(true);
                target.say("is now an operator");
            }
            case "money" -> {
                StandInPlayer target = player(w[1]);
                economy.set(target.getUniqueId(), Double.parseDouble(w[2]));
                print("[economy] " + target.getName() + " has " + w[2]);
            }
            case "where" -> {
                StandInPlayer target = player(w[1]);
                target.say("at " + where(target));
            }
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(player(w[1]),
                    text.substring(text.indexOf(w[1]) + w[1].length()).trim()));
            default -> {
                if (w[0].startsWith("/")) dispatch(console, text.substring(1));
                else playerLine(player(w[0]), w, text);
            }
        }
    }

    private void playerLine(StandInPlayer player, String[] w, String text) {
        String rest = text.substring(w[0].length()).stripLeading();
        switch (w[1]) {
            case "tab" -> {
                String line = rest.substring(3).stripLeading();
                String[] parts = line.substring(1).split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> found = command == null || !allowed(player, command) ? List.of()
                        : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                player.say("(tab) " + String.join(", ", found));
            }
            case "click" -> {
                int slot = Integer.parseInt(w[2]);
                Inventory top = player.getOpenInventory().getTopInventory();
                pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(),
                        slot < top.getSize() ? top : null, slot));
            }
            case "close" -> player.closeInventory();
            case "move" -> {
                Location at = player.getLocation();
                player.teleport(new Location(at.getWorld(), at.getX() + Double.parseDouble(w[2]),
                        at.getY() + Double.parseDouble(w[3]), at.getZ() + Double.parseDouble(w[4]), at.getYaw(), at.getPitch()));
            }
            case "damage" -> {
                EntityDamageEvent event = new EntityDamageEvent(player,
                        EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)), Double.parseDouble(w[3]));
                pluginManager.callEvent(event);
                player.say(event.isCancelled() ? "(damage " + event.getCause() + " cancelled)"
                        : "(took " + event.getDamage() + " " + event.getCause() + " damage)");
            }
            case "die" -> {
                pluginManager.callEvent(new PlayerDeathEvent(player));
                player.say("(died)");
            }
            default -> {
                if (!rest.startsWith("/")) throw new IllegalArgumentException("Unknown line: " + text);
                dispatch(player, rest.substring(1).trim());
            }
        }
    }

    private boolean allowed(CommandSender sender, PluginCommand command) {
        return command.getPermission() == null || sender.hasPermission(command.getPermission());
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!allowed(sender, command)) {
            sender.sendMessage("You do not have permission to use /" + command.getName() + ".");
        } else if (!command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            sender.sendMessage("Usage: /" + command.getName());
        }
    }

    private static String where(Player player) {
        Location at = player.getLocation();
        return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + " on "
                + at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType();
    }

    // ------------------------------------------------------------------ Server

    @Override public int getMaxWorldSize() { return 29_999_984; }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public Player getPlayer(UUID id) { return players.get(id); }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // No size check here; Bukkit throws IllegalArgumentException when the size is not a
        // multiple of 9.
        return new StandInPlayer.StandInInventory(owner, size, title);
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * The start: {@code java -cp ... net.beltaza.standin.StandInServer [folder]} loads the plug-in jar
     * in {@code folder/plugins} (default folder: run) and reads typed lines from standard input.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "run");
        File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.err.println("No plug-in jar in " + new File(dir, "plugins"));
            System.exit(1);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jars[0].toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(dir, loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            server.type(line);
        }
        server.stop();
    }
}
