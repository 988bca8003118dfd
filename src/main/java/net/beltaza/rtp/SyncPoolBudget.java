/*
 * Gates a recurring job: acquire admits one run at a time, and only once the pause set by the
 * previous complete has passed. complete sets that pause from how long the run took.
 */
package net.beltaza.rtp;

import java.util.function.LongSupplier;

final class SyncPoolBudget {
    private final LongSupplier clock;
    private boolean busy;
    private long started;
    private long next;
    SyncPoolBudget() {
        this(System::nanoTime);
    }

    SyncPoolBudget(LongSupplier clock) {
        this.clock = clock;
        this.next = clock.getAsLong();
    }

    boolean acquire() {
        long now = clock.getAsLong();
        // Comparing through the difference keeps the check correct even if nanoTime values wrap
        // around.
        if (busy || now - next < 0) return false;
        busy = true;
        started = now;
        return true;
    }

    /** Pause bis zum naechsten Lauf: vierfache Laufzeit (Laufzeit auf 7,5 s gedeckelt), mindestens 0,5 s. */
    void complete() {
        if (!busy) return;
        long now = clock.getAsLong();
        long duration = Math.max(0, now - started);
        // Example: a 2 s run waits 8 s, a 50 ms run gets the 0.5 s floor, and a 10 s run is capped
        // at 7.5 s and waits 30 s.
        long cooldown = Math.min(7_500_000_000L, duration) * 4;
        next = now + Math.max(500_000_000L, cooldown);
        busy = false;
    }
}
