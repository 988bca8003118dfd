/*
 * Finds several safe spots close to a first destination for a duel. findGroup orders a 5x5 block
 * of chunk offsets around the destination's chunk nearest-first and hands them to nextChunk.
 * nextChunk loads one chunk at a time without generating it, runs find on it, and carries the
 * accumulated list forward, scheduling the next step one tick later. The search ends when enough
 * spots are collected, the offsets run out, or 15 seconds pass. find scans one chunk's columns
 * nearest-first, filtering by border, radius band, spacing and height before asking SafeSpot.
 */
package net.beltaza.rtp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.beltaza.rtp.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Sucht mehrere nahe beieinanderliegende sichere Plätze für ein Duell.
 */
final class DuelSpots {

    private DuelSpots() { }

    /**
     * Durchsucht die Chunks um {@code first} (5x5, von innen nach außen) nach Plätzen.
     *
     * @param required   Anzahl benötigter Plätze
     * @param callback   erhält die Plätze oder {@code null}, wenn innerhalb von 15 Sekunden
     *                   nicht genug gefunden wurden
     */
    static void findGroup(Plugin plugin, World world, Destination first, RtpWorld settings, int required,
                          Consumer<List<Location>> callback) {
        // Offsets are relative to the chunk of first, from -2 to 2 on each axis, for 25 chunks.
        List<int[]> chunks = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                chunks.add(new int[]{dx, dz});
            }
        }
        // The list sort is stable, so chunks with the same Manhattan distance keep their loop
        // order. The own chunk comes first, then the four direct neighbours, and so on.
        chunks.sort(Comparator.comparingInt(offset -> Math.abs(offset[0]) + Math.abs(offset[1])));
        // The search starts from an immutable empty list; find always works on a copy.
        nextChunk(plugin, world, first, settings, required, chunks, 0, List.of(),
                  System.currentTimeMillis() + 15_000L, callback);
    }

    private static void nextChunk(Plugin plugin, World world, Destination first, RtpWorld settings, int required,
                                  List<int[]> chunks, int index, List<Location> collected, long deadline,
                                  Consumer<List<Location>> callback) {
        // Once the plugin is disabled, the chain stops without calling the callback.
        if (!plugin.isEnabled()) {
            return;
        }
        // Checked before the deadline, so a group completed in the last step is still delivered.
        if (collected.size() >= required) {
            callback.accept(collected);
            return;
        }
        // The deadline is checked only between chunks; a load already running is allowed to
        // finish.
        if (index >= chunks.size() || System.currentTimeMillis() >= deadline) {
            callback.accept(null);
            return;
        }
        int[] offset = chunks.get(index);
        int chunkX = first.chunkX() + offset[0];
        int chunkZ = first.chunkZ() + offset[1];
        Chunks.lade(plugin, world, chunkX, chunkZ, false,
                loaded -> {
            // On a failed load or an exception, the list from before this chunk is carried forward
            // unchanged.
            List<Location> gathered = collected;
            try {
                if (Boolean.TRUE.equals(loaded)) {
                    gathered = find(world, new Destination((chunkX << 4) + 8, first.y(), (chunkZ << 4) + 8, first.createdAt()),
                            settings, required, collected);
                }
            } catch (RuntimeException ignored) {
                // bisher gefundene Plätze bleiben erhalten
            }
            final List<Location> next = gathered;
            // nächster Chunk im folgenden Tick
            Scheduler.later(plugin, () -> nextChunk(plugin, world, first, settings, required, chunks, index + 1,
                    next, deadline, callback), 1L);
        });
    }

    /**
     * Ergänzt {@code collected} um sichere Plätze im Chunk von {@code first}: mindestens 4 Blöcke
     * voneinander entfernt und höchstens 3 Blöcke Höhenunterschied zum ersten Platz.
     *
     * @param collected bereits gefundene Plätze
     */
    static List<Location> find(World world, Destination first, RtpWorld settings, int required,
                               List<Location> collected) {
        // The margin is at least 1, so the outer ring of the chunk is never tried. With a
        // clearance of 0 or 1, local columns 1 to 14 are scanned.
        int margin = Math.max(1, settings.clearanceRadius());
        int minX = (first.chunkX() << 4) + margin;
        int minZ = (first.chunkZ() << 4) + margin;
        int maxX = (first.chunkX() << 4) + 15 - margin;
        int maxZ = (first.chunkZ() << 4) + 15 - margin;

        Location center = world.getWorldBorder().getCenter();
        // This uses a 2-block buffer from the border, narrower than the 16 blocks DestinationPool
        // keeps.
        double half = DestinationPool.borderHalf(world) - 2.0;
        int[] band = DestinationPool.ring(world, settings);
        int minRadius = band[0];
        int maxRadius = band[1];

        List<int[]> fields = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                fields.add(new int[]{x, z});
            }
        }
        // nächstgelegene Felder zuerst
        fields.sort(Comparator.comparingInt(field -> Math.abs(field[0] - first.x()) + Math.abs(field[1] - first.z())));

        List<Location> accepted = new ArrayList<>(collected);
        for (int[] field : fields) {
            // Distances are taken from the column's centre (+0.5) to the border centre and tested
            // per axis, matching the square ring that randomColumn draws from.
            double dx = Math.abs(field[0] + 0.5 - center.getX());
            double dz = Math.abs(field[1] + 0.5 - center.getZ());
            if (settings.respectWorldBorder() && (dx > half || dz > half)) {
                continue;
            }
            // The band comes from DestinationPool.ring, so group members stay within the same
            // radius range as single destinations.
            if (Math.max(dx, dz) > maxRadius || Math.max(dx, dz) < minRadius) {
                continue;
            }
            boolean spaceLeft = true;
            for (Location placed : accepted) {
                double rx = placed.getX() - field[0] - 0.5;
                double rz = placed.getZ() - field[1] - 0.5;
                if (rx * rx + rz * rz < 16.0) { // Abstand unter 4 Blöcken
                    spaceLeft = false;
                    break;
                }
            }
            if (!spaceLeft) {
                continue;
            }
            Location spot = SafeSpot.evaluate(world, field[0], field[1], settings);
            if (spot == null) {
                continue;
            }
            // The height is compared with the first location in the list, which is the first spot
            // found in earlier chunks when collected was not empty.
            if (!accepted.isEmpty() && Math.abs(spot.getY() - accepted.getFirst().getY()) > 3.0) {
                continue;
            }
            accepted.add(spot);
            // nextChunk calls find only with fewer than required entries, so equality is reached
            // exactly when the group becomes complete.
            if (accepted.size() == required) {
                return List.copyOf(accepted);
            }
        }
        // If the chunk runs out first, the partial list is returned as an immutable copy for the
        // next chunk to extend.
        return List.copyOf(accepted);
    }
}
