/*
 * Runs the random-teleport flow for players. load reads settings.yml into the configuration fields
 * and builds one RtpWorld and one DestinationPool per enabled entry. startTasks then drives two
 * timers: one refills pools in turn, the other advances countdowns. A request enters at begin,
 * which runs its checks and either parks a Warmup or calls execute. execute marks the player in
 * inProgress and hands off through takeDestination, validate and finish, ending on the player's
 * own thread. Every path that ends a teleport removes the player from inProgress, and arrival
 * fills the protection map read by absorbArrivalDamage.
 */
package net.beltaza.rtp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.rtp.lib.economy.EconomyHook;
import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.platform.Teleports;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The teleport itself.
 *
 * <p>Destinations come from a {@link DestinationPool} per world, refilled by a
 * timer. When a pool is empty, a destination is requested and waited for.</p>
 *
 * <p>On top of that:</p>
 * <ul>
 *   <li><b>warm-up</b> — a countdown that is cancelled by moving or by damage;</li>
 *   <li><b>cooldown</b> — per player, optionally per destination;</li>
 *   <li><b>economy</b> — debited before the teleport, refunded if it goes wrong;</li>
 *   <li><b>protection</b> — chosen damage causes are absorbed for a while after arrival;</li>
 *   <li><b>fall distance</b> — optionally reset on arrival;</li>
 *   <li><b>retries</b> — if the place is no longer safe, another one is taken,
 *       up to a limit.</li>
 * </ul>
 */
public final class RtpService {

    /**
     * Supplies settings, logger, money, sounds, store and messages to every step below, and owns
     * the scheduled tasks.
     */
    private final RtpPlugin plugin;

    /** A pending countdown. */
    private static final class Warmup {
        /**
         * Destination the countdown sends the player to once the deadline passes.
         */
        private final RtpWorld target;
        /**
         * Copy of the player's location taken in begin; hasMoved measures distance from it.
         */
        private final Location origin;
        /**
         * Epoch millis at which tickWarmup hands over to execute.
         */
        private final long deadline;
        /**
         * Last whole second announced. It starts at warmupSeconds because begin announces that
         * value itself, and it is rewritten inside the entity-thread task.
         */
        private volatile int announced;

        private Warmup(RtpWorld target, Location origin, long deadline, int announced) {
            this.target = target;
            this.origin = origin;
            this.deadline = deadline;
            this.announced = announced;
        }
    }

    /**
     * Destinations keyed by lowercased config id, kept in config order; fallbackWorld relies on
     * that order for its first entry.
     */
    private final Map<String, RtpWorld> worlds = new LinkedHashMap<>();
    /**
     * One pool per entry in worlds, under the same key; takeDestination looks pools up by
     * world.key().
     */
    private final Map<String, DestinationPool> pools = new LinkedHashMap<>();

    /** UUID -> Warmup. */
    private final Map<UUID, Warmup> warmups = new ConcurrentHashMap<>();

    /** Players whose teleport is under way. */
    private final Set<UUID> inProgress = ConcurrentHashMap.newKeySet();

    /** UUID -> epoch millis until which their arrival-damage is absorbed. */
    private final Map<UUID, Long> protection = new ConcurrentHashMap<>();

    /**
     * Shared by every destination pool. It is created once and kept across
     * reloads.
     */
    private final SyncPoolBudget syncBudget = new SyncPoolBudget();

    /** The pool the next refill pass starts at. */
    private int nextPool;
    /**
     * Replaced on every load; startTasks reads its interval, so load must run before startTasks.
     */
    private PoolTuning tuning;
    /**
     * Kept so stopTasks can cancel the timers; null while stopped.
     */
    private Scheduler.Task poolTask;
    private Scheduler.Task warmupTask;

    /**
     * The fields from here to menuEnabled are filled only by load, each clamped there where a
     * floor applies.
     */
    private String usePermission;
    private int warmupSeconds;
    private int warmupTickTicks;
    private boolean cancelOnMove;
    private double moveDistance;
    private boolean cancelOnDamage;
    private String warmupBypass;
    private int cooldownSeconds;
    private String cooldownBypass;
    private boolean cooldownPerWorld;
    private int maxRetries;
    private boolean resetFallDistance;
    private int protectionSeconds;
    /**
     * Rebuilt as a fresh set on each load, so causes removed from the config stop being absorbed.
     */
    private Set<EntityDamageEvent.DamageCause> protectedCauses = EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
    private String defaultWorldKey;
    private boolean menuEnabled;

    /** Whether a fault has been reported. Later ones are not logged. */
    private volatile boolean loggedFault;

    RtpService(RtpPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads every setting with a default and clamps numbers. A check interval of 0 or less becomes
     * 1 tick, a move distance below 0.05 becomes 0.05, and max retries below 1 becomes 1.
     */
    void load() {
        YamlConfiguration y = plugin.settings().yaml();
        usePermission = y.getString("use-permission", "skrtp.use");
        warmupSeconds = Math.max(0, y.getInt("warmup.seconds", 5));
        warmupTickTicks = Math.max(1, y.getInt("warmup.check-interval-ticks", 4));
        cancelOnMove = y.getBoolean("warmup.cancel-on-move", true);
        moveDistance = Math.max(0.05, y.getDouble("warmup.move-distance", 0.7));
        cancelOnDamage = y.getBoolean("warmup.cancel-on-damage", true);
        warmupBypass = y.getString("warmup.bypass-permission", "skrtp.bypass-warmup");
        cooldownSeconds = Math.max(0, y.getInt("cooldown.seconds", 60));
        cooldownBypass = y.getString("cooldown.bypass-permission", "skrtp.bypass-cooldown");
        cooldownPerWorld = y.getBoolean("cooldown.per-world", false);
        maxRetries = Math.max(1, y.getInt("teleport.max-retries", 3));
        resetFallDistance = y.getBoolean("teleport.reset-fall-distance", true);
        protectionSeconds = Math.max(0, y.getInt("teleport.protection-seconds", 5));
        // Names are upper-cased before lookup, so 'fall' matches FALL; an unknown name is warned
        // about and skipped, leaving the rest of the list in force.
        protectedCauses = EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
        for (String name : y.getStringList("teleport.protection-causes")) {
            try {
                protectedCauses.add(EntityDamageEvent.DamageCause.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException bad) {
                plugin.getLogger().warning("teleport.protection-causes: unknown damage cause '"
                        + name + "' - ignored.");
            }
        }
        menuEnabled = y.getBoolean("menu.enabled", true);
        defaultWorldKey = y.getString("menu.fallback-world", "");
        tuning = PoolTuning.from(y.getConfigurationSection("pool"));

        // Both maps are emptied before rebuilding, so disabled or deleted entries disappear.
        worlds.clear();
        pools.clear();

        ConfigurationSection section = y.getConfigurationSection("worlds");
        // Without a worlds section both maps stay empty, so tickPools returns at once and world()
        // finds nothing.
        if (section == null) {
            plugin.getLogger().severe("settings.yml has no 'worlds' section - /rtp has nowhere to send anyone.");
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection ws = section.getConfigurationSection(id);
            // Entries that are not sections, or that set enabled to false, are skipped; enabled
            // defaults to true.
            if (ws == null || !ws.getBoolean("enabled", true)) {
                continue;
            }
            // Keys are lowercased here and in world(), so 'Nether' and 'nether' resolve to the
            // same entry.
            RtpWorld world = RtpWorld.from(id.toLowerCase(Locale.ROOT), ws, plugin.getLogger());
            worlds.put(world.key(), world);
            // Every pool shares the one syncBudget, which survives reloads.
            pools.put(world.key(), new DestinationPool(plugin, world, syncBudget));

            // An unloaded world is still registered; begin and validate check world() each time
            // and deny with world-not-loaded until it loads.
            if (Bukkit.getWorld(world.worldName()) == null) {
                plugin.getLogger().warning("worlds." + id + ": world '" + world.worldName()
                        + "' is not loaded - /rtp " + id + " stays unavailable until it is.");
            }
        }
    }

    /**
     * Both timers first fire after one interval and then repeat at it; the countdown period comes
     * from warmup.check-interval-ticks.
     */
    void startTasks() {
        poolTask = Scheduler.timer(plugin, this::tickPools, tuning.intervalTicks(), tuning.intervalTicks());
        warmupTask = Scheduler.timer(plugin, this::tickWarmups, warmupTickTicks, warmupTickTicks);
    }

    /**
     * Cancels and nulls each task, so a second call does nothing.
     */
    void stopTasks() {
        if (poolTask != null) {
            poolTask.cancel();
            poolTask = null;
        }
        if (warmupTask != null) {
            warmupTask.cancel();
            warmupTask = null;
        }
    }

    /**
     * Drops pooled destinations, all pending countdowns and in-flight markers; protection entries
     * are left to expire in absorbArrivalDamage.
     */
    void discard() {
        for (DestinationPool pool : pools.values()) {
            pool.discardAll();
        }
        warmups.clear();
        inProgress.clear();
    }

    // ------------------------------------------------------------------ pools

    /**
     * One pass of the refill loop.
     *
     * <p>Every pool is visited, starting at {@link #nextPool}. A pool that throws
     * is logged once and the others are still refilled. When chunks are not read
     * asynchronously, the next pass starts after the last pool that refilled.</p>
     */
    private void tickPools() {
        // Copied to a list so pools can be visited by index, in config order.
        List<DestinationPool> list = new ArrayList<>(pools.values());
        if (list.isEmpty()) return;

        // floorMod keeps the start in range after a reload shrinks the list: nextPool 5 with 3
        // pools starts at index 2, then visits 0 and 1.
        int start = Math.floorMod(nextPool, list.size());
        for (int i = 0; i < list.size(); i++) {
            int index = (start + i) % list.size();
            DestinationPool pool = list.get(index);
            try {
                // When chunks are read synchronously, nextPool moves past the pool that refilled,
                // so the next pass starts after it; with async chunks it stays where it was.
                if (pool.tick(tuning) && !Chunks.async()) {
                    nextPool = (index + 1) % list.size();
                }
            } catch (Throwable t) {
                warnOnce("The destination pool threw while refilling. "
                        + "Teleports keep working; this pass was skipped.", t);
            }
        }
    }

    /**
     * Reports a fault, once.
     *
     * @param message   what went wrong
     * @param throwable the fault, kept in full
     */
    private void warnOnce(String message, Throwable throwable) {
        // The flag is never cleared in this class, so only the first fault of the service's life
        // is logged, whichever pool or countdown raised it.
        if (loggedFault) return;
        loggedFault = true;
        plugin.getLogger().warning(message);
        plugin.getLogger().warning("This is logged once. Report it with the trace below:");
        // The trace goes to standard error, not to the plugin logger.
        throwable.printStackTrace();
    }

    // ----------------------------------------------------------------- warmup

    private void tickWarmups() {
        // Runs on the timer; any throw goes to warnOnce so the repeating task keeps firing.
        try {
            if (warmups.isEmpty()) return;
            for (Map.Entry<UUID, Warmup> entry : warmups.entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player == null || !player.isOnline()) {
                    // Two-argument remove drops only this exact countdown, not one a later begin
                    // put in its place.
                    warmups.remove(entry.getKey(), entry.getValue());
                    continue;
                }
                Warmup warmup = entry.getValue();
                // Each check runs on the player's own scheduler, since it reads the player's
                // location and may start the teleport.
                Scheduler.atEntity(plugin, player, () -> tickWarmup(player, warmup));
            }
        } catch (Throwable t) {
            warnOnce("A teleport countdown threw. The countdown was dropped; the plugin keeps running.", t);
        }
    }

    /**
     * Runs on the player's thread. It checks for movement first, then teleports once the deadline
     * has passed, and otherwise announces a new whole second.
     */
    private void tickWarmup(Player player, Warmup warmup) {
        UUID id = player.getUniqueId();
        // It may have been cancelled an instant ago.
        if (warmups.get(id) != warmup) return;

        // Movement is checked before the deadline, so a player who moves during the final check is
        // cancelled, not teleported.
        if (cancelOnMove && hasMoved(player, warmup)) {
            warmups.remove(id, warmup);
            deny(player, "cancelled-move", Map.of());
            return;
        }

        long left = warmup.deadline - System.currentTimeMillis();
        if (left <= 0L) {
            // The countdown is removed before execute, so from here on busy stays true only
            // through inProgress.
            warmups.remove(id, warmup);
            execute(player, warmup.target);
            return;
        }

        // Seconds are rounded up: 4001 ms left gives 5 and 4000 gives 4, so the count reaches 1
        // and never shows 0.
        int seconds = (int) ((left + 999L) / 1000L);
        // A number is spoken only when it drops below the last one announced, so with several
        // checks per second each is announced once. With a 5-second warm-up, announced starts at 5
        // and the first new announcement is 4.
        if (seconds < warmup.announced) {
            warmup.announced = seconds;
            announce(player, warmup.target, seconds);
        }
    }

    /**
     * Changing world, or an origin whose world is gone, counts as movement. Otherwise squared
     * distances are compared, so 0.7 blocks becomes 0.49.
     */
    private boolean hasMoved(Player player, Warmup warmup) {
        Location now = player.getLocation();
        Location origin = warmup.origin;
        if (origin.getWorld() == null || !now.getWorld().equals(origin.getWorld())) return true;
        return now.distanceSquared(origin) > moveDistance * moveDistance;
    }

    // ----------------------------------------------------------------- starts

    /**
     * Starts a teleport: checks permissions, cooldown and funds, then runs the
     * warm-up or teleports at once.
     *
     * @param player the player
     * @param world  the destination
     */
    public void begin(Player player, RtpWorld world) {
        UUID id = player.getUniqueId();

        // Checks run in a fixed order and the first failure denies without touching any state:
        // permissions, loaded world, busy, queue, cooldown, then funds.
        if (!player.hasPermission(usePermission)) {
            deny(player, "no-permission", Map.of("permission", usePermission));
            return;
        }
        // An empty world permission opens the destination to everyone who holds the use
        // permission.
        if (!world.permission().isEmpty() && !player.hasPermission(world.permission())) {
            deny(player, "no-world-permission", Map.of(
                    "world", world.displayName(),
                    "color", world.colour(),
                    "permission", world.permission()));
            return;
        }
        if (world.world() == null) {
            deny(player, "world-not-loaded", Map.of("world", world.worldName()));
            return;
        }
        // A player with a countdown or a teleport under way cannot start a second one.
        if (warmups.containsKey(id) || inProgress.contains(id)) {
            deny(player, "already-teleporting", Map.of());
            return;
        }
        // The queue may be absent; when it is present, a player in a match is refused with the
        // same message.
        if (plugin.queue() != null && plugin.queue().inMatch(id)) {
            deny(player, "already-teleporting", Map.of());
            return;
        }

        // cooldownRemaining already returns 0 for bypass holders and when cooldowns are off.
        long cooldown = cooldownRemaining(player, world);
        if (cooldown > 0L) {
            deny(player, "cooldown", Map.of(
                    "seconds", String.valueOf(cooldown),
                    "time", Fmt.duration(cooldown)));
            return;
        }

        // Checked now, charged at arrival, so a player who cannot pay finds out
        // before the countdown.
        if (world.cost() > 0) {
            if (!plugin.money().available()) {
                deny(player, "no-economy", Map.of());
                return;
            }
            // Only the balance is compared here; nothing is debited until finishHere, so the
            // balance can change during the countdown.
            if (plugin.money().balance(player) < world.cost()) {
                deny(player, "not-enough-money", Map.of("cost", EconomyHook.format(world.cost())));
                return;
            }
        }

        // A zero warm-up, or the bypass permission, skips the countdown and teleports at once.
        if (warmupSeconds > 0 && !player.hasPermission(warmupBypass)) {
            // The deadline for 5 seconds started at time T is T+5000; the multiply uses long
            // arithmetic.
            warmups.put(id, new Warmup(world, player.getLocation().clone(),
                    System.currentTimeMillis() + warmupSeconds * 1000L, warmupSeconds));
            announce(player, world, warmupSeconds);
            return;
        }

        execute(player, world);
    }

    /**
     * Sends the chat line, the action-bar line and the countdown sound with the same placeholders.
     */
    private void announce(Player player, RtpWorld world, int seconds) {
        Map<String, String> values = Map.of(
                "seconds", String.valueOf(seconds),
                "world", world.displayName(),
                "color", world.colour());
        plugin.say(player, "countdown", values);
        actionBar(player, "countdown-actionbar", values);
        plugin.sounds().play(player, "countdown");
    }

    // ---------------------------------------------------------------- through

    private void execute(Player player, RtpWorld world) {
        // Marked before scheduling, so busy and begin treat the player as occupied while the
        // lookup waits.
        inProgress.add(player.getUniqueId());
        // Every teleport starts at try 0 on the global scheduler.
        Scheduler.global(plugin, () -> takeDestination(player, world, 0));
    }

    /**
     * Hands the player a destination from the pool, or requests one when the
     * pool has none ready.
     */
    private void takeDestination(Player player, RtpWorld world, int tryNumber) {
        // Pools can be replaced by a reload after a teleport began; a missing key ends the attempt
        // as world-not-loaded.
        DestinationPool pool = pools.get(world.key());
        if (pool == null) {
            fail(player, "world-not-loaded", Map.of("world", world.worldName()));
            return;
        }

        // A pooled destination skips the wait, but it still goes through validate because a stored
        // spot may no longer be safe.
        Destination ready = pool.take(tuning);
        if (ready != null) {
            validate(player, world, ready, tryNumber);
            return;
        }

        plugin.say(player, "searching", Map.of("world", world.displayName(), "color", world.colour()));
        // The request carries its deadline.
        pool.request(found -> {
            // A player who left gets nothing, and a found destination goes back into the pool
            // instead of being lost.
            if (!player.isOnline()) {
                if (found != null) {
                    pool.give(found);
                }
                inProgress.remove(player.getUniqueId());
                return;
            }
            // A null result means nothing was found by the deadline; fail releases the player.
            if (found == null) {
                fail(player, "no-destination", Map.of("world", world.displayName(), "color", world.colour()));
                return;
            }
            validate(player, world, found, tryNumber);
        }, System.currentTimeMillis() + tuning.requestTimeoutSeconds() * 1000L);
    }

    /**
     * Confirms a chunk still holds the place that was found, before the player is
     * sent into it.
     */
    private void validate(Player player, RtpWorld world, Destination destination, int tryNumber) {
        // The world can unload between finding and sending; that ends the teleport without a
        // retry.
        World bukkit = world.world();
        if (bukkit == null) {
            fail(player, "world-not-loaded", Map.of("world", world.worldName()));
            return;
        }

        // Chunks.lade is asked for the destination chunk, and only when its callback reports TRUE
        // is the column rechecked with SafeSpot.
        Chunks.lade(plugin, bukkit, destination.chunkX(), destination.chunkZ(), true, loaded -> {
            Location safe = null;
            try {
                // Boolean.TRUE.equals treats a null result like false.
                if (Boolean.TRUE.equals(loaded)) {
                    safe = SafeSpot.evaluate(bukkit, destination.x(), destination.z(), world);
                }
            } catch (RuntimeException ignored) {
                // treated the same as "no safe spot".
            }

            if (safe != null) {
                finish(player, world, safe);
                return;
            }

            // Retry on the global thread, or give up after maxRetries.
            try {
                // The retry runs on the global scheduler, where execute first started
                // takeDestination.
                Scheduler.global(plugin, () -> {
                    if (!player.isOnline()) {
                        inProgress.remove(player.getUniqueId());
                        return;
                    }
                    // tryNumber counts from 0, so maxRetries 3 allows tries 0, 1 and 2. After try
                    // 2, 3 < 3 is false and the player gets no-destination.
                    if (tryNumber + 1 < maxRetries) {
                        takeDestination(player, world, tryNumber + 1);
                    } else {
                        fail(player, "no-destination",
                                Map.of("world", world.displayName(), "color", world.colour()));
                    }
                });
            } catch (RuntimeException refused) {
                // The scheduler refused the task: release the player.
                inProgress.remove(player.getUniqueId());
            }
        });
    }

    // ------------------------------------------------------------------ arrive

    private void finish(Player player, RtpWorld world, Location found) {
        // Continues on the player's own thread.
        try {
            // Arrival needs the player's thread; if scheduling throws, the player is released with
            // no message.
            Scheduler.atEntity(plugin, player, () -> finishHere(player, world, found));
        } catch (RuntimeException refused) {
            // The scheduler refused the task: release the player.
            inProgress.remove(player.getUniqueId());
        }
    }

    /** The arrival itself, now on the player's thread. */
    private void finishHere(Player player, RtpWorld world, Location found) {
        UUID id = player.getUniqueId();

        // The player may have quit while the chunk was checked.
        if (!player.isOnline()) {
            inProgress.remove(id);
            return;
        }

        // Charged only now, once a safe spot was found.
        if (world.cost() > 0) {
            // The debit happens only after a safe spot is known, so a failed search never costs
            // money.
            EconomyHook.Booking charged = plugin.money().debit(player, world.cost());
            if (!charged.done()) {
                // No money was taken. Tell a refusal apart from a short balance.
                if (charged.refused()) {
                    // A refusal carries the economy's reason into the message; any other undone
                    // booking is reported as a short balance.
                    fail(player, "economy-refused", Map.of(
                            "reason", charged.reason(),
                            "cost", EconomyHook.format(world.cost())));
                } else {
                    fail(player, "not-enough-money", Map.of("cost", EconomyHook.format(world.cost())));
                }
                return;
            }
        }

        // A copy is changed so the found Location stays as it was; the player keeps their facing
        // and the view is levelled.
        Location target = found.clone();
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(0f);

        Teleports.nach(plugin, player, target, ok -> {
            // Cleared first so every outcome of the teleport frees the player.
            inProgress.remove(id);

            if (!Boolean.TRUE.equals(ok)) {
                // Refund the fee; if that fails too, tell the player why.
                if (world.cost() > 0) {
                    // The fee was debited above, so a failed teleport credits the same amount
                    // back.
                    EconomyHook.Booking returned = plugin.money().credit(player, world.cost());
                    if (!returned.done()) {
                        // A booking that is neither done nor refused is taken to mean the economy
                        // is gone, and it is also logged. A null reason is replaced in the
                        // player's message.
                        if (!returned.refused()) {
                            plugin.getLogger().warning("Could not refund the RTP fee of "
                                    + EconomyHook.format(world.cost()) + " to " + player.getName()
                                    + " - no economy is connected any more.");
                        }
                        deny(player, "refund-refused", Map.of(
                                "reason", returned.reason() == null ? "no economy is connected" : returned.reason(),
                                "cost", EconomyHook.format(world.cost()),
                                "world", world.displayName()));
                        return;
                    }
                }
                deny(player, "teleport-failed", Map.of("world", world.displayName()));
                return;
            }

            // The cooldown starts only after a successful arrival, so failed or cancelled
            // teleports leave the player free to try again.
            startCooldown(player, world);
            plugin.store().addJump(id);

            if (resetFallDistance) {
                player.setFallDistance(0f);
            }
            // No entry is stored when no causes are configured, since absorbArrivalDamage could
            // never match.
            if (protectionSeconds > 0 && !protectedCauses.isEmpty()) {
                // With 5 seconds of protection starting at time T, T+5000 is stored.
                protection.put(id, System.currentTimeMillis() + protectionSeconds * 1000L);
            }

            plugin.say(player, "teleported", Map.of(
                    "world", world.displayName(),
                    "color", world.colour(),
                    "x", String.valueOf(target.getBlockX()),
                    "y", String.valueOf(target.getBlockY()),
                    "z", String.valueOf(target.getBlockZ()),
                    "cost", EconomyHook.format(world.cost())));
            plugin.sounds().play(player, "teleport");
        });
    }

    /**
     * fail is deny plus release from inProgress, used on the paths after execute; deny alone is
     * used before it.
     */
    private void fail(Player player, String messageKey, Map<String, String> values) {
        inProgress.remove(player.getUniqueId());
        deny(player, messageKey, values);
    }

    private void deny(Player player, String messageKey, Map<String, String> values) {
        plugin.say(player, messageKey, values);
        plugin.sounds().play(player, "denied");
    }

    private void actionBar(Player player, String messageKey, Map<String, String> values) {
        // Read straight from messages.<key> in settings.yml; an empty or missing entry sends no
        // action bar.
        String raw = plugin.settings().yaml().getString("messages." + messageKey, "");
        if (raw == null || raw.isEmpty()) return;
        Text.actionBar(player, Text.apply(raw, values));
    }

    // --------------------------------------------------------------- cooldown

    /**
     * Seconds until the player may next be teleported to a destination — {@code 0}
     * when they may now.
     *
     * @param player the player
     * @param world  the destination
     * @return seconds, {@code 0} when off cooldown
     */
    public long cooldownRemaining(Player player, RtpWorld world) {
        // Returns 0 when cooldowns are off or bypassed; otherwise it rounds up to whole seconds,
        // so 1 ms left reports 1.
        if (cooldownSeconds <= 0 || player.hasPermission(cooldownBypass)) {
            return 0L;
        }
        // cooldownKey gives the destination key only when per-world cooldowns are on, and null for
        // every destination otherwise.
        long cooledUntil = plugin.store().cooldownUntil(player.getUniqueId(), cooldownKey(world));
        long remaining = cooledUntil - System.currentTimeMillis();
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    private void startCooldown(Player player, RtpWorld world) {
        if (cooldownSeconds <= 0) return;
        plugin.store().setCooldownUntil(player.getUniqueId(), cooldownKey(world),
                System.currentTimeMillis() + cooldownSeconds * 1000L);
    }

    /**
     * The same key is used for reading and for writing, so the per-world setting must match
     * between the two.
     */
    private String cooldownKey(RtpWorld world) {
        return cooldownPerWorld ? world.key() : null;
    }

    // ----------------------------------------------------------------- events

    /**
     * Drops the warm-up, teleport and protection state of a player who went
     * offline.
     *
     * @param id the player
     */
    void onQuit(UUID id) {
        // Clears all three maps so a rejoin starts clean; a pending pool request later finds the
        // player offline and releases them too.
        warmups.remove(id);
        inProgress.remove(id);
        protection.remove(id);
    }

    /**
     * Whether damage of this cause is absorbed because the player has just
     * arrived.
     *
     * @param id    the player
     * @param cause the damage cause
     * @return {@code true} when the damage must be cancelled
     */
    boolean absorbArrivalDamage(UUID id, EntityDamageEvent.DamageCause cause) {
        // An expired deadline is removed with a two-argument remove, so a newer deadline stored in
        // the meantime survives.
        Long until = protection.get(id);
        if (until == null) return false;
        if (until <= System.currentTimeMillis()) {
            protection.remove(id, until);
            return false;
        }
        // Within the window only the configured causes are absorbed; other damage passes through
        // without ending the window.
        return protectedCauses.contains(cause);
    }

    /**
     * Called when the player is damaged; cancels a running warm-up when
     * {@link #cancelOnDamage} is set.
     *
     * @param player the player
     */
    void onDamaged(Player player) {
        // remove also serves as the check, so a player without a countdown gets no message.
        if (!cancelOnDamage) return;
        if (warmups.remove(player.getUniqueId()) != null) {
            deny(player, "cancelled-damage", Map.of());
        }
    }

    // ----------------------------------------------------------------- access

    /**
     * @param key destination key, case-insensitive
     * @return the destination, or {@code null}
     */
    public RtpWorld world(String key) {
        // Looks up by lowercased key first, then by the world's own name ignoring case; null and
        // empty keys give null.
        if (key == null || key.isEmpty()) return null;
        RtpWorld found = worlds.get(key.toLowerCase(Locale.ROOT));
        if (found != null) return found;
        // accept the raw world name too.
        for (RtpWorld w : worlds.values()) {
            if (w.worldName().equalsIgnoreCase(key)) return w;
        }
        return null;
    }

    /**
     * @return every configured destination
     */
    public Collection<RtpWorld> worlds() {
        // Returns the map's live values view, in config order.
        return worlds.values();
    }

    /**
     * Destinations a player can actually use.
     *
     * @param player the player
     * @return keys
     */
    public List<String> availableKeys(Player player) {
        // Filters by the per-destination permission only; the general use permission and whether
        // the world is loaded are not checked here.
        List<String> out = new ArrayList<>();
        for (RtpWorld world : worlds.values()) {
            if (world.permission().isEmpty() || player.hasPermission(world.permission())) {
                out.add(world.key());
            }
        }
        return out;
    }

    /**
     * @return whether {@code /rtp} opens a menu
     */
    public boolean menuEnabled() {
        return menuEnabled;
    }

    /**
     * @param id the player
     * @return true while a warm-up or teleport is running
     */
    public boolean busy(UUID id) {
        // The same test begin uses to refuse a second teleport.
        return warmups.containsKey(id) || inProgress.contains(id);
    }

    /**
     * @param id the player
     * @return seconds left of the warm-up, {@code 0} when none is running
     */
    public int warmupSecondsLeft(UUID id) {
        Warmup warmup = warmups.get(id);
        if (warmup == null) return 0;
        long left = warmup.deadline - System.currentTimeMillis();
        // Rounded up like the countdown, so it matches the seconds shown to the player.
        return left <= 0L ? 0 : (int) ((left + 999L) / 1000L);
    }

    /**
     * The configured fallback destination, else the first one.
     *
     * @return the destination, or {@code null} when there is none
     */
    public RtpWorld fallbackWorld() {
        // An unset fallback, empty by default, resolves to null through world(), which leaves the
        // first configured destination.
        RtpWorld configured = world(defaultWorldKey);
        if (configured != null) return configured;
        return worlds.isEmpty() ? null : worlds.values().iterator().next();
    }

    /**
     * @param key destination key
     * @return its pool, or {@code null}
     */
    DestinationPool pool(String key) {
        // The key must already be lowercase; unlike world(), this does no case folding.
        return pools.get(key);
    }

    /**
     * @return the tuning in force
     */
    PoolTuning tuning() {
        // Null until load has run once.
        return tuning;
    }
}
