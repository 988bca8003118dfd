/*
 * Stand-in for the server API's Material enum: only the constants that SKRtp's resources and the
 * stand-in worlds use, with isAir, isSolid and matchMaterial.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true),
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), MAGMA_BLOCK(true), CACTUS(true),
    CAMPFIRE(true), POWDER_SNOW(false), SWEET_BERRY_BUSH(false), NETHERRACK(true), END_STONE(true),
    GRAY_STAINED_GLASS_PANE(true), BLACK_STAINED_GLASS_PANE(true), BARRIER(true),
    ARROW(false), DIAMOND_SWORD(false), RED_DYE(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return solid; }

    /** The material of that name, ignoring case and a "minecraft:" prefix; null when there is none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
