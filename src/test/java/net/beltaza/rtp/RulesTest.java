/*
 * The rules the jobs rest on: reading a world's and the pool's settings with their clamps, the
 * number and time formats, the pause of the synchronous chunk budget, safe spots in both search
 * modes, the radius band against the world border, and the sound cues' parsing.
 */
package net.beltaza.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    /** Blocks by position. */
    interface Terrain {
        Material at(int x, int y, int z);
    }

    /** A world of 0..256 with the given terrain and a border of that size around 0,0. */
    static World world(Terrain terrain, double borderSize) {
        // The record's components are named after Block's getType and getY, so they serve as those
        // getters.
        record At(Material getType, int getY) implements Block { }
        return new World() {
            @Override public String getName() { return "test"; }

            @Override public WorldBorder getWorldBorder() {
                return new WorldBorder() {
                    @Override public double getSize() { return borderSize; }

                    @Override public Location getCenter() { return new Location(null, 0, 0, 0); }
                };
            }

            // The scan goes down from 255 past blocks that are neither solid nor water, so water
            // counts as the surface; at y=0 the block there is returned whatever it is.
            @Override public Block getHighestBlockAt(int x, int z, HeightMap map) {
                int y = 255;
                while (y > 0 && !terrain.at(x, y, z).isSolid() && terrain.at(x, y, z) != Material.WATER) y--;
                return new At(terrain.at(x, y, z), y);
            }

            @Override public Block getBlockAt(int x, int y, int z) { return new At(terrain.at(x, y, z), y); }

            @Override public int getMinHeight() { return 0; }

            @Override public int getMaxHeight() { return 256; }

            @Override public boolean isChunkGenerated(int x, int z) { return true; }

            @Override public Chunk getChunkAt(int x, int z) { return null; }
        };
    }

    /**
     * Messages from code given LOG collect here; tests clear the list before counting.
     */
    static final List<String> WARNINGS = new ArrayList<>();
    static final Logger LOG = Logger.getAnonymousLogger();

    static {
        LOG.setUseParentHandlers(false);
        LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { WARNINGS.add(record.getMessage()); }

            @Override public void flush() { }

            @Override public void close() { }
        });
    }

    /**
     * Parses the YAML text and reads it as the world named test.
     */
    static RtpWorld rtpWorld(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return RtpWorld.from("test", config, LOG);
    }

    @Test
    void worldSettingsAreClampedAndBadValuesReplaced() throws Exception {
        WARNINGS.clear();
        // The settings hold min 6000 above max 5000, an unknown mode, a clearance of 12, an
        // unknown block name and a negative cost.
        RtpWorld swapped = rtpWorld("radius: {min: 6000, max: 5000}\nsearch: {mode: sideways, clearance-radius: 12}\n"
                + "unsafe-blocks: [lava, nonsense]\ncost: -5\n");
        // The inverted band keeps max 5000 and drops min to 0 rather than swapping the two.
        assertEquals(0, swapped.minRadius());
        assertEquals(5000, swapped.maxRadius());
        assertEquals(RtpWorld.Mode.SURFACE, swapped.mode());
        assertEquals(7, swapped.clearanceRadius());
        assertTrue(swapped.isUnsafe(Material.LAVA));
        assertEquals(0.0, swapped.cost());
        // Three warnings are expected from these bad values.
        assertEquals(3, WARNINGS.size(), WARNINGS.toString());

        RtpWorld far = rtpWorld("radius: {min: -10, max: 40000000}\nsearch: {mode: roofed, clearance-radius: -1}\n");
        assertEquals(0, far.minRadius());
        // 40,000,000 is capped at 29,999,000, and -10 is raised to 0.
        assertEquals(29999000, far.maxRadius());
        assertEquals(RtpWorld.Mode.ROOFED, far.mode());
        assertEquals(0, far.clearanceRadius());
        assertEquals("TEST", far.displayNameCaps());
    }

    @Test
    void poolTuningDefaultsAndClamps() throws Exception {
        // A missing section gives the same tuning as an empty one.
        assertEquals(PoolTuning.from(new YamlConfiguration()), PoolTuning.from(null));
        YamlConfiguration low = new YamlConfiguration();
        // Lower bounds: size, interval and timeout go up to 1, and max age goes to 0.
        low.loadFromString("size: 0\nrefill-interval-ticks: -4\nmax-age-seconds: -3\nrequest-timeout-seconds: 0\n");
        PoolTuning tuning = PoolTuning.from(low);
        assertEquals(1, tuning.size());
        assertEquals(1, tuning.intervalTicks());
        assertEquals(0, tuning.maxAgeSeconds());
        assertEquals(1, tuning.requestTimeoutSeconds());
    }

    @Test
    void formatsBlocksAndDurations() {
        assertEquals("999", Fmt.blocks(999));
        assertEquals("1.5K", Fmt.blocks(1500));
        assertEquals("-1.5K", Fmt.blocks(-1500));
        // 1,234,567 shows as 1.23M with two decimals; 19,999.6 rounds up to 20K.
        assertEquals("1.23M", Fmt.blocks(1_234_567));
        assertEquals("20K", Fmt.blocks(19_999.6));
        assertEquals("0s", Fmt.duration(-3));
        assertEquals("59s", Fmt.duration(59));
        // 125 seconds is 2 minutes and 5, with the seconds padded to two digits; a negative value
        // shows 0s.
        assertEquals("2m 05s", Fmt.duration(125));
    }

    @Test
    void syncBudgetAdmitsOneRunThenPausesFourTimesItsLength() {
        // The clock is in nanoseconds, so 2_000_000_000 is two seconds.
        AtomicLong now = new AtomicLong(1_000L);
        SyncPoolBudget budget = new SyncPoolBudget(now::get);
        assertTrue(budget.acquire());
        // A second caller is refused while the first run is open.
        assertFalse(budget.acquire());
        now.addAndGet(2_000_000_000L);
        budget.complete();
        // A 2 s run pauses the budget for 8 s: one nanosecond short it is still closed, and at
        // exactly 8 s it opens.
        now.addAndGet(7_999_999_999L);
        assertFalse(budget.acquire());
        now.addAndGet(1);
        assertTrue(budget.acquire());
        now.addAndGet(50_000_000L);
        budget.complete();
        // A 50 ms run still pauses for 500 ms, more than four times its length.
        now.addAndGet(499_999_999L);
        assertFalse(budget.acquire());
        now.addAndGet(1);
        assertTrue(budget.acquire());
        now.addAndGet(60_000_000_000L);
        budget.complete();
        // After a 60 s run it is still closed just under 30 s later.
        now.addAndGet(29_999_999_999L);
        assertFalse(budget.acquire());
    }

    /** Grass up to 64, with water at x=0 and lava at x=10 on top. */
    static final World MEADOW = world((x, y, z) -> y > 64 ? Material.AIR
            : y < 64 ? Material.STONE : x == 0 ? Material.WATER : x == 10 ? Material.LAVA : Material.GRASS_BLOCK, 60000);

    /** Netherrack floor up to 31 (lava at x=0), open to 99, rock to 122, bedrock roof; a ledge at 50 in x=0. */
    static final World NETHER = world((x, y, z) -> y <= 30 ? Material.NETHERRACK
            : y == 31 ? (x == 0 ? Material.LAVA : Material.NETHERRACK)
            : y == 50 && x == 0 ? Material.NETHERRACK
            : y < 100 || y > 127 ? Material.AIR : y <= 122 ? Material.NETHERRACK : Material.BEDROCK, 60000);

    @Test
    void safeSpotOnTheSurfaceAvoidsFluidsHazardsAndLeavesTheBand() throws Exception {
        // Water and lava underfoot are refused, lava within 2 blocks rules a spot out, and the
        // spot must lie in 40..200.
        String hazards = "unsafe-blocks: [WATER, LAVA]\nsearch: {clearance-blocks: [LAVA], clearance-radius: 2, min-y: 40, max-y: 200}\n";
        RtpWorld surface = rtpWorld(hazards);
        // At x=5 the grass top is 64, so the spot is the block centre 5.5, 7.5 one above, at 65.
        Location spot = SafeSpot.evaluate(MEADOW, 5, 7, surface);
        assertEquals(5.5, spot.getX());
        assertEquals(65.0, spot.getY());
        assertEquals(7.5, spot.getZ());
        // x=0 has water on top.
        assertNull(SafeSpot.evaluate(MEADOW, 0, 7, surface));
        // x=8 is 2 from the lava at x=10, inside the clearance radius; x=7 is 3 away and passes.
        assertNull(SafeSpot.evaluate(MEADOW, 8, 7, surface));
        assertTrue(SafeSpot.evaluate(MEADOW, 7, 7, surface) != null);
        // Raising min-y to 70 puts the surface below the band.
        assertNull(SafeSpot.evaluate(MEADOW, 5, 7, rtpWorld(hazards.replace("min-y: 40", "min-y: 70"))));
    }

    @Test
    void safeSpotUnderARoofTakesTheLowestSafeOpeningInTheBand() throws Exception {
        String roofed = "unsafe-blocks: [LAVA, BEDROCK]\nsearch: {mode: ROOFED, clearance-blocks: [LAVA], clearance-radius: 2, min-y: 32, max-y: 120}\n";
        // At x=5 the floor top is netherrack at 31, so the lowest opening is 32.
        assertEquals(32.0, SafeSpot.evaluate(NETHER, 5, 5, rtpWorld(roofed)).getY());
        // At x=0 the floor top is lava, so the next safe opening is on the ledge at 50, giving 51.
        assertEquals(51.0, SafeSpot.evaluate(NETHER, 0, 5, rtpWorld(roofed)).getY());
        // With min-y 33 the opening at 32 is out, and x=5 has no other floor in the band.
        assertNull(SafeSpot.evaluate(NETHER, 5, 5, rtpWorld(roofed.replace("min-y: 32", "min-y: 33"))));
    }

    @Test
    void ringShrinksToTheWorldBorderAndTheServerLimit() throws Exception {
        AtomicLong limit = new AtomicLong(29_999_984);
        // A proxy server answers only getMaxWorldSize, from limit; every other method gives null.
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getMaxWorldSize") ? (int) limit.get() : null));
        // The border is 2000 wide around 0,0, so each edge is 1000 from the centre.
        World small = world((x, y, z) -> Material.AIR, 2000);
        // The outer edge ends 16 short of the border at 984. With min 3000 also past the border,
        // the inner edge drops to 590.
        assertArrayEquals(new int[] {590, 984}, DestinationPool.ring(small, rtpWorld("radius: {min: 3000, max: 5000}")));
        assertArrayEquals(new int[] {500, 984}, DestinationPool.ring(small, rtpWorld("radius: {min: 500, max: 5000}")));
        assertArrayEquals(new int[] {100, 500}, DestinationPool.ring(small, rtpWorld("radius: {min: 100, max: 500}")));
        // With the border ignored, the band stays as configured, well under the server limit.
        assertArrayEquals(new int[] {3000, 5000}, DestinationPool.ring(small,
                rtpWorld("radius: {min: 3000, max: 5000}\nrespect-world-border: false")));
        limit.set(600);
        // A server limit of 600, below the border's 1000, now sets the outer edge, again 16 short
        // at 584.
        assertArrayEquals(new int[] {100, 584}, DestinationPool.ring(small, rtpWorld("radius: {min: 100, max: 5000}")));
    }

    @TempDir
    File dir;

    @Test
    void soundCuesParseVolumeAndPitchAndSkipBlankOrNested() throws Exception {
        try (Harness h = new Harness(dir)) {
            YamlConfiguration config = new YamlConfiguration();
            // A cue is a sound name with optional volume and pitch. bad has a pitch that is not a
            // number, blank is empty and nested is a section.
            config.loadFromString("category: loud\nfull: a.full 0.5 1.5\nbare: a.bare\nbad: a.bad 0.5 loud\n"
                    + "blank: ''\nnested: {x: a.nested}\n");
            WARNINGS.clear();
            Sounds sounds = new Sounds(h.plugin(), config, LOG);
            // Only one warning is expected from all of these entries.
            assertEquals(1, WARNINGS.size(), WARNINGS.toString());
            h.type("join Ann");
            // Each event is played, but the blank and nested ones print nothing.
            for (String event : new String[] {"blank", "nested", "full", "bare", "bad"}) sounds.play(h.player("Ann"), event);
            h.expect("[Ann] (sound) a.full 0.5 1.5");
            h.expect("[Ann] (sound) a.bare 1.0 1.0");
            // A bad pitch drops the given volume too, so both fall back to 1.0.
            h.expect("[Ann] (sound) a.bad 1.0 1.0");
            assertTrue(h.server.output().stream().noneMatch(line -> line.contains("a.nested")));
        }
    }
}
