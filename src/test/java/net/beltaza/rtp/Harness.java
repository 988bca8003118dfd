/*
 * Test helper: starts the plug-in on the stand-in server in-process, as the start does (its own
 * plugin.yml and resources from the class path), types lines and waits for printed lines with a
 * generous deadline, so the tests hold on a slow machine.
 */
package net.beltaza.rtp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.beltaza.standin.StandInServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class Harness implements AutoCloseable {
    final File dir;
    final StandInServer server;
    private int cursor;

    Harness(File dir) throws Exception {
        this.dir = dir;
        this.server = new StandInServer(dir, Harness.class.getClassLoader());
    }

    RtpPlugin plugin() { return (RtpPlugin) server.plugin(); }

    File data(String name) { return new File(dir, "plugins/SKRtp/" + name); }

    /** Types each line and waits until the main thread ran it. */
    Harness type(String... lines) {
        for (String line : lines) server.type(line);
        return this;
    }

    /** The next printed line, after the last one expected, that contains the text. */
    String expect(String text) throws InterruptedException {
        int at = server.await(cursor, line -> line.contains(text), 30);
        assertTrue(at >= 0, "no line with '" + text + "' in:\n" + String.join("\n", server.output()));
        cursor = at + 1;
        return server.output().get(at);
    }

    /** Whether a line with the text is printed within the seconds, after the last one expected. */
    boolean seen(String text, double seconds) throws InterruptedException {
        return server.await(cursor, line -> line.contains(text), seconds) >= 0;
    }

    /** Waits up to 30 seconds for the condition, checking it every tick. */
    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    Player player(String name) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    Location at(String name) { return player(name).getLocation(); }

    @Override
    public void close() throws InterruptedException { server.stop(); }
}
