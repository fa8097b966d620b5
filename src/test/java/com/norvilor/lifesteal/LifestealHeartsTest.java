/*
 * Runs the LifestealHearts plug-in inside the console-driven host server and checks substrings of
 * what it prints. Each test feeds console lines through run, which starts the host on first use
 * against the test's own temporary folder and returns only the output printed since the last call.
 * restart stops the host and writes config.yml, so the next run starts a fresh plug-in with those
 * settings. The plug-in's own files stay in the same folder, so hearts carry over across restarts
 * within one test.
 */
package com.norvilor.lifesteal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the stand-in server, which loads the plug-in by its plugin.yml, with console lines. */
class LifestealHeartsTest {
    /**
     * JUnit gives each test method its own empty folder and a new instance, so server is null at
     * the start of every test.
     */
    @TempDir
    Path dir;
    /**
     * run resets this after reading, so each call returns only the lines its own console input
     * caused.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Starts the server if it is not running, runs the lines, returns what they printed. */
    private String run(String... lines) throws Exception {
        // Starting lazily lets a test call restart first, so the plug-in reads that config.yml
        // when it is enabled.
        if (server == null) {
            server = new Server(dir.toFile(), new PrintStream(out, true));
            server.load(getClass().getClassLoader());
        }
        for (String line : lines) {
            server.console(line);
        }
        String printed = out.toString();
        out.reset();
        return printed;
    }

    /** Stops the server and writes the config.yml that its next start reads. */
    private void restart(String config) throws Exception {
        // Stopping disables the plug-in; the data test relies on this to save hearts that changed
        // after the last timed save.
        if (server != null) {
            server.stop();
            server = null;
        }
        // The folder may not exist yet when a test writes its config before the plug-in has ever
        // run.
        Files.createDirectories(dir.resolve("plugins/LifestealHearts"));
        Files.writeString(dir.resolve("plugins/LifestealHearts/config.yml"), config);
    }

    /**
     * The whole output is the failure message, so a failed check shows what was actually printed.
     */
    private static void has(String printed, String... parts) {
        for (String part : parts) {
            assertTrue(printed.contains(part), printed);
        }
    }

    @Test
    void enablesWithConfigDefaultsAndClampsEditedSettings() throws Exception {
        has(run(), "LifestealHearts enabled (start=10, min=1, max=20, ban=24h).");
        has(Files.readString(dir.resolve("plugins/LifestealHearts/config.yml")), "start-hearts: 10");
        // With no start given the default is 10; zeros for min, max and ban are raised to 1, and
        // start then falls to the new max, giving start=1, min=1, max=1, ban=1h.
        restart("min-hearts: 0\nmax-hearts: 0\nban-time-hours: 0\n");
        has(run(), "(start=1, min=1, max=1, ban=1h)");
    }

    @Test
    void joinSetsMaxHealthFromHeartsAndShowsThemEverySecond() throws Exception {
        restart("start-hearts: 7\n");
        // Two health per heart: 7 hearts give max health 14.0, and the join sets health to that
        // maximum.
        has(run("join Alice", "look Alice", "tick 20"), "[Alice action bar] 7 ", "health 14.0 of max 14.0");
        // After the first 20 ticks, 19 more print no action bar and the 20th prints it again, so
        // it repeats every 20 ticks.
        assertFalse(run("tick 19").contains("action bar"));
        has(run("tick"), "[Alice action bar] 7 ");
    }

    @Test
    void pvpKillStealsAHeart() throws Exception {
        // From the default 10 hearts, Alice rises to 11 (max 22.0) and Bob falls to 9.
        has(run("join Alice", "join Bob", "kill Bob Alice", "look Alice"), "health 22.0 of max 22.0",
                "[Alice] [Lifesteal] You stole a heart from Bob! (11",
                "[Bob] [Lifesteal] You lost a heart to Alice! (9");
    }

    @Test
    void deathsWithoutAnotherKillerCostNothingAndAKillerAtMaxGainsNothing() throws Exception {
        restart("max-hearts: 10\n");
        // A death with no killer and a self-kill both leave Bob's hearts alone, so after
        // respawning his max is still 20.0.
        String printed = run("join Alice", "join Bob", "kill Bob", "kill Bob Bob", "respawn Bob", "tick", "look Bob");
        assertFalse(printed.contains("[Bob] [Lifesteal]"));
        has(printed, "max 20.0");
        // With max 10, Alice already holds 10 and gains nothing, keeping max 20.0, while Bob still
        // loses one, down to 9.
        has(run("kill Bob Alice", "look Alice"), "the maximum of 10 hearts", "max 20.0", "(9 hearts left)");
    }

    @Test
    void dyingAtMinHeartsBansAndKicksTwoTicksLater() throws Exception {
        restart("start-hearts: 1\n");
        // The ban is not issued on the death tick itself; the next tick issues it and kicks, so it
        // lands two ticks after the death.
        assertFalse(run("join Carl", "kill Carl", "tick").contains("banned"));
        has(run("tick", "join Carl"), "Carl was banned by LifestealHearts", "Banned for 24 hour(s).",
                "Carl was kicked: You lost your last heart!\nYou are banned for 24", "Carl may not join");
    }

    @Test
    void respawnSetsMaxHealthFromHeartsAtFullHealth() throws Exception {
        // Bob is left with 9 hearts, so the respawn gives max 18.0 and full health.
        has(run("join Alice", "join Bob", "kill Bob Alice", "respawn Bob", "tick", "look Bob"),
                "health 18.0 of max 18.0, online, alive");
    }

    @Test
    void withdrawHeartGivesAHeartItem() throws Exception {
        has(run("join Alice", "as Alice withdrawheart", "look Alice"), "withdrew a heart. (9",
                "max 18.0", "main hand Heart x1 [A fragment of");
    }

    @Test
    void withdrawIsRefusedAtMinAndForTheConsoleAndDropsWhenTheInventoryIsFull() throws Exception {
        has(run("withdrawheart"), "[console] [Lifesteal] Only players");
        // 2304 is 36 slots of 64, which fills the whole inventory, so the heart item is dropped at
        // Alice's feet instead.
        has(run("join Alice", "give Alice DIRT 2304", "as Alice withdrawheart"), "[world] Heart x1",
                "at the feet of Alice", "inventory was full");
        restart("start-hearts: 1\n");
        // Bob starts at 1 heart, which is the minimum, so the withdrawal is refused and nothing is
        // added.
        has(run("join Bob", "as Bob withdrawheart", "look Bob"), "can't withdraw your last heart", "inventory []");
    }

    @Test
    void rightClickingAHeartItemConsumesOneFromEitherHand() throws Exception {
        // Two withdrawals leave Alice at 8 hearts with both heart items stacked in her main hand.
        run("join Alice", "as Alice withdrawheart", "as Alice withdrawheart");
        // Using one takes her from 8 to 9 hearts, max 18.0, with one item left; the click is
        // cancelled so the item's normal use does not happen.
        has(run("use Alice", "look Alice"), "consumed a heart! (9", "click cancelled",
                "health 18.0 of max 18.0", "main hand Heart x1");
        // The swap moves the last item to the off hand; using it there brings Alice to 10 and
        // empties that hand.
        has(run("swap Alice", "use Alice off", "look Alice"), "(10 hearts)", "off hand empty");
    }

    @Test
    void heartItemAtMaxIsKeptButCancelledAndPlainNetherStarsAreLeftAlone() throws Exception {
        restart("max-hearts: 10\n");
        // Withdrawing takes Alice to 9 and the console's heart add brings her back to the maximum
        // of 10, so using the item is refused, cancelled and the item kept.
        has(run("join Alice", "as Alice withdrawheart", "heart add Alice 1", "use Alice", "look Alice"),
                "maximum of 10 hearts.", "click cancelled", "main hand Heart x1");
        // A nether star given without heart-item data is not treated as a heart.
        String printed = run("join Bob", "give Bob NETHER_STAR 1", "use Bob");
        has(printed, "click not cancelled");
        assertFalse(printed.contains("[Bob] [Lifesteal]"));
    }

    @Test
    void heartAddGivesHeartsToOnlineAndKnownOfflinePlayers() throws Exception {
        // Bob needs op to pass the permission check for heart add.
        has(run("op Bob", "join Alice", "join Bob", "as Bob heart add Alice 2", "look Alice"),
                "[Alice] [Lifesteal] You received 2 heart(s). (12", "health 24.0 of max 24.0",
                "[Bob] [Lifesteal] Added 2 heart(s) to Alice. (12/20");
        // Alice gets the heart while offline, 12 to 13, and it shows as max 26.0 when she rejoins.
        has(run("quit Alice", "heart add Alice 1", "join Alice", "look Alice"), "(13/20 hearts)", "max 26.0");
    }

    @Test
    void heartAddAnswersEachWrongInputAndCapsAHugeAmount() throws Exception {
        run("join Alice");
        // Alice is not an op, so she may not use the command.
        has(run("as Alice heart add Alice 1"), "do not have permission");
        has(run("heart add Alice"), "Usage: /heart add");
        has(run("heart add Zed 1"), "Zed was not found.");
        has(run("heart add Alice two"), "'two' is not a valid");
        has(run("heart add Alice 0"), "at least 1.");
        // Integer.MAX_VALUE is capped to the room below the maximum: from 10 only 10 fit, ending
        // at 20.
        has(run("heart add Alice 2147483647"), "Added 10 heart(s) to Alice. (20/20 hearts) (capped");
    }

    @Test
    void tabCompletesHeartOnlyForThoseWithThePermission() throws Exception {
        run("op Bob", "join Alice", "join Bob");
        has(run("tab Bob heart "), "[add]");
        has(run("tab Bob heart add A"), "[Alice]");
        has(run("tab Bob heart add Alice "), "[1, 2, 5, 10]");
        // Alice is not an op, so she is offered nothing.
        has(run("tab Alice heart "), "[]");
    }

    @Test
    void dataYmlKeepsHeartsAcrossRestartsAndIsClampedWhenRead() throws Exception {
        Path data = dir.resolve("plugins/LifestealHearts/data.yml");
        // Hearts changed here are not on disk after 99 ticks; the 100th tick is the first that
        // writes data.yml.
        run("join Alice", "join Bob", "kill Bob Alice", "tick 99");
        assertFalse(Files.exists(data));
        run("tick");
        // Alice is stored with 11 hearts and Bob with 9.
        has(Files.readString(data), ": 11", ": 9");
        // This second kill comes after the timed save, so only the stop inside restart saves it;
        // Alice rejoins with 12.
        run("kill Bob Alice");
        restart("");
        has(run("join Alice", "look Alice"), "[Alice action bar] 12 ", "max 24.0");
        // The stored 12 is lowered to the new maximum of 5 when it is read.
        restart("max-hearts: 5\n");
        has(run("join Alice"), "[Alice action bar] 5 ");
    }
}
