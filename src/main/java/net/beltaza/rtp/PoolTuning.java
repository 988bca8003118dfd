/*
 * Holds the pool settings; from reads them from a configuration section, falling back to defaults
 * and clamping values.
 */
package net.beltaza.rtp;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Einstellungen des Zielvorrats aus der Konfiguration.
 */
record PoolTuning(
    int size,
    int intervalTicks,
    int perCycle,
    int perCycleUrgent,
    int maxPending,
    int processPerCycle,
    int columnsPerChunk,
    int pendingTimeoutSeconds,
    int maxAgeSeconds,
    int requestTimeoutSeconds
) {

    static PoolTuning from(ConfigurationSection s) {
        if (s == null) {
            // These values match the per-key defaults below, so a missing section behaves like an
            // empty one.
            return new PoolTuning(20, 10, 1, 4, 4, 2, 4, 20, 0, 15);
        }
        // Every value is clamped to at least 1, except max-age-seconds, where 0 is allowed and
        // turns off expiry in DestinationPool.
        return new PoolTuning(
            Math.max(1, s.getInt("size", 20)),
            Math.max(1, s.getInt("refill-interval-ticks", 10)),
            Math.max(1, s.getInt("candidates-per-cycle", 1)),
            Math.max(1, s.getInt("candidates-per-cycle-when-waiting", 4)),
            Math.max(1, s.getInt("max-pending", 4)),
            Math.max(1, s.getInt("evaluate-per-cycle", 2)),
            Math.max(1, s.getInt("columns-per-chunk", 4)),
            Math.max(1, s.getInt("pending-timeout-seconds", 20)),
            Math.max(0, s.getInt("max-age-seconds", 0)),
            Math.max(1, s.getInt("request-timeout-seconds", 15))
        );
    }
}
