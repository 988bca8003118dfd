/*
 * Decides whether a random column x,z can take a player, and if so returns the standing location
 * at the centre of the block. Both search modes apply the same tests: a solid floor not in the
 * unsafe set, free feet and head blocks, feet inside the configured Y band, and no hazard block in
 * the cube around the feet. A null result tells the caller to discard the attempt and try another
 * column.
 */
package net.beltaza.rtp;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class SafeSpot {
    private SafeSpot() {}

    /**
     * @return die Ankunft in der Mitte des Blocks, oder {@code null}, wenn der Versuch verworfen werden muss.
     */
    static Location evaluate(World world, int x, int z, RtpWorld config) {
        // ROOFED tastet von unten nach oben, sonst zaehlt der hoechste Block.
        return config.mode() == RtpWorld.Mode.ROOFED ? scanUpwards(world, x, z, config) : fromSurface(world, x, z, config);
    }

    private static Location fromSurface(World world, int x, int z, RtpWorld config) {
        // MOTION_BLOCKING returns the highest block that blocks movement or holds fluid, so water
        // or lava on top is what gets tested below.
        Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
        Material topType = top.getType();

        // Kein fester, sicherer Boden.
        if (topType.isAir() || !topType.isSolid() || config.isUnsafe(topType)) return null;

        int feetY = top.getY() + 1;
        if (feetY < config.minY() || feetY > config.maxY()) return null;
        // The head block must also lie inside the world. Example: with a max height of 320 and the
        // top block at 318, feetY is 319 and the head would be at 320, so the column is rejected.
        if (feetY + 1 >= world.getMaxHeight()) return null;
        if (!isFree(world, x, feetY, z, config) || !isFree(world, x, feetY + 1, z, config)) return null;
        if (!hasClearance(world, x, feetY, z, config)) return null;

        return centre(world, x, feetY, z);
    }

    private static Location scanUpwards(World world, int x, int z, RtpWorld config) {
        // Starting one above the world floor keeps the floor block feetY - 1 inside the world.
        int lowest = Math.max(config.minY(), world.getMinHeight() + 1);
        // Stopping two below the max height keeps the head block feetY + 1 at or below the highest
        // valid Y.
        int highest = Math.min(config.maxY(), world.getMaxHeight() - 2);

        // The first spot found from below is returned, so ROOFED arrivals land in the lowest
        // opening in the column.
        for (int feetY = lowest; feetY <= highest; feetY++) {
            Material floor = world.getBlockAt(x, feetY - 1, z).getType();
            if (!floor.isSolid() || config.isUnsafe(floor)) continue;
            if (!isFree(world, x, feetY, z, config) || !isFree(world, x, feetY + 1, z, config)) continue;
            if (!hasClearance(world, x, feetY, z, config)) continue;
            return centre(world, x, feetY, z);
        }
        return null;
    }

    private static boolean isFree(World world, int x, int y, int z, RtpWorld config) {
        Material type = world.getBlockAt(x, y, z).getType();
        return !type.isSolid() && !config.isUnsafe(type);
    }

    private static boolean hasClearance(World world, int x, int feetY, int z, RtpWorld config) {
        int reach = config.clearanceRadius();
        // A radius of 0 turns the check off, with no block reads.
        if (reach <= 0) return true;

        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;

        // Scans a cube of side 2 * reach + 1. A radius of 2 reads up to 125 blocks, and the
        // maximum of 7 reads 3375.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dy = -reach; dy <= reach; dy++) {
                    int y = feetY + dy;
                    // Hoehen ausserhalb der Welt ueberspringen.
                    if (y < minY || y > maxY) continue;
                    if (config.isHazard(world.getBlockAt(x + dx, y, z + dz).getType())) return false;
                }
            }
        }
        return true;
    }

    private static Location centre(World world, int x, int feetY, int z) {
        // Adding 0.5 to x and z places the player in the middle of the block rather than on its
        // corner.
        return new Location(world, x + 0.5, feetY, z + 0.5);
    }
}
