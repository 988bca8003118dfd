/*
 * Keeps per-player teleport data (the queue mute flag, per-world and queue cooldown end times, and
 * a jump counter) as string fields in memory, and persists them to the Storage layer under one
 * namespace. Every change goes through setze or loesche, which mark the player dirty. save copies
 * the dirty players, or all of them, on the calling thread and hands the copies to a single writer
 * thread, so storage writes never overlap. load must run before use: it moves the old
 * queue-mutes.yml over, then rebuilds the map from storage and drops cooldowns that have already
 * passed. shutdown stops the timer, waits for queued saves, saves everything synchronously and
 * closes storage.
 */
package net.beltaza.rtp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.rtp.lib.platform.Scheduler;
import net.beltaza.rtp.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;

final class RtpStore {
    /**
     * Namespace passed to every Storage call. A different value would make load read, and save
     * write, a different set of records.
     */
    private static final String NS = "rtp";

    static final String F_MUTED = "queue-muted";

    static final String F_QUEUE_COOLDOWN = "queue-cooldown";

    /**
     * Also used as a prefix: per-world fields are "cooldown-<world>", and abgelaufeneAbklingzeit
     * treats every field starting with this string as a cooldown.
     */
    static final String F_COOLDOWN = "cooldown";

    static final String F_JUMPS = "jumps";

    private final RtpPlugin plugin;

    private final Storage storage;

    /** Flach je Spieler: Feldname -> Wert. */
    private final Map<UUID, Map<String, String>> byPlayer = new ConcurrentHashMap<>();

    /** Spieler, deren Daten sich seit der letzten Speicherung geaendert haben. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /**
     * There is only one thread, so queued writes run one after another in submission order. The
     * thread name makes it easy to find in thread dumps.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKRtp-Save"));

    /**
     * Nach einem fehlgeschlagenen Schreiben wird beim naechsten Lauf SAEMTLICHES gespeichert, nicht nur
     * das seitdem Geaenderte. Sonst ginge ein Datensatz, dessen erster Schreibversuch fehlschlug, fuer immer verloren.
     */
    private volatile boolean writeFailed;

    /**
     * Handle of the running auto-save timer, or null while none runs. startAutoSave replaces it
     * and stopAutoSave clears it.
     */
    private Scheduler.Task saveTask;

    RtpStore(RtpPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // ---- Stummschaltung ----

    boolean muted(UUID id) {
        // A missing field parses to false, so a player with no data counts as not muted.
        return Boolean.parseBoolean(feld(id, F_MUTED));
    }

    /** Schaltet um und liefert den neuen Zustand zurueck - true heisst: jetzt stumm. */
    boolean toggleMute(UUID id) {
        boolean now = !muted(id);
        // Unmuting removes the field instead of storing "false". A player whose only field was the
        // mute is left with an empty map, and the next save turns that into a delete.
        if (now) setze(id, F_MUTED, "true");
        else loesche(id, F_MUTED);
        return now;
    }

    // ---- Abklingzeiten und Zaehler ----

    long cooldownUntil(UUID id, String world) {
        // Missing or unreadable values become 0, which any current epoch time exceeds, so callers
        // see no active cooldown.
        return zahl(feld(id, cooldownFeld(world)));
    }

    void setCooldownUntil(UUID id, String world, long epochMillis) {
        setze(id, cooldownFeld(world), String.valueOf(epochMillis));
    }

    long queueCooldownUntil(UUID id) {
        return zahl(feld(id, F_QUEUE_COOLDOWN));
    }

    void setQueueCooldownUntil(UUID id, long epochMillis) {
        setze(id, F_QUEUE_COOLDOWN, String.valueOf(epochMillis));
    }

    long jumps(UUID id) {
        return zahl(feld(id, F_JUMPS));
    }

    void addJump(UUID id) {
        // With no stored count jumps returns 0, so the first jump stores "1".
        setze(id, F_JUMPS, String.valueOf(jumps(id) + 1));
    }

    /** Anzahl der Spieler mit irgendwelchen Daten. */
    int size() {
        // Counts every player still held in memory, including one whose map was emptied by loesche
        // and not yet saved.
        return byPlayer.size();
    }

    // ---- interner Zugriff ----

    private static String cooldownFeld(String world) {
        // Null or empty gives the world-independent field "cooldown". A world named "Nether World"
        // gives "cooldown-nether_world", so the same world always maps to one key whatever its
        // case.
        return world == null || world.isEmpty() ? F_COOLDOWN : F_COOLDOWN + "-" + world.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private String feld(UUID id, String field) {
        Map<String, String> map = byPlayer.get(id);
        return map == null ? null : map.get(field);
    }

    private void setze(UUID id, String field, String value) {
        // The player's map is created on first write. Like the outer map it is a
        // ConcurrentHashMap, so save can iterate it while it is being changed without an
        // exception.
        byPlayer.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(field, value);
        dirty.add(id);
    }

    private void loesche(UUID id, String field) {
        Map<String, String> map = byPlayer.get(id);
        // The player is marked dirty only when a field was actually removed, so unmuting a player
        // who was not muted causes no write.
        if (map != null && map.remove(field) != null) dirty.add(id);
    }

    private static long zahl(String value) {
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ---- Laden / Speichern ----

    /** Holt alles aus der Datenschicht und uebernimmt vorher eine alte queue-mutes.yml. */
    void load() {
        byPlayer.clear();
        dirty.clear();
        // Runs before readAll, so mutes moved out of the old file are part of what is read back
        // below.
        uebernehmeAlteDatei();
        long now = System.currentTimeMillis();
        int dropped = 0;
        int damaged = 0;
        for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                // A record key that is not a UUID is counted as damaged and skipped; it stays in
                // storage untouched.
                id = UUID.fromString(e.getKey());
            } catch (IllegalArgumentException bad) {
                damaged++;
                continue;
            }
            Map<String, String> felder = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                if (f.getValue() == null) continue;
                // Example: a stored "cooldown-nether" of 1000 is dropped, because the current
                // epoch time is far larger.
                if (abgelaufeneAbklingzeit(f.getKey(), f.getValue(), now)) { dropped++; continue; }
                felder.put(f.getKey(), f.getValue());
            }
            // A player whose fields were all dropped is kept with an empty map and marked dirty by
            // the next line, so the next save deletes the record.
            byPlayer.put(id, felder);
            if (felder.size() != e.getValue().size()) dirty.add(id); // Verworfenes spaeter zurueckschreiben
        }
        plugin.getLogger().info("Loaded teleport records for " + byPlayer.size() + " players"
                + (dropped > 0 ? " (" + dropped + " expired cooldowns dropped)" : "")
                + (damaged > 0 ? " (" + damaged + " unreadable entries skipped)" : "") + ".");
    }

    /** true fuer Abklingzeit-Felder, deren Zeitpunkt bereits erreicht ist. */
    private static boolean abgelaufeneAbklingzeit(String field, String value, long now) {
        // Only cooldown fields can expire; the mute flag and the jump counter never do. An
        // unparseable cooldown value also counts as expired, because zahl turns it into 0.
        if (!field.startsWith(F_COOLDOWN) && !field.equals(F_QUEUE_COOLDOWN)) return false;
        return zahl(value) <= now;
    }

    /** Startet das Auto-Speichern (mindestens alle 30 Sekunden). Verdraengt einen laufenden Takt. */
    void startAutoSave(int seconds) {
        stopAutoSave();
        // The interval is in server ticks at 20 per second and is never below 30 seconds: seconds
        // 10 gives 600 ticks, seconds 60 gives 1200.
        long ticks = Math.max(30, seconds) * 20L;
        saveTask = Scheduler.timer(plugin, () -> save(false, false), ticks, ticks);
    }

    void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * @param all   Alle Spieler statt nur der seit dem letzten Speichern geaenderten.
     * @param sync  Am aufrufenden Thread schreiben statt im Schreib-Thread.
     */
    void save(boolean all, boolean sync) {
        // Nach einem fehlgeschlagenen Schreiben dasselbe wie ein Vollabzug.
        if (writeFailed) all = true;
        // With nothing changed and no full save requested, no snapshot is taken and nothing is
        // queued.
        if (!all && dirty.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Abzug am aufrufenden Thread; der Schreib-Thread bekommt nur diesen Stand.
        Map<String, Map<String, String>> toWrite = new LinkedHashMap<>();
        List<String> delete = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, String>> entry : byPlayer.entrySet()) {
            UUID id = entry.getKey();
            // dirty.remove both tests the mark and clears it. A player changed after this point is
            // marked again and picked up by the next save.
            if (!all && !dirty.remove(id)) continue;
            String uuid = id.toString();
            Map<String, String> pruned = new LinkedHashMap<>();
            for (Map.Entry<String, String> f : entry.getValue().entrySet()) {
                // Expired cooldowns are left out of the written copy only. They stay in the
                // in-memory map until the player has no other field.
                if (abgelaufeneAbklingzeit(f.getKey(), f.getValue(), now)) continue;
                pruned.put(f.getKey(), f.getValue());
            }
            if (pruned.isEmpty()) {
                delete.add(uuid);
                // The two-argument remove deletes the entry only while the player still maps to
                // this same map object.
                byPlayer.remove(id, entry.getValue());
                continue;
            }
            toWrite.put(uuid, pruned);
        }
        // A full save has covered every player, so all dirty marks are spent.
        if (all) dirty.clear();
        if (toWrite.isEmpty() && delete.isEmpty()) return;
        // The task captures the fresh copies, not the live maps, so later changes cannot alter
        // what this run writes.
        Runnable task = () -> schreibe(toWrite, delete);
        if (sync) task.run();
        else writer.execute(task);
    }

    private void schreibe(Map<String, Map<String, String>> toWrite, List<String> delete) {
        try {
            // Writes run first, then deletes, then flush. A RuntimeException in any of them skips
            // the rest and sets writeFailed.
            toWrite.forEach((uuid, fields) -> storage.write(NS, uuid, fields));
            delete.forEach(uuid -> storage.delete(NS, uuid));
            storage.flush();
            // Erfolg: der naechste Lauf darf wieder nur das Geaenderte speichern.
            writeFailed = false;
        } catch (RuntimeException e) {
            // Beim naechsten Lauf wird alles gespeichert.
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save teleport records - will retry on the next save", e);
        }
    }

    void shutdown() {
        // The timer is stopped first, so no new asynchronous save can be queued while shutting
        // down.
        stopAutoSave();
        // Stops the writer taking new tasks and then waits up to 10 s for saves that were already
        // queued, so none of their older copies lands after the final save below.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the teleport records did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Synchron am aufrufenden Thread, damit beim Beenden nichts in der Warteschlange haengen bleibt.
        save(true, true);
        // Storage is closed only after the final save.
        storage.close();
    }

    /** Eine alte queue-mutes.yml einmalig uebernehmen. Sobald sie umbenannt ist, kommt sie nicht wieder. */
    private void uebernehmeAlteDatei() {
        File file = new File(plugin.getDataFolder(), "data/queue-mutes.yml");
        if (!file.isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        int moved = 0;
        // Only the "muted" list is read. Entries that are not a valid UUID are skipped and not
        // counted.
        for (String uuid : yml.getStringList("muted")) {
            try {
                UUID.fromString(uuid);
            } catch (IllegalArgumentException bad) {
                continue;
            }
            storage.write(NS, uuid, Map.of(F_MUTED, "true"));
            moved++;
        }
        // Flushed before the rename, so the file is renamed only once its mutes have reached
        // storage.
        storage.flush();
        // Erst umbenennen, wenn wirklich geschrieben ist.
        if (!file.renameTo(new File(file.getParentFile(), "queue-mutes.yml.migrated"))) {
            // Die Daten sind uebernommen, die Datei bleibt liegen: beim naechsten Start liefe der Umzug noch einmal.
            plugin.getLogger().warning("queue-mutes.yml konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved " + moved + " muted players out of the old queue-mutes.yml.");
    }
}
