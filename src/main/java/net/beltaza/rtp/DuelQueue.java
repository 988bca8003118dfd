/*
 * Forms groups of a configured size from players waiting per world, counts each group down, then
 * teleports every member to one spot of a validated group of locations. Joins, leaves and quits
 * are handed to the global scheduler, which puts players into a per-world deque; when a deque
 * reaches the required size, startMatch moves that many from its head into a Match while a
 * destination search runs asynchronously. A repeating tick sends waiting action bars and drives
 * each match through countdown, waiting for the destination, and finish, which schedules one
 * teleport per online member on that member's entity thread. waiting mirrors queueOf and matches
 * mirrors matchOf, abort and finish clear both, and open menus are refreshed after every change.
 */
package net.beltaza.rtp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.beltaza.rtp.lib.platform.Players;
import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.platform.Teleports;
import net.beltaza.rtp.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class DuelQueue {

    private final RtpPlugin plugin;

    /**
     * State of one formed group. deadline is the end of the countdown in epoch millis; announced
     * holds the last second count shown and starts one above the countdown so the first tick
     * always announces. destination is filled by the search callback, destinationFailed when that
     * yields null, and finished or cancelled stop late ticks and callbacks from acting on an ended
     * match.
     */
    private static final class Match {
        private final String worldKey;
        private final List<UUID> members;
        private final long deadline;
        private int announced;
        private List<Location> destination;
        private boolean destinationFailed;
        private boolean waitMessageSent;
        private boolean finished;
        private boolean cancelled;

        private Match(String worldKey, List<UUID> members, long deadline, int announced) {
            this.worldKey = worldKey;
            this.members = members;
            this.deadline = deadline;
            this.announced = announced;
        }
    }

    /**
     * Per world key, the FIFO of waiting players; a key is removed once its deque empties, and
     * queueOf is the reverse index, so a player sits in at most one queue.
     */
    private final Map<String, ConcurrentLinkedDeque<UUID>> waiting = new ConcurrentHashMap<>();
    private final Map<UUID, String> queueOf = new ConcurrentHashMap<>();
    /**
     * matches is iterated by tick over a copy; matchOf maps each member to its match, and a
     * matched player has already been removed from queueOf.
     */
    private final List<Match> matches = new CopyOnWriteArrayList<>();
    private final Map<UUID, Match> matchOf = new ConcurrentHashMap<>();
    /**
     * Time of each joiner's last broadcast, pruned in broadcast once it holds over 256 entries and
     * cleared on quit.
     */
    private final Map<UUID, Long> lastBroadcast = new ConcurrentHashMap<>();
    private final Set<QueueMenu> openMenus = ConcurrentHashMap.newKeySet();

    /**
     * Handle of the repeating tick, null while no timer runs.
     */
    private Scheduler.Task task;
    /**
     * Epoch millis of the next waiting action bar; starting at 0 lets the first tick with waiting
     * players send at once.
     */
    private long nextActionBar;

    private boolean enabled;
    private String prefix;
    private String permission;
    private int required;
    private int countdownSeconds;
    private int destinationRetries;
    private boolean resetFallDistance;

    private int joinCooldownSeconds;
    private String joinCooldownBypass;
    private boolean allowLeaveDuringCountdown;
    private boolean requeueOnAbort;
    private boolean requeueOnFailedDestination;
    private String keepInventoryHint;
    private int tickInterval;
    private long actionBarIntervalMillis;

    private boolean menuEnabled;

    private int titleFadeIn;
    private int titleStay;
    private int titleFadeOut;

    private boolean broadcastEnabled;
    private boolean broadcastOnlyFirst;
    private boolean broadcastExcludeJoiner;
    private String broadcastPermission;
    private long broadcastCooldownMillis;
    private String broadcastCommand;

    DuelQueue(RtpPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads and clamps all queue settings, then drops queues whose world key no longer resolves,
     * telling those players why.
     */
    void load() {
        YamlConfiguration yaml = plugin.settings().yaml();
        enabled = yaml.getBoolean("queue.enabled", true);
        prefix = yaml.getString("queue.prefix", "");
        permission = yaml.getString("queue.permission", "skrtp.queue");
        // Group size is held within 2 to 50, so a configured 1 becomes 2 and 80 becomes 50.
        required = Math.max(2, Math.min(50, yaml.getInt("queue.required-players", 2)));
        countdownSeconds = Math.max(0, yaml.getInt("queue.countdown-seconds", 3));
        destinationRetries = Math.max(1, yaml.getInt("queue.destination-retries", 3));
        resetFallDistance = yaml.getBoolean("queue.reset-fall-distance", true);
        joinCooldownSeconds = Math.max(0, yaml.getInt("queue.join-cooldown-seconds", 0));
        joinCooldownBypass = yaml.getString("queue.join-cooldown-bypass-permission", "skrtp.queue.bypass-cooldown");
        allowLeaveDuringCountdown = yaml.getBoolean("queue.allow-leave-during-countdown", false);
        requeueOnAbort = yaml.getBoolean("queue.requeue-on-abort", true);
        requeueOnFailedDestination = yaml.getBoolean("queue.requeue-on-failed-destination", false);
        keepInventoryHint = yaml.getString("queue.keep-inventory-hint", "");
        tickInterval = Math.max(1, yaml.getInt("queue.tick-interval-ticks", 5));
        // Converts game ticks to millis at 50 ms per tick, so the default 20 gives 1000 ms between
        // action bars.
        actionBarIntervalMillis = Math.max(1, yaml.getInt("queue.actionbar-interval-ticks", 20)) * 50L;
        menuEnabled = yaml.getBoolean("queue.menu.enabled", true);
        titleFadeIn = Math.max(0, yaml.getInt("queue.title.fade-in-ticks", 5));
        titleStay = Math.max(0, yaml.getInt("queue.title.stay-ticks", 40));
        titleFadeOut = Math.max(0, yaml.getInt("queue.title.fade-out-ticks", 10));

        broadcastEnabled = yaml.getBoolean("queue.broadcast.enabled", true);
        broadcastOnlyFirst = yaml.getBoolean("queue.broadcast.only-when-first", true);
        broadcastExcludeJoiner = yaml.getBoolean("queue.broadcast.exclude-joiner", true);
        broadcastPermission = yaml.getString("queue.broadcast.receiver-permission", "");
        // Seconds to millis, so the default 30 gives 30000.
        broadcastCooldownMillis = Math.max(0, yaml.getInt("queue.broadcast.cooldown-seconds", 30)) * 1000L;
        broadcastCommand = yaml.getString("queue.broadcast.click-command", "/rtpqueue %key%");

        // An explicit iterator allows removing map entries while walking them; each queued player
        // is unlinked from queueOf first, and tell ignores the null that Bukkit.getPlayer gives
        // for offline players.
        Iterator<Map.Entry<String, ConcurrentLinkedDeque<UUID>>> iterator = waiting.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConcurrentLinkedDeque<UUID>> entry = iterator.next();
            RtpWorld world = plugin.service().world(entry.getKey());
            if (world != null) continue;

            for (UUID uuid : entry.getValue()) {
                queueOf.remove(uuid);
                tell(Bukkit.getPlayer(uuid), "queue-world-gone", Map.of("world", entry.getKey()));
            }
            iterator.remove();
        }
        refreshMenus();
    }

    /**
     * Nothing is scheduled while the queue is disabled; the first run and the period are both
     * tickInterval ticks.
     */
    void startTasks() {
        if (!enabled) return;
        task = Scheduler.timer(plugin, this::tick, tickInterval, tickInterval);
    }

    /**
     * Cancels the timer, then aborts every running match without requeueing; a copy is walked
     * because abort removes from matches.
     */
    void stopTasks() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        for (Match match : new ArrayList<>(matches)) {
            abort(match, "queue-aborted-reload", Map.of(), false);
        }
    }

    boolean enabled() { return enabled; }
    boolean menuEnabled() { return menuEnabled; }
    int required() { return required; }
    String keepInventoryHint() { return keepInventoryHint; }

    /**
     * All queue mutation is routed through the global scheduler, so joinHier and the other
     * handlers run one at a time.
     */
    void join(Player player, RtpWorld world) {
        Scheduler.global(plugin, () -> joinHier(player, world));
    }

    /**
     * Checks run in a fixed order: matched players are locked out before the busy check, and
     * joining the world one is already queued for toggles into a leave before the cooldown check,
     * so leaving never waits on a cooldown. A player queued elsewhere is moved to this world.
     */
    private void joinHier(Player player, RtpWorld world) {
        UUID uuid = player.getUniqueId();
        if (!player.isOnline()) return;

        if (!enabled) {
            deny(player, "queue-disabled", Map.of());
            return;
        }

        // An empty permission string disables this check; the world permission below works the
        // same way.
        if (!permission.isEmpty() && !player.hasPermission(permission)) {
            deny(player, "queue-no-permission", Map.of("permission", permission));
            return;
        }

        if (!world.permission().isEmpty() && !player.hasPermission(world.permission())) {
            deny(player, "queue-no-world-permission",
                    Map.of("world", world.displayName(), "color", world.colour(), "permission", world.permission()));
            return;
        }

        if (world.world() == null) {
            deny(player, "queue-world-not-loaded", Map.of("world", world.worldName()));
            return;
        }

        if (matchOf.containsKey(uuid)) {
            deny(player, "queue-locked", Map.of());
            return;
        }

        if (plugin.service().busy(uuid)) {
            deny(player, "queue-busy", Map.of());
            return;
        }

        String currentKey = queueOf.get(uuid);
        if (world.key().equals(currentKey)) {
            leaveHier(player, false);
            return;
        }

        long cooldown = joinCooldownRemaining(player);
        if (cooldown > 0) {
            deny(player, "queue-cooldown", Map.of("seconds", String.valueOf(cooldown), "time", Fmt.duration(cooldown)));
            return;
        }

        // The old queue is left before the new one is joined, keeping the one-queue-per-player
        // rule.
        if (currentKey != null) {
            removeFromQueue(uuid);
            tell(player, "queue-switched",
                    Map.of("from", currentKey, "world", world.displayName(), "color", world.colour(), "key", world.key()));
        }

        // The deque is created on the first join for a world and removed again by removeFromQueue
        // or startMatch when it empties.
        ConcurrentLinkedDeque<UUID> list = waiting.computeIfAbsent(world.key(), key -> new ConcurrentLinkedDeque<>());
        list.addLast(uuid);
        queueOf.put(uuid, world.key());

        Map<String, String> values = queueValues(world, list.size());
        tell(player, "queue-joined", values);
        title(player, values);
        plugin.sounds().play(player, "queue-join");

        // With only-when-first set, a broadcast goes out only when this join makes the queue size
        // 1.
        if (broadcastEnabled && (!broadcastOnlyFirst || list.size() == 1)) {
            broadcast(player, world, list.size());
        }

        // startMatch takes the first required entries, so with others ahead this joiner may stay
        // waiting.
        if (list.size() >= required) {
            startMatch(world);
        }
        refreshMenus();
    }

    void leave(Player player, boolean silent) {
        Scheduler.global(plugin, () -> leaveHier(player, silent));
    }

    /**
     * A matched player may leave only when allowLeaveDuringCountdown is set, and is then dropped
     * from the match, which can abort it for the rest. silent suppresses only the denial messages,
     * not the confirmation.
     */
    private void leaveHier(Player player, boolean silent) {
        UUID uuid = player.getUniqueId();

        if (matchOf.containsKey(uuid) && !allowLeaveDuringCountdown) {
            if (!silent) deny(player, "queue-locked", Map.of());
            return;
        }

        Match match = matchOf.get(uuid);
        if (match != null) {
            dropFromMatch(match, uuid, player.getName());
            tell(player, "queue-left-match", Map.of());
            plugin.sounds().play(player, "queue-leave");
            refreshMenus();
            return;
        }

        String key = queueOf.get(uuid);
        if (key == null) {
            if (!silent) deny(player, "queue-not-queued", Map.of());
            return;
        }

        removeFromQueue(uuid);
        RtpWorld world = plugin.service().world(key);
        // If the world key no longer resolves, minimal values with a white colour code are used;
        // otherwise queued(key) is read after removal, so the count excludes the leaver.
        tell(player, "queue-left",
                world == null ? Map.of("world", key, "color", "&f", "key", key) : queueValues(world, queued(key)));
        plugin.sounds().play(player, "queue-leave");
        refreshMenus();
    }

    /**
     * toggleMute returns the new state, which picks both the message and the sound.
     */
    void toggleBroadcast(Player player) {
        boolean muted = plugin.store().toggleMute(player.getUniqueId());
        tell(player, muted ? "queue-mute-on" : "queue-mute-off", Map.of());
        plugin.sounds().play(player, muted ? "queue-mute-on" : "queue-mute-off");
    }

    boolean isMuted(UUID uuid) {
        return plugin.store().muted(uuid);
    }

    /**
     * The name is passed in because the player object may already be gone; dropping from the match
     * comes first so an abort can requeue the others, then the queue entry and broadcast cooldown
     * are cleared.
     */
    void onQuit(UUID uuid, String name) {
        Scheduler.global(plugin, () -> {
            Match match = matchOf.get(uuid);
            if (match != null) dropFromMatch(match, uuid, name);
            removeFromQueue(uuid);
            lastBroadcast.remove(uuid);
            refreshMenus();
        });
    }

    /**
     * Removes the player from both indexes; the two-argument remove deletes the map entry only if
     * it still holds this same empty deque.
     */
    private void removeFromQueue(UUID uuid) {
        String key = queueOf.remove(uuid);
        if (key == null) return;

        ConcurrentLinkedDeque<UUID> list = waiting.get(key);
        if (list == null) return;

        list.remove(uuid);
        if (list.isEmpty()) waiting.remove(key, list);
    }

    /**
     * Polls up to required players from the head, skipping offline ones silently and busy ones
     * with a message; both lose their place. If too few remain, the polled players go back to the
     * head and no match forms.
     */
    private void startMatch(RtpWorld world) {
        ConcurrentLinkedDeque<UUID> list = waiting.get(world.key());
        if (list == null) return;

        List<UUID> members = new ArrayList<>(required);
        while (members.size() < required && !list.isEmpty()) {
            UUID uuid = list.pollFirst();
            if (uuid == null) break;

            queueOf.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;

            if (plugin.service().busy(uuid)) {
                tell(player, "queue-busy", Map.of());
                continue;
            }
            members.add(uuid);
        }
        // Empty deques are removed so waiting only holds worlds with players.
        if (list.isEmpty()) waiting.remove(world.key(), list);

        if (members.size() < required) {
            // Re-adding at the head in reverse restores order: with A and B polled, B is added
            // first and then A, giving A, B at the front.
            for (int i = members.size() - 1; i >= 0; i--) {
                UUID uuid = members.get(i);
                waiting.computeIfAbsent(world.key(), key -> new ConcurrentLinkedDeque<>()).addFirst(uuid);
                queueOf.put(uuid, world.key());
            }
            return;
        }

        // With a countdown of 3, deadline is now plus 3000 ms and announced is 4, so the first
        // tick, seeing 3 seconds left, announces 3.
        Match match = new Match(world.key(), members, System.currentTimeMillis() + countdownSeconds * 1000L, countdownSeconds + 1);
        matches.add(match);
        for (UUID uuid : members) matchOf.put(uuid, match);

        for (UUID uuid : members) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) continue;
            tell(player, "queue-matched", matchValues(match, world, countdownSeconds));
            plugin.sounds().play(player, "queue-matched");
        }

        // The search runs during the countdown; a result for a cancelled match is ignored, and a
        // failed search aborts the match at once instead of waiting for the deadline.
        findDestination(world, 0, spots -> {
            if (match.cancelled) return;
            match.destination = spots;
            match.destinationFailed = spots == null;
            if (match.destinationFailed) failMatch(match);
        });
    }

    /**
     * Marks the match cancelled so a pending search result is dropped, unlinks every member and
     * tells them. With requeue, online members go back to the head of their world's queue;
     * addFirst in member order reverses them, so members A, B end up as B, A. Clearing members
     * makes later drops see an empty match, and a new match starts at once if enough players wait.
     */
    private void abort(Match match, String key, Map<String, String> values, boolean requeue) {
        match.cancelled = true;
        matches.remove(match);

        boolean requeued = false;
        for (UUID uuid : match.members) {
            matchOf.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                tell(player, key, values);
                plugin.sounds().play(player, "queue-aborted");
            }
            if (requeue && player != null && player.isOnline()) {
                waiting.computeIfAbsent(match.worldKey, worldKey -> new ConcurrentLinkedDeque<>()).addFirst(uuid);
                queueOf.put(uuid, match.worldKey);
                requeued = true;
            }
        }
        match.members.clear();

        if (requeued) {
            RtpWorld world = plugin.service().world(match.worldKey);
            ConcurrentLinkedDeque<UUID> list = waiting.get(match.worldKey);
            if (world != null && list != null && list.size() >= required) startMatch(world);
        }
        refreshMenus();
    }

    /**
     * Whether members are requeued follows requeueOnFailedDestination; a missing world falls back
     * to the raw key and a white colour code.
     */
    private void failMatch(Match match) {
        RtpWorld world = plugin.service().world(match.worldKey);
        abort(match, "queue-no-destination",
                world == null ? Map.of("world", match.worldKey, "color", "&f")
                        : Map.of("world", world.displayName(), "color", world.colour()),
                requeueOnFailedDestination);
    }

    /**
     * A match that has not finished is aborted as soon as fewer than required members remain; with
     * a size of 2, one quit aborts it and names the leaver.
     */
    private void dropFromMatch(Match match, UUID uuid, String name) {
        match.members.remove(uuid);
        matchOf.remove(uuid);
        if (!match.finished && match.members.size() < required) {
            abort(match, "queue-aborted", Map.of("player", name), requeueOnAbort);
        }
    }

    /**
     * Action bars are throttled by actionBarIntervalMillis independently of the tick period;
     * matches are walked over a copy because tickMatch may abort or finish them.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        if (!waiting.isEmpty() && now >= nextActionBar) {
            nextActionBar = now + actionBarIntervalMillis;
            sendWaitingActionBars();
        }

        if (matches.isEmpty()) return;
        for (Match match : new ArrayList<>(matches)) tickMatch(match, now);
    }

    /**
     * Each queue's values are built once and sent to every waiting player who is online.
     */
    private void sendWaitingActionBars() {
        for (Map.Entry<String, ConcurrentLinkedDeque<UUID>> entry : waiting.entrySet()) {
            RtpWorld world = plugin.service().world(entry.getKey());
            if (world == null) continue;
            Map<String, String> values = queueValues(world, entry.getValue().size());
            for (UUID uuid : entry.getValue()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) actionBar(player, "queue-actionbar", values);
            }
        }
    }

    /**
     * Drives one match: abort if its world is gone, announce during the countdown, and after the
     * deadline fail it, send the searching message once, or finish once a destination exists.
     */
    private void tickMatch(Match match, long now) {
        if (match.cancelled || match.finished) return;

        RtpWorld world = plugin.service().world(match.worldKey);
        if (world == null) {
            abort(match, "queue-world-not-loaded", Map.of("world", match.worldKey), false);
            return;
        }

        long millisLeft = match.deadline - now;
        if (millisLeft > 0) {
            // Seconds are rounded up, so 2001 ms left shows 3 and 1 ms shows 1; an announcement is
            // sent only when this drops below the last shown value.
            int seconds = (int) ((millisLeft + 999L) / 1000L);
            if (seconds < match.announced) {
                match.announced = seconds;
                announce(match, world, seconds);
            }
            return;
        }

        if (match.destinationFailed) {
            failMatch(match);
            return;
        }

        // With a countdown of 0 this is the usual path: players wait here, told once, until the
        // search callback sets the destination.
        if (match.destination == null) {
            if (!match.waitMessageSent) {
                match.waitMessageSent = true;
                for (Player player : online(match)) {
                    tell(player, "queue-searching", Map.of("world", world.displayName(), "color", world.colour()));
                }
            }
            return;
        }
        finish(match, world);
    }

    /**
     * Each online member gets the same countdown chat line, action bar and sound.
     */
    private void announce(Match match, RtpWorld world, int seconds) {
        Map<String, String> values = matchValues(match, world, seconds);
        for (Player player : online(match)) {
            tell(player, "queue-countdown", values);
            actionBar(player, "queue-countdown-actionbar", values);
            plugin.sounds().play(player, "queue-countdown");
        }
    }

    /**
     * finished is set first so later drops cannot abort; opponent names and the member count are
     * taken before members is cleared, since opponents reads the member list. size counts every
     * member at finish, offline ones included. A RuntimeException while scheduling a teleport is
     * logged at fine level and that player is skipped.
     */
    private void finish(Match match, RtpWorld world) {
        match.finished = true;
        matches.remove(match);

        List<Player> players = online(match);
        int size = match.members.size();
        Map<UUID, String> names = new HashMap<>();
        for (Player player : players) names.put(player.getUniqueId(), opponents(match, player.getUniqueId()));
        for (UUID uuid : match.members) matchOf.remove(uuid);
        match.members.clear();

        int index = 0;
        for (Player player : players) {
            // Spots are handed out by position among the online members, at most required of them,
            // which is the group size asked of DuelSpots.findGroup.
            Location destination = match.destination.get(index++);
            String opponents = names.getOrDefault(player.getUniqueId(), "");

            try {
                Scheduler.atEntity(plugin, player, () -> teleportiere(player, world, destination, opponents, size));
            } catch (RuntimeException ex) {
                plugin.getLogger().fine("Duell-Teleport verworfen: " + ex);
            }
        }
        refreshMenus();
    }

    /**
     * Clones the spot so the shared list is untouched, keeps the player's facing and levels the
     * view. Only a successful teleport resets fall distance, starts the join cooldown and counts a
     * jump.
     */
    private void teleportiere(Player player, RtpWorld world, Location destination, String opponents, int size) {
        if (!player.isOnline()) return;

        Location loc = destination.clone();
        loc.setYaw(player.getLocation().getYaw());
        loc.setPitch(0);

        Teleports.nach(plugin, player, loc, ok -> {
            // The callback can run after the player has quit, so online status is checked again.
            if (!player.isOnline()) return;
            if (!Boolean.TRUE.equals(ok)) {
                tell(player, "queue-teleport-failed", Map.of("world", world.displayName(), "color", world.colour()));
                plugin.sounds().play(player, "denied");
                return;
            }

            if (resetFallDistance) player.setFallDistance(0);
            startJoinCooldown(player);
            plugin.store().addJump(player.getUniqueId());

            tell(player, "queue-teleported", Map.of(
                    "world", world.displayName(),
                    "color", world.colour(),
                    "key", world.key(),
                    "x", String.valueOf(loc.getBlockX()),
                    "y", String.valueOf(loc.getBlockY()),
                    "z", String.valueOf(loc.getBlockZ()),
                    "opponents", opponents,
                    "players", String.valueOf(size)));
            plugin.sounds().play(player, "queue-teleport");
        });
    }

    /**
     * Takes a ready spot from the world's pool or else requests one that expires after the tuned
     * timeout; a missing pool or a null spot ends the search with null and no further attempt.
     */
    private void findDestination(RtpWorld world, int attempt, Consumer<List<Location>> callback) {
        DestinationPool pool = plugin.service().pool(world.key());
        if (pool == null) {
            callback.accept(null);
            return;
        }

        PoolTuning tuning = plugin.service().tuning();
        Destination taken = pool.take(tuning);
        if (taken != null) {
            validate(world, taken, attempt, callback);
            return;
        }

        pool.request(spot -> {
            if (spot == null) {
                callback.accept(null);
                return;
            }
            validate(world, spot, attempt, callback);
        }, System.currentTimeMillis() + tuning.requestTimeoutSeconds() * 1000L);
    }

    /**
     * Asks DuelSpots.findGroup for required spots around the candidate; on failure a fresh
     * candidate is tried until attempt + 1 reaches destinationRetries, so a value of 3 tries
     * attempts 0, 1 and 2.
     */
    private void validate(RtpWorld world, Destination destination, int attempt, Consumer<List<Location>> callback) {
        World bukkitWorld = world.world();
        if (bukkitWorld == null) {
            callback.accept(null);
            return;
        }

        DuelSpots.findGroup(plugin, bukkitWorld, destination, world, required, spots -> {
            if (spots != null) {
                callback.accept(spots);
            } else if (attempt + 1 < destinationRetries) {
                findDestination(world, attempt + 1, callback);
            } else {
                callback.accept(null);
            }
        });
    }

    /**
     * The joiner's cooldown timestamp is stored before the messages are checked, so the cooldown
     * starts even when nothing is configured to send. Pruning removes only entries older than the
     * cooldown.
     */
    private void broadcast(Player joiner, RtpWorld world, int queued) {
        long now = System.currentTimeMillis();
        Long last = lastBroadcast.get(joiner.getUniqueId());
        if (last != null && now - last < broadcastCooldownMillis) return;
        lastBroadcast.put(joiner.getUniqueId(), now);
        if (lastBroadcast.size() > 256) {
            lastBroadcast.values().removeIf(value -> now - value > broadcastCooldownMillis);
        }

        YamlConfiguration yaml = plugin.settings().yaml();
        List<String> lines = yaml.getStringList("messages.queue-broadcast");
        String clickLabel = yaml.getString("messages.queue-broadcast-click", "");
        String hover = yaml.getString("messages.queue-broadcast-click-hover", "");
        if (lines.isEmpty() && (clickLabel == null || clickLabel.isEmpty())) return;

        Map<String, String> values = queueValues(world, queued);
        // queueValues returns a fresh mutable map, so the joiner's name can be added.
        values.put("player", joiner.getName());

        List<String> rendered = new ArrayList<>(lines.size());
        // Lines are rendered once and the same strings are sent to every receiver.
        for (String line : lines) rendered.add(Text.chat(Text.apply(line, values)));
        String command = Text.apply(broadcastCommand, values);
        String clickText = clickLabel == null || clickLabel.isEmpty() ? null : Text.apply(clickLabel, values);
        String hoverText = hover == null || hover.isEmpty() ? null : Text.apply(hover, values);

        // Receivers are skipped when they are the excluded joiner, have muted broadcasts, or lack
        // a configured receiver permission.
        Players.each(plugin, receiver -> {
            if (broadcastExcludeJoiner && receiver.getUniqueId().equals(joiner.getUniqueId())) return;
            if (isMuted(receiver.getUniqueId())) return;
            if (!broadcastPermission.isEmpty() && !receiver.hasPermission(broadcastPermission)) return;

            for (String line : rendered) receiver.sendMessage(line);
            if (clickText != null) Text.sendClickable(receiver, clickText, command, hoverText);
            plugin.sounds().play(receiver, "queue-broadcast");
        });
    }

    /**
     * Returns whole seconds rounded up, so 1500 ms left gives 2; 0 when cooldowns are off, the
     * player holds the bypass permission, or the time has passed.
     */
    long joinCooldownRemaining(Player player) {
        if (joinCooldownSeconds <= 0 || player.hasPermission(joinCooldownBypass)) return 0;
        long millis = plugin.store().queueCooldownUntil(player.getUniqueId()) - System.currentTimeMillis();
        return millis <= 0 ? 0 : (millis + 999L) / 1000L;
    }

    /**
     * Stored in the store as an absolute epoch millis end time, which joinCooldownRemaining
     * compares against the clock.
     */
    private void startJoinCooldown(Player player) {
        if (joinCooldownSeconds <= 0) return;
        plugin.store().setQueueCooldownUntil(player.getUniqueId(), System.currentTimeMillis() + joinCooldownSeconds * 1000L);
    }

    int queued(String worldKey) {
        ConcurrentLinkedDeque<UUID> list = waiting.get(worldKey);
        return list == null ? 0 : list.size();
    }

    /**
     * Sums all per-world queues; matched players are not counted since they left the queues.
     */
    int queuedTotal() {
        int total = 0;
        for (ConcurrentLinkedDeque<UUID> list : waiting.values()) total += list.size();
        return total;
    }

    String queueKeyOf(UUID uuid) {
        return queueOf.get(uuid);
    }

    boolean inMatch(UUID uuid) {
        return matchOf.containsKey(uuid);
    }

    /**
     * Same round-up as the countdown; 0 for players not in a match or past the deadline.
     */
    int matchSecondsLeft(UUID uuid) {
        Match match = matchOf.get(uuid);
        if (match == null) return 0;

        long left = match.deadline - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999L) / 1000L);
    }

    void registerMenu(QueueMenu menu) {
        openMenus.add(menu);
    }

    void unregisterMenu(QueueMenu menu) {
        openMenus.remove(menu);
    }

    /**
     * Menus are walked over a copy so a menu may unregister during its refresh.
     */
    private void refreshMenus() {
        if (openMenus.isEmpty()) return;
        for (QueueMenu menu : new ArrayList<>(openMenus)) menu.refreshIfOpen();
    }

    /**
     * A null sender, from an offline lookup, is ignored and an empty or missing message disables
     * the line; the prefix is joined before substitution, so placeholders work in it too.
     */
    void tell(CommandSender sender, String key, Map<String, String> values) {
        if (sender == null) return;

        String message = plugin.settings().yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) return;
        sender.sendMessage(Text.chat(Text.apply(prefix + message, values)));
    }

    private void deny(Player player, String key, Map<String, String> values) {
        tell(player, key, values);
        plugin.sounds().play(player, "denied");
    }

    /**
     * Unlike tell, action bars get no prefix.
     */
    private void actionBar(Player player, String key, Map<String, String> values) {
        String message = plugin.settings().yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) return;
        Text.actionBar(player, Text.apply(message, values));
    }

    /**
     * Nothing is sent when both title and subtitle are empty; a single empty part is sent as an
     * empty string.
     */
    private void title(Player player, Map<String, String> values) {
        YamlConfiguration yaml = plugin.settings().yaml();
        String title = yaml.getString("messages.queue-title", "");
        String subtitle = yaml.getString("messages.queue-subtitle", "");
        if ((title == null || title.isEmpty()) && (subtitle == null || subtitle.isEmpty())) return;

        player.sendTitle(
                Text.chat(Text.apply(title == null ? "" : title, values)),
                Text.chat(Text.apply(subtitle == null ? "" : subtitle, values)),
                titleFadeIn,
                titleStay,
                titleFadeOut);
    }

    /**
     * missing is clamped at 0, so with a size of 4 and 1 queued it is 3, and with 5 queued it is
     * 0.
     */
    Map<String, String> queueValues(RtpWorld world, int queued) {
        Map<String, String> values = new HashMap<>();
        values.put("world", world.displayName());
        values.put("world_caps", world.displayNameCaps());
        values.put("color", world.colour());
        values.put("key", world.key());
        values.put("queued", String.valueOf(queued));
        values.put("required", String.valueOf(required));
        values.put("missing", String.valueOf(Math.max(0, required - queued)));
        values.put("keep_inventory", keepInventoryHint);
        return values;
    }

    /**
     * Counts come from the current members, and opponents with no self lists every online member.
     */
    private Map<String, String> matchValues(Match match, RtpWorld world, int seconds) {
        Map<String, String> values = queueValues(world, match.members.size());
        values.put("seconds", String.valueOf(seconds));
        values.put("players", String.valueOf(match.members.size()));
        values.put("opponents", opponents(match, null));
        return values;
    }

    /**
     * Joins the names of online members other than self with commas; offline members are left out.
     */
    private String opponents(Match match, UUID self) {
        StringBuilder builder = new StringBuilder();
        for (UUID uuid : match.members) {
            if (uuid.equals(self)) continue;

            Player player = Bukkit.getPlayer(uuid);
            if (player == null) continue;
            if (builder.length() > 0) builder.append(", ");
            builder.append(player.getName());
        }
        return builder.toString();
    }

    /**
     * Members whose lookup is null or offline are left out, so the list can be shorter than
     * members.
     */
    private List<Player> online(Match match) {
        List<Player> list = new ArrayList<>(match.members.size());
        for (UUID uuid : match.members) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) list.add(player);
        }
        return list;
    }

    Collection<String> availableKeys(Player player) {
        return plugin.service().availableKeys(player);
    }
}
