/*
 * One test a job, each through the plug-in on the stand-in server as a player or admin would use it:
 * typed commands, clicks and events, with the printed lines as the evidence.
 */
package net.beltaza.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {

    /**
     * Each test gets its own empty folder as the server directory. The restart tests open a second
     * harness on the same folder, so it loads whatever the first one wrote there.
     */
    @TempDir
    File dir;

    @Test
    void startSavesFilesFillsPoolsBindsCommandsAndHooksPlaceholders() throws Exception {
        // Closing the harness at the end of the block stops the plug-in. The restart tests need
        // this so the next harness reads the saved files.
        try (Harness h = new Harness(dir)) {
            h.expect("PlaceholderAPI hooked");
            h.expect("Random teleport ready - 3 destination world(s)");
            for (String file : new String[] {"settings.yml", "menu-rtp.yml", "menu-queue.yml"}) {
                assertTrue(h.data(file).isFile(), file);
            }
            // Pools are not yet filled when start returns, so the test polls until the nether pool
            // reports at least one ready destination.
            Harness.until(() -> h.plugin().service().pool("nether").readyCount() > 0, "a pooled destination");
            // type runs its lines in order: Ann joins, asks for completions after "/rtp ", then
            // has text resolved through PlaceholderAPI. A jump count of 0 for a new player shows
            // the expansion answers.
            h.type("join Ann", "Ann tab /rtp ", "papi Ann jumps=%skrtp_jumps%");
            h.expect("[Ann] (tab) overworld, nether, the_end");
            h.expect("[papi] jumps=0");
        }
    }

    @Test
    void rtpArrivesOnSafeSpotInBandCountsJumpAndStartsCooldown() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "Ann /rtp overworld");
            h.expect("[Ann] Teleporting to Overworld in 5s");
            h.expect("[Ann] Teleported to Overworld at");
            Location at = h.at("Ann");
            // The ring is the larger of |x| and |z|, so the band is square rather than round; for
            // example x=-1200, z=4300 gives ring 4300.
            int ring = Math.max(Math.abs(at.getBlockX()), Math.abs(at.getBlockZ()));
            // The inner edge is checked 2 blocks loose, so a ring of 998 or 999 still passes
            // against the 1000 minimum.
            assertTrue(ring >= 1000 - 2 && ring <= 5000, "ring " + ring);
            assertTrue(at.getBlockY() >= 40 && at.getBlockY() <= 200, "y " + at.getBlockY());
            // The arrival point is the feet position, so the block one below must be the grass
            // top.
            assertEquals(Material.GRASS_BLOCK, at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType());
            // The placeholder is resolved before the second /rtp, so the jump count of 1 comes
            // from the overworld teleport alone. The nether request then meets the cooldown that
            // teleport started.
            h.type("papi Ann %skrtp_jumps%", "Ann /rtp nether");
            h.expect("[papi] 1");
            h.expect("[Ann] You can teleport again in");
            h.type("Ann /rtp mars");
            h.expect("[Ann] Unknown world 'mars'. Available: overworld, nether, the_end");
        }
    }

    @Test
    void warmupIsCancelledByMovingAndByDamage() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "Ann /rtp overworld");
            // expect matches part of a line, so this only waits for the 5 second warm-up notice.
            h.expect("in 5s");
            // A 2-block step during the warm-up is enough to cancel it.
            h.type("Ann move 2 0 0");
            h.expect("[Ann] Teleport cancelled - you moved.");
            h.type("Ann /rtp overworld");
            h.expect("in 5s");
            h.type("Ann damage ENTITY_ATTACK 1");
            h.expect("[Ann] Teleport cancelled - you took damage.");
            h.type("papi Ann %skrtp_teleporting%");
            h.expect("[papi] false");
        }
    }

    @Test
    void arrivalProtectionAbsorbsConfiguredCauseOnly() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "op Ann", "Ann /rtp nether");
            h.expect("[Ann] Teleported to Nether");
            // Both hits come right after arrival, but only the FALL one is cancelled while the 2
            // attack points land in full, so the protection filters by cause.
            h.type("Ann damage FALL 6", "Ann damage ENTITY_ATTACK 2");
            h.expect("[Ann] (damage FALL cancelled)");
            h.expect("[Ann] (took 2.0 ENTITY_ATTACK damage)");
        }
    }

    @Test
    void costIsRefusedWithoutMoneyAndDebitedWithIt() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "op Ann", "Ann /rtp the_end");
            // With no balance set Ann holds 0, so the 100 cost is refused.
            h.expect("[Ann] You need 100 for this teleport.");
            h.type("money Ann 150", "Ann /rtp the_end");
            h.expect("[Ann] Teleported to The End");
            Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            // Read straight from the economy registered with Bukkit's services manager: 150 set
            // minus the 100 cost leaves 50.0.
            assertEquals(50.0, economy.getBalance(h.player("Ann")));
        }
    }

    @Test
    void rtpMenuCardTeleportsAndQueueButtonOpensQueueMenu() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "op Ann", "Ann /rtp");
            h.expect("[Ann] (menu) Random teleport");
            // expect returns the matched line, so the end card's text can be checked for its cost
            // and for any token left unfilled.
            String card = h.expect("slot 15: END_STONE \"THE END\"");
            assertTrue(card.contains("Cost: 100") && !card.contains("%"), card);
            // Slot 11 holds the overworld card.
            h.type("Ann click 11");
            h.expect("[Ann] Teleported to Overworld");
            // Slot 21 is the queue button; it opens the queue menu, whose slot 20 leads back.
            h.type("Ann /rtp", "Ann click 21");
            h.expect("[Ann] (menu) Duel queue");
            h.expect("slot 20: ARROW \"Back\"");
        }
    }

    @Test
    void adminReloadAppliesChangedSettingsAndStatusShowsPools() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "Ann /skrtp status");
            // Without op Ann lacks the admin permission, so status is refused.
            h.expect("[Ann] You do not have permission to use /skrtp.");
            // The end world is disabled by editing the file on disk before reloading.
            YamlConfiguration settings = YamlConfiguration.loadConfiguration(h.data("settings.yml"));
            settings.set("worlds.the_end.enabled", false);
            settings.save(h.data("settings.yml"));
            // A line without a player name runs as the console, which is why the answers carry
            // [CONSOLE].
            h.type("/skrtp reload");
            h.expect("[CONSOLE] Reloaded - 2 world(s) ready.");
            h.type("Ann /rtp the_end", "/skrtp status");
            h.expect("[Ann] Unknown world 'the_end'. Available: overworld, nether");
            // Status reports each pool against a target of 20.
            h.expect("[CONSOLE] TELEPORT » Destination pools (target 20 each):");
            h.expect("overworld (world) ready");
        }
    }

    @Test
    void duelQueueMatchesTwoPlayersAndTeleportsThemSideBySide() throws Exception {
        try (Harness h = new Harness(dir)) {
            // Cid is not queued and so gets the broadcast, whose clickable join button prints as
            // its command.
            h.type("join Ann", "join Bob", "join Cid", "Ann /rtpqueue overworld");
            h.expect("[Ann] You joined the queue for Overworld (1/2).");
            h.expect("[Cid] [Click to join] [click: /rtpqueue overworld]");
            h.type("Bob /rtpqueue overworld");
            // The second player fills the 2-player queue, which starts the countdown.
            h.expect("Match found: Ann, Bob.");
            h.expect("Duel teleport in 1...");
            // Expected twice, one arrival per matched player.
            h.expect("Teleported to Overworld at");
            h.expect("Teleported to Overworld at");
            Location ann = h.at("Ann");
            Location bob = h.at("Bob");
            // Distance squared between 16 and 6400 means the two land in one world 4 to 80 blocks
            // apart.
            assertTrue(ann.getWorld() == bob.getWorld() && ann.distanceSquared(bob) >= 16
                    && ann.distanceSquared(bob) <= 80 * 80, ann + " / " + bob);
        }
    }

    @Test
    void duelQueueLeaveSwitchAndQuitDuringCountdown() throws Exception {
        try (Harness h = new Harness(dir)) {
            // Queueing for a second world takes Ann out of the first. The leave message names the
            // key, the join message the display name.
            h.type("join Ann", "join Bob", "Ann /rtpqueue nether", "Ann /rtpqueue the_end");
            h.expect("[Ann] You left the queue for nether.");
            h.expect("[Ann] You joined the queue for The End (1/2).");
            h.type("Ann /leavequeue");
            h.expect("[Ann] You left the queue for The End.");
            h.type("Ann /rtpqueue overworld", "Bob /rtpqueue overworld");
            h.expect("[Bob] Match found");
            // Ann quits during the countdown, which calls the match off for Bob, who stays queued
            // for the overworld.
            h.type("quit Ann");
            h.expect("[Bob] Ann left - the match was called off.");
            h.type("papi Bob [%skrtp_queue_world%]");
            h.expect("[papi] [overworld]");
            // Bob must not be teleported after the called-off match.
            assertFalse(h.seen("[Bob] Teleported", 4));
        }
    }

    @Test
    void queueToggleMutesBroadcastAcrossRestart() throws Exception {
        try (Harness h = new Harness(dir)) {
            // Cid mutes queue broadcasts while Dee keeps them.
            h.type("join Ann", "join Cid", "join Dee", "Cid /rtpqueuetoggle");
            h.expect("[Cid] Queue broadcasts are now off.");
            h.type("Ann /rtpqueue overworld");
            h.expect("[Dee] Ann is waiting for a duel in Overworld (1/2).");
            h.expect("[Dee] [Click to join]");
            h.type("where Cid");
            // Dee got the waiting line, but no line for Cid may start with it.
            assertTrue(h.server.output().stream().noneMatch(line -> line.startsWith("[Cid] Ann is waiting")));
        }
        // A second harness on the same folder is a restart, so Cid's mute must come back from
        // disk.
        try (Harness h = new Harness(dir)) {
            h.type("join Cid", "papi Cid %skrtp_queue_broadcast%");
            h.expect("[papi] false");
        }
    }

    @Test
    void placeholdersAndTabCompletion() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.type("join Ann", "Ann /rtpqueue nether");
            h.expect("[Ann] You joined the queue for Nether");
            // The text holds six placeholders: the world name and key, the queued world, the count
            // queued for nether, the overworld cooldown, and one unknown name, which is left as
            // written.
            h.type("papi Ann %skrtp_world%|%skrtp_world_key%|%skrtp_queue_world%|%skrtp_queued_nether%|%skrtp_cooldown_overworld%|%skrtp_unknown%");
            h.expect("[papi] Overworld|overworld|nether|1|0|%skrtp_unknown%");
            // The same /skrtp completion is asked before and after op: there are no suggestions
            // without the permission, and "reload" with it.
            h.type("Ann tab /rtpqueue n", "Ann tab /skrtp r", "op Ann", "Ann tab /skrtp r");
            h.expect("[Ann] (tab) nether");
            h.expect("[Ann] (tab) ");
            h.expect("[Ann] (tab) reload");
        }
    }

    @Test
    void recordsSurviveRestartAndOldMuteFileMovesOnce() throws Exception {
        // Bukkit's offline-mode UUID for the name Eve, so the Eve who joins in the second run owns
        // the stored mute.
        UUID eve = UUID.nameUUIDFromBytes("OfflinePlayer:Eve".getBytes(StandardCharsets.UTF_8));
        File mutes = new File(dir, "plugins/SKRtp/data/queue-mutes.yml");
        Files.createDirectories(mutes.getParentFile().toPath());
        // The old mutes file has one valid UUID and one entry that is not a UUID; only the valid
        // one counts as moved.
        Files.writeString(mutes.toPath(), "muted:\n- " + eve + "\n- not-a-uuid\n");
        try (Harness h = new Harness(dir)) {
            h.expect("Moved 1 muted players out of the old queue-mutes.yml.");
            h.type("join Ann", "Ann /rtp overworld");
            h.expect("[Ann] Teleported to Overworld");
        }
        // The old file is gone once its entries have been moved.
        assertFalse(mutes.exists());
        try (Harness h = new Harness(dir)) {
            // The two players are Ann with her jump and Eve with the moved mute.
            h.expect("Loaded teleport records for 2 players");
            h.type("join Ann", "join Eve", "papi Ann %skrtp_jumps%", "papi Eve %skrtp_queue_broadcast%", "Ann /rtp overworld");
            h.expect("[papi] 1");
            h.expect("[papi] false");
            // Ann's cooldown from the first run also survives the restart.
            h.expect("[Ann] You can teleport again in");
            // The old file is not moved a second time.
            assertTrue(h.server.output().stream().noneMatch(line -> line.contains("Moved")));
        }
    }

    @Test
    void finalSaveOnStopLandsAfterAQueuedAutoSave() throws Exception {
        // There is no try block because the harness is closed on another thread, so the test can
        // release the writer while the stop is under way.
        Harness h = new Harness(dir);
        h.type("join Ann", "Ann /rtp overworld");
        h.expect("[Ann] Teleported to Overworld");
        RtpStore store = h.plugin().store();
        // The store's private writer executor is taken by reflection so a blocking task can be
        // queued on it.
        Field field = RtpStore.class.getDeclaredField("writer");
        field.setAccessible(true);
        ExecutorService writer = (ExecutorService) field.get(store);
        // A slow disk: the writer thread is held until the stop has begun.
        CountDownLatch disk = new CountDownLatch(1);
        writer.execute(() -> {
            try {
                disk.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        UUID ann = h.player("Ann").getUniqueId();
        store.save(false, false); // an auto-save's copy with 1 jump waits behind it
        // The jump count in memory is now 2, while the queued copy still holds 1.
        store.addJump(ann);
        // Closing runs on its own thread because the stop has to wait behind the blocked writer.
        Thread stopping = new Thread(() -> {
            try {
                h.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        stopping.start();
        // The disk is released only once the writer has been shut down, so the stop's final save
        // is queued after the auto-save.
        Harness.until(writer::isShutdown, "the stop to reach the writer");
        disk.countDown();
        stopping.join();
        // A value of 2 on disk shows the final save landed after the older copy with 1.
        assertEquals("2", YamlConfiguration.loadConfiguration(h.data("data/rtp.yml")).getString(ann + ".jumps"));
    }
}
