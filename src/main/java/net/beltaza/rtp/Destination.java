/*
 * An immutable, already checked target whose chunk coordinates are derived from its block
 * coordinates.
 */
package net.beltaza.rtp;

/**
 * Ein geprüftes Zufallsziel.
 *
 * @param x         Blockkoordinate X
 * @param y         Blockhöhe des sicheren Platzes
 * @param z         Blockkoordinate Z
 * @param createdAt Erstellungszeitpunkt in Millisekunden
 */
record Destination(int x, int y, int z, long createdAt) {

    /**
     * The arithmetic shift rounds toward negative infinity, so x = -1 gives chunk -1, not 0.
     */
    int chunkX() { return x >> 4; }

    int chunkZ() { return z >> 4; }
}
