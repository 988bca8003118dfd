/*
 * Keyed records of string fields, grouped in namespaces. Writes may be held until flush; every
 * method may be called from a writer thread of the caller's.
 */
package net.beltaza.rtp.lib.storage;

import java.util.Map;

/**
 * Datenschicht für Spielerdaten.
 */
public interface Storage {

    /** Every record of the namespace: key to its fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the record's fields. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Writes what changed through to its medium. */
    void flush();

    /** Flushes and lets go of the medium. */
    void close();
}
