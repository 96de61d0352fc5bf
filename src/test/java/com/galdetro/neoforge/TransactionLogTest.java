/*
 * Checks that purchases are held and written to the day's log ten at a time. Also checks that an
 * admin backup copies the logs and deletes backup folders whose timestamp is more than thirty days
 * old.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.flushTransactions;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class TransactionLogTest {
    private static final Path LOGS = Path.of("cobbleshop/transactions");

    private static long logged(String shopId) throws IOException {
        Path today = LOGS.resolve(ShopHost.todaysLog());
        // Splitting with limit -1 keeps a trailing empty piece, so pieces − 1 counts every match:
        // 10 entries give 11 pieces. A missing file counts as 0.
        return !Files.exists(today) ? 0 : Files.readString(today).split("\"shopId\": \"" + shopId + "\"", -1).length - 1;
    }

    @Test
    void transactionsAreSavedInTensToTheDaysFile() throws IOException {
        // Flushing first empties the buffer, so exactly the tenth purchase triggers the write.
        flushTransactions();
        act("join ledgerowner", "join ledgerbuyer", "give ledgerowner apple 1", "place ledgerowner chest 600 64 0",
                "fill 600 64 0 apple 20", "look ledgerowner 600 64 0", "ledgerowner /shop create 1", "money ledgerbuyer 100");
        String id = shopAt(600, 64, 0).getId().toString();
        for (int i = 0; i < 9; i++) {
            act("ledgerbuyer /qs buy " + id + " 1");
        }
        assertEquals(0, logged(id));
        act("ledgerbuyer /qs buy " + id + " 1");
        assertEquals(10, logged(id));
    }

    @Test
    void aBackupCopiesTheLogsAndPrunesBackupsOlderThanThirtyDays() throws IOException {
        // Backup folder names carry this timestamp format, which is what the age check reads.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        Path old = Files.createDirectories(LOGS.resolve("backups/backup_" + LocalDateTime.now().minusDays(31).format(format)));
        Path recent = Files.createDirectories(LOGS.resolve("backups/backup_" + LocalDateTime.now().minusDays(29).format(format)));
        // An extra log file must be copied into the new backup along with today's.
        Files.writeString(LOGS.resolve("transactions_2026-01-01.json"), "[]");
        act("join archivist op", "archivist /shop admin backup");
        // The 31-day-old backup is deleted and the 29-day-old one is kept.
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        assertTrue(ShopHost.backedUp("transactions_2026-01-01.json"));
    }
}
