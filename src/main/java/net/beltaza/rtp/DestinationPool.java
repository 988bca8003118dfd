/*
 * Keeps a per-world stock of checked destinations and fills it step by step through chunk loads.
 * Each tick first times out waiters and drops stale pending loads, then issue starts new loads. A
 * load runs through starte, Chunks.lade and inspect, and its result is booked in melde via
 * Scheduler.global. Results go to the oldest waiter first and otherwise into ready. take hands
 * them out after filtering expired entries and entries outside the border. The ready, pending and
 * waiters collections are unsynchronized and are touched by tick, take, request and melde. melde
 * is scheduled globally rather than run on the chunk's region thread.
 */
package net.beltaza.rtp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.beltaza.rtp.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/**
 * Vorrat geprüfter Zufallsziele einer Welt, der schrittweise über Chunk-Anfragen aufgefüllt wird.
 */
final class DestinationPool {

    private final RtpPlugin plugin;
    private final RtpWorld settings;
    /** Gemeinsames Budget für synchrones Laden, wenn asynchrones Laden fehlt. */
    private final SyncPoolBudget syncBudget;

    /**
     * Filled at the tail by deliver and at the head by give, so a returned destination is served
     * before older ones.
     */
    private final ArrayDeque<Destination> ready = new ArrayDeque<>();
    /** Laufende Chunk-Anfragen. */
    private final List<Pending> pending = new ArrayList<>();
    private final ArrayDeque<Waiter> waiters = new ArrayDeque<>();

    /** Zähler für gestellte, angenommene und abgelehnte Anfragen. */
    private long requested;
    private long accepted;
    private long rejected;

    DestinationPool(RtpPlugin plugin, RtpWorld settings, SyncPoolBudget syncBudget) {
        this.plugin = plugin;
        this.settings = settings;
        this.syncBudget = syncBudget;
    }

    /** Nächstes gültiges Ziel oder {@code null}; abgelaufene oder außerhalb der Grenze liegende werden verworfen. */
    Destination take(PoolTuning tuning) {
        // Entries rejected here are discarded for good; the loop keeps polling until it finds a
        // valid one or the deque is empty.
        while (!ready.isEmpty()) {
            Destination destination = ready.pollFirst();
            if (isExpired(destination, tuning) || outsideBorder(destination)) {
                continue;
            }
            return destination;
        }
        return null;
    }

    /** Legt ein Ziel vorne in den Vorrat zurück. */
    void give(Destination destination) {
        // Puts a taken destination back at the head so it is the next one served.
        ready.addFirst(destination);
    }

    /** Wartet auf ein Ziel; nach {@code deadline} erhält der Callback {@code null}. */
    void request(Consumer<Destination> callback, long deadline) {
        // The deadline is an absolute time in milliseconds, compared against
        // System.currentTimeMillis() in timeOutWaiters.
        waiters.addLast(new Waiter(callback, deadline));
    }

    /**
     * Ein Durchlauf des Auffüllens.
     *
     * @return {@code true}, wenn neue Anfragen gestartet wurden
     */
    boolean tick(PoolTuning tuning) {
        World world = settings.world();
        // Without a loaded world, every waiter is answered with null and in-flight results are
        // ignored, because their Pending entries are gone.
        if (world == null) {
            discardAll();
            return false;
        }
        // Timeouts and stale entries are removed before issue, so demand counts only live waiters
        // and freed pending slots count as capacity.
        timeOutWaiters();
        dropStalePending(tuning);

        return issue(world, tuning);
    }

    /** Startet neue Chunk-Anfragen je nach Bedarf und Kapazität. */
    private boolean issue(World world, PoolTuning tuning) {
        // Example: with size 20, 2 waiters, 15 ready and 4 pending, demand is 22 and available is
        // 3. Waiters exist, so wishes is perCycleUrgent, say 4. With maxPending 6, capacity is 2,
        // giving a budget of min(min(4, 3), 2) = 2.
        int demand = tuning.size() + waiters.size();
        int available = demand - ready.size() - pending.size();
        if (available <= 0) {
            return false;
        }
        int wishes = waiters.isEmpty() ? tuning.perCycle() : tuning.perCycleUrgent();
        int capacity = tuning.maxPending() - pending.size();
        int budget = Math.min(Math.min(wishes, available), capacity);
        // Without the async API, each start takes a slot from the budget shared with other pools.
        boolean throttled = !Chunks.async();
        if (budget <= 0) {
            return false;
        }
        if (throttled) {
            // ohne asynchrones Laden nur eine Anfrage je Durchlauf
            budget = 1;
        }

        for (int i = 0; i < budget; i++) {
            int[] column = randomColumn(world);
            // Every successful acquire is paired with exactly one complete: in starte's disabled
            // branch, in the load callback's finally block, or in the catch below. Because the
            // throttled budget is 1, returning false here means nothing was started this tick.
            if (throttled && !syncBudget.acquire()) {
                return false;
            }
            // The start time drives dropStalePending; the counter is raised even if the start then
            // throws.
            Pending entry = new Pending(System.currentTimeMillis());
            pending.add(entry);
            requested++;
            try {
                starte(world, column, tuning, entry);
            } catch (RuntimeException | Error e) {
                pending.remove(entry);
                if (throttled) {
                    syncBudget.complete();
                }
                throw e;
            }
        }
        return true;
    }

    /** Lädt den Chunk der Spalte, prüft ihn und meldet das Ergebnis global. */
    private void starte(World world, int[] column, PoolTuning tuning, Pending entry) {
        // The budget slot is returned, but the pending entry stays until dropStalePending or
        // discardAll removes it.
        if (!plugin.isEnabled()) {
            if (!Chunks.async()) {
                syncBudget.complete();
            }
            return;
        }
        // Shifting by 4 turns the block column into its chunk coordinates.
        Chunks.lade(plugin, world, column[0] >> 4, column[1] >> 4, settings.generateNewChunks(), ok -> {
            Destination candidate = null;
            try {
                if (Boolean.TRUE.equals(ok)) {
                    // A true result always arrives from the task that Chunks schedules at the
                    // chunk's centre, so inspect reads blocks on that region's thread.
                    candidate = inspect(world, column, tuning);
                }
            } catch (RuntimeException e) {
                candidate = null;
            } finally {
                // This runs in finally so the shared budget is released even when inspect throws.
                if (!Chunks.async()) {
                    syncBudget.complete();
                }
            }
            if (!plugin.isEnabled()) {
                return;
            }
            Destination finished = candidate;
            try {
                // If global scheduling fails, the result is lost and the entry remains pending
                // until it times out.
                Scheduler.global(plugin, () -> melde(entry, finished));
            } catch (RuntimeException e) {
                plugin.getLogger().fine("Pool-Antwort verworfen: " + e);
            }
        });
    }

    /** Verbucht das Ergebnis; bereits verworfene Anfragen werden ignoriert. */
    private void melde(Pending entry, Destination finished) {
        // remove matches by identity because Pending has no equals. An entry already dropped by a
        // timeout or discardAll leaves the counters untouched and throws the candidate away.
        if (!pending.remove(entry)) {
            return;
        }
        if (finished == null) {
            rejected++;
            return;
        }
        accepted++;
        deliver(finished);
    }

    /**
     * Prüft zuerst die gewürfelte Spalte, danach weitere zufällige Spalten im Chunk
     * mit Abstand {@code clearanceRadius} zum Chunkrand.
     */
    private Destination inspect(World world, int[] column, PoolTuning tuning) {
        // inner is the count of usable positions per axis. For example, a margin of 2 gives 12
        // positions, local 2 to 13. With a margin of 8 or more, inner is not positive and nextInt
        // throws on retries, which starte turns into a rejected candidate.
        int margin = settings.clearanceRadius();
        int inner = 16 - 2 * margin;
        // Shifting down and back up rounds to the chunk's first block, including negatives: -5
        // becomes chunk -1 and then origin -16.
        int originX = column[0] >> 4 << 4;
        int originZ = column[1] >> 4 << 4;
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Attempt 0 reuses the rolled column, which randomColumn already kept off the chunk edge.
        // Later attempts draw fresh columns inside the same chunk.
        for (int attempt = 0; attempt < tuning.columnsPerChunk(); attempt++) {
            int x = column[0];
            int z = column[1];
            if (attempt > 0) {
                x = originX + margin + random.nextInt(inner);
                z = originZ + margin + random.nextInt(inner);
            }
            Location spot = SafeSpot.evaluate(world, x, z, settings);
            if (spot != null) {
                // Keeps the column's x and z and takes the height from the spot SafeSpot returned.
                return new Destination(x, spot.getBlockY(), z, System.currentTimeMillis());
            }
        }
        return null;
    }

    /** Gibt ein Ziel zuerst an einen Wartenden, sonst in den Vorrat. */
    private void deliver(Destination destination) {
        // The oldest waiter is served first, and its callback is run directly in melde's task.
        Waiter next = waiters.pollFirst();
        if (next != null) {
            next.callback().accept(destination);
        } else {
            ready.addLast(destination);
        }
    }

    private void dropStalePending(PoolTuning tuning) {
        // Example: with a 20 second timeout, every entry started 20000 ms ago or earlier is
        // dropped. Its later result then finds nothing in melde and is ignored.
        long cutoff = System.currentTimeMillis() - tuning.pendingTimeoutSeconds() * 1000L;
        pending.removeIf(entry -> entry.startedAt <= cutoff);
    }

    /** Meldet abgelaufenen Wartenden {@code null}. */
    private void timeOutWaiters() {
        long now = System.currentTimeMillis();
        // Only the head is examined, so the loop stops at the first waiter whose deadline has not
        // passed, even if later ones have.
        while (!waiters.isEmpty() && waiters.peekFirst().deadline() <= now) {
            waiters.pollFirst().callback().accept(null);
        }
    }

    /** Zufällige Spalte im Ring um die Grenzmitte, vom Chunkrand ferngehalten. */
    private int[] randomColumn(World world) {
        // The offset is applied to the border's centre, not to the world spawn.
        Location center = world.getWorldBorder().getCenter();
        int[] band = ring(world, settings);
        int minRadius = band[0];
        int maxRadius = band[1];

        // bis zu 64 Würfe im Quadrat, bis einer außerhalb des Innenradius liegt; sonst gilt der letzte
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int dx = 0;
        int dz = 0;
        for (int attempt = 0; attempt < 64; attempt++) {
            // Distance is measured per axis (the larger of |dx| and |dz|), so the valid area is a
            // square ring. Example: with min 500 and max 1000, dx = 200 and dz = -700 give 700 and
            // are accepted. If all 64 draws fall inside the inner square, the last pair is used
            // anyway.
            dx = random.nextInt(-maxRadius, maxRadius + 1);
            dz = random.nextInt(-maxRadius, maxRadius + 1);
            if (Math.max(Math.abs(dx), Math.abs(dz)) >= minRadius) {
                break;
            }
        }
        int margin = settings.clearanceRadius();
        // The edge shift comes after the offset, so the final column may sit up to margin blocks
        // away from the rolled point.
        return new int[]{keepOffChunkEdge(center.getBlockX() + dx, margin),
                         keepOffChunkEdge(center.getBlockZ() + dz, margin)};
    }

    /** Schiebt die Koordinate so, dass sie mindestens {@code margin} Blöcke vom Chunkrand entfernt liegt. */
    private static int keepOffChunkEdge(int coordinate, int margin) {
        if (margin <= 0) {
            return coordinate;
        }
        // The mask gives the local position for negative coordinates too, for example -1 & 15 =
        // 15. With margin 3, local 1 moves up by 2 to local 3, and local 14 moves down by 2 to
        // local 12.
        int local = coordinate & 0xf;
        if (local < margin) {
            return coordinate + (margin - local);
        }
        if (local > 15 - margin) {
            return coordinate - (local - (15 - margin));
        }
        return coordinate;
    }

    /** Min- und Max-Radius, bei Bedarf an die Weltgrenze angepasst. */
    static int[] ring(World world, RtpWorld settings) {
        int maxRadius = settings.maxRadius();
        int minRadius = settings.minRadius();

        if (settings.respectWorldBorder()) {
            // Example: a border of size 2000 gives 1000 - 16 = 984. With max 5000 and min 3000,
            // ceiling is 984 and min scales to 3000 * 984 / 5000 = 590 (truncated). The result is
            // the band [590, 984]. The long product keeps large radii from overflowing int.
            double halfBuffered = borderHalf(world) - BORDER_MARGIN;
            if (halfBuffered < maxRadius) {
                // min-radius wird im selben Verhältnis verkleinert, wenn er sonst nicht mehr passt
                int ceiling = (int) Math.max(1, halfBuffered);
                if (minRadius >= ceiling) {
                    minRadius = (int) ((long) minRadius * ceiling / maxRadius);
                }
                maxRadius = ceiling;
            }
        }
        // Keeping min below max ensures randomColumn's draws from [-max, max] can reach the inner
        // bound; for example min = max = 100 yields 99.
        return new int[]{Math.min(minRadius, maxRadius - 1), maxRadius};
    }

    /** Abstand zur Weltgrenze in Blöcken. */
    static final int BORDER_MARGIN = 16;

    /** Halbe Breite der Weltgrenze, begrenzt durch die maximale Weltgröße des Servers. */
    static double borderHalf(World world) {
        WorldBorder border = world.getWorldBorder();
        // getSize is the full width of the border, so halving gives the distance from the centre
        // to each edge.
        double half = border.getSize() / 2.0;

        int maxWorldSize = Bukkit.getServer().getMaxWorldSize();
        if (maxWorldSize > 0) {
            Location center = border.getCenter();
            // room is what remains between the centre's furthest axis and the server's world
            // limit. For example, a limit of 10000 with the centre at (3000, -500) leaves 7000.
            double room = maxWorldSize - Math.max(Math.abs(center.getX()), Math.abs(center.getZ()));
            half = Math.min(half, room);
        }
        return half;
    }

    /** Meldet allen Wartenden {@code null} und leert Anfragen und Vorrat. */
    void discardAll() {
        // Waiters are answered before clearing, and clearing pending makes in-flight results be
        // ignored by melde. The statistics counters are kept.
        while (!waiters.isEmpty()) {
            waiters.pollFirst().callback().accept(null);
        }
        pending.clear();
        ready.clear();
    }

    RtpWorld settings() {
        return settings;
    }

    int readyCount() {
        return ready.size();
    }

    int pendingCount() {
        return pending.size();
    }

    int waitingCount() {
        return waiters.size();
    }

    long requestedCount() {
        return requested;
    }

    long acceptedCount() {
        return accepted;
    }

    long rejectedCount() {
        return rejected;
    }

    private static boolean isExpired(Destination destination, PoolTuning tuning) {
        // A maxAgeSeconds of 0 disables expiry. At 60, a destination older than 60000 ms is
        // dropped by take.
        return tuning.maxAgeSeconds() > 0
            && System.currentTimeMillis() - destination.createdAt() > tuning.maxAgeSeconds() * 1000L;
    }

    private boolean outsideBorder(Destination destination) {
        if (!settings.respectWorldBorder()) {
            return false;
        }
        // The world is looked up by name each time; if it is not loaded, the destination is not
        // treated as outside.
        World world = Bukkit.getWorld(settings.worldName());
        if (world == null) {
            return false;
        }
        Location center = world.getWorldBorder().getCenter();
        // Uses the same 16-block buffer as ring, tested per axis around the border centre.
        double half = borderHalf(world) - BORDER_MARGIN;
        return Math.abs(destination.x() - center.getX()) > half
            || Math.abs(destination.z() - center.getZ()) > half;
    }

    /** Eine laufende Chunk-Anfrage. */
    private static final class Pending {

        /**
         * Only this timestamp is stored; the object's identity is what links a result back to its
         * slot in pending.
         */
        private final long startedAt;

        private Pending(long startedAt) { this.startedAt = startedAt; }
    }

    /**
     * deadline is an absolute time in milliseconds; callback receives a destination or null.
     */
    private record Waiter(Consumer<Destination> callback, long deadline) { }
}
