/*
 * Starts the server main in separate JVMs over a temporary folder. The first run makes a shop and
 * a purchase, then stops. The stop must write the shops file, the day's transaction log and one
 * backup, and the next run must load the shop and its display. A second test checks on the shared
 * in-process server that an hour of ticks saves and backs up the log.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.flushTransactions;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndStopTest {

    /** Runs the host example in its own JVM; "<id>" in the later lines is the shop id a menu showed. */
    private static String runServer(Path folder, String first, String later) throws Exception {
        // Uses the test classpath, with the folder as the working folder so all relative paths
        // land in it. Error output is discarded, so only standard output is read.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        // Closing the writer at the end of the block closes the process's input after the last
        // commands.
        try (Writer in = process.outputWriter()) {
            in.write(first);
            in.flush();
            String id = null;
            // Skipped when there are no later lines. Otherwise standard output is read line by
            // line until a line with "/qs buy" gives the id, and the first pass appends an empty
            // line before any read. If output ends first, id stays null and the replace below
            // throws.
            for (String line = ""; later != null && id == null && line != null; line = out.readLine()) {
                output.append(line).append('\n');
                Matcher matcher = Pattern.compile("/qs buy (\\S+)").matcher(line);
                id = matcher.find() ? matcher.group(1) : null;
            }
            // Without later lines, "stop" ends the run.
            in.write(later == null ? "stop\n" : later.replace("<id>", id));
        }
        // Collects whatever the process prints after the id was found, up to its exit.
        output.append(out.lines().collect(Collectors.joining("\n")));
        // The process must exit with code 0.
        assertEquals(0, process.waitFor());
        return output.toString();
    }

    @Test
    void stopSavesShopsAndTransactionsWithABackupAndStartLoadsThemWithTheirDisplays(@TempDir Path folder) throws Exception {
        String first = runServer(folder, """
                join alice op
                join bob
                place alice chest 0 64 0
                fill 0 64 0 diamond 10
                give alice diamond 1
                look alice 0 64 0
                alice /shop create 5
                money bob 100
                click bob 0 64 0
                """, """
                bob /qs buy <id> 2
                inv bob
                bob /shop balance
                stop
                """);
        assertTrue(first.contains("bob: §aPurchased 2x Diamond for $10.00"), first);
        // 2 × 5 = 10 spent, so 100 − 10 = 90.
        assertTrue(first.contains("bob: §aYour balance: §e$90.00"), first);

        assertTrue(Files.exists(folder.resolve("world/cobbleshop/shops.dat")));
        String log = ShopHost.todaysLog();
        assertTrue(Files.readString(folder.resolve("cobbleshop/transactions/" + log)).contains("\"type\": \"PURCHASE\""));
        File[] backups = folder.resolve("cobbleshop/transactions/backups").toFile().listFiles();
        // The folder is new and stopped once, so exactly one backup folder exists.
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], log).exists());

        // The second run loads the saved data. "entities" prints the display entity that was
        // recreated.
        String second = runServer(folder, "join alice op\nalice /shop admin list\nentities\n", null);
        assertTrue(second.contains("alice: §eDiamond §f- $5.00 §7(by alice at BlockPos{x=0, y=64, z=0})"), second);
        assertTrue(second.contains("item_display at 0.5 65.4 0.5 showing Diamond, scale 0.4, billboard CENTER"), second);
    }

    @Test
    void aScheduledBackupSavesEveryHourOfTicks() throws Exception {
        // Pending transactions are saved first, so only the tick schedule can write this purchase.
        flushTransactions();
        act("join tickowner", "join tickbuyer", "place tickowner chest 900 64 0", "fill 900 64 0 apple 5",
                "give tickowner apple 1", "look tickowner 900 64 0", "tickowner /shop create 1", "money tickbuyer 10");
        String id = shopAt(900, 64, 0).getId().toString();
        act("tickbuyer /qs buy " + id + " 1");
        Path log = Path.of("cobbleshop/transactions", ShopHost.todaysLog());

        // 72000 ticks at 20 per second is one hour. One tick short, the purchase is not yet in the
        // log, and the next tick saves and backs it up.
        act("tick 71999");
        assertFalse(Files.exists(log) && Files.readString(log).contains(id));
        act("tick 1");
        assertTrue(Files.readString(log).contains(id));
        assertTrue(ShopHost.backedUp(ShopHost.todaysLog()));
    }
}
