/*
 * Stand-in server part: a world with plain terrain from a fixed rule, no engine. The overworld has
 * ground at about one height with patches of water and lava; the nether a floor with lava pools, an
 * open band and a bedrock roof; the end one island in the void. A chunk is generated once
 * getChunkAt has loaded it.
 */
package net.beltaza.standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

final class StandInWorld implements World {
    enum Kind { NORMAL, NETHER, THE_END }

    private record StandInBlock(Material getType, int getY) implements Block { }

    /** Radius of the end's island around 0,0. */
    static final int ISLAND = 1200;

    private final String name;
    private final Kind kind;
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final WorldBorder border;

    StandInWorld(String name, Kind kind, double borderSize) {
        this.name = name;
        this.kind = kind;
        Location center = new Location(this, 0, 0, 0);
        this.border = new WorldBorder() {
            @Override public double getSize() { return borderSize; }

            @Override public Location getCenter() { return center.clone(); }
        };
    }

    /** A patch of 8x8 columns: 0-11 water, 12-15 lava, else land (in the nether 0-15 is lava). */
    private static int patch(int x, int z) {
        int h = (x >> 3) * 73_856_093 ^ (z >> 3) * 19_349_663;
        return Math.floorMod(h ^ (h >>> 13), 100);
    }

    /** The overworld's ground height, 63 to 65, by chunk. */
    static int ground(int x, int z) {
        int h = (x >> 4) * 83_492_791 ^ (z >> 4) * 25_165_843;
        return 63 + Math.floorMod(h ^ (h >>> 11), 3);
    }

    Material typeAt(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        switch (kind) {
            case NORMAL: {
                int top = ground(x, z);
                if (y == getMinHeight()) return Material.BEDROCK;
                if (y > top) return Material.AIR;
                if (y < top - 3) return Material.STONE;
                if (y < top) return Material.DIRT;
                int p = patch(x, z);
                return p < 12 ? Material.WATER : p < 16 ? Material.LAVA : Material.GRASS_BLOCK;
            }
            case NETHER: {
                if (y == 0 || (y >= 123 && y <= 127)) return Material.BEDROCK;
                if (y < 31 || (y >= 100 && y < 123)) return Material.NETHERRACK;
                if (y == 31) return patch(x, z) < 16 ? Material.LAVA : Material.NETHERRACK;
                return Material.AIR;
            }
            default:
                boolean island = (long) x * x + (long) z * z <= (long) ISLAND * ISLAND;
                return island && y >= 40 && y <= 60 ? Material.END_STONE : Material.AIR;
        }
    }

    @Override public String getName() { return name; }

    @Override public WorldBorder getWorldBorder() { return border; }

    @Override
    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material type = typeAt(x, y, z);
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) return new StandInBlock(type, y);
        }
        return new StandInBlock(typeAt(x, getMinHeight(), z), getMinHeight());
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(typeAt(x, y, z), y); }

    @Override public int getMinHeight() { return kind == Kind.NORMAL ? -64 : 0; }

    @Override public int getMaxHeight() { return kind == Kind.NORMAL ? 320 : 256; }

    @Override
    public boolean isChunkGenerated(int x, int z) { return generated.contains(((long) x << 32) ^ (z & 0xffffffffL)); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        generated.add(((long) x << 32) ^ (z & 0xffffffffL));
        return new Chunk() { };
    }
}
