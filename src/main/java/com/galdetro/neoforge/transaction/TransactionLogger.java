/*
 * Records shop sales as Transaction objects, holds them in an in-memory queue, and appends them to
 * one pretty-printed JSON array file per calendar day under a relative log folder. logTransaction
 * builds and queues each entry and calls saveTransactions once ten have built up since the last
 * successful save; saveTransactions merges the queue into today's file and then empties the queue.
 * createBackup copies every daily file into a timestamped folder, then removes backup folders
 * older than thirty days. The history queries look only at the queue, so they never return entries
 * that have already been written.
 */
package com.galdetro.neoforge.transaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetro.neoforge.QuickShopNeo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Transaction logging system with JSON storage and automatic backups
 */
public class TransactionLogger {
    /**
     * Both paths are relative, so they resolve against the process working directory; the backup
     * folder sits inside the log folder, but the name filter in createBackup excludes it, so
     * backups are never copied into themselves.
     */
    private static final String LOG_DIR = "cobbleshop/transactions";
    private static final String BACKUP_DIR = "cobbleshop/transactions/backups";
    /**
     * Names backup folders and stamps each JSON entry; cleanOldBackups parses folder names back
     * with this same pattern, so changing it would leave existing folders unparseable and never
     * removed.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Day-only pattern, so every save on the same calendar day goes to the same file, and a new
     * file starts at local midnight.
     */
    private static final DateTimeFormatter FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    
    private final Gson gson;
    private final List<Transaction> pendingTransactions;
    /**
     * Counts entries queued since the last successful write; only saveTransactions resets it,
     * after the file is written.
     */
    private int transactionsSinceLastSave = 0;
    private static final int SAVE_INTERVAL = 10; // Save after 10 transactions

    /**
     * Creating the folders up front lets later writes assume they exist; mkdirs returns false
     * rather than throwing if creation fails.
     */
    public TransactionLogger() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.pendingTransactions = new ArrayList<>();
        ensureDirectoriesExist();
    }

    private void ensureDirectoriesExist() {
        new File(LOG_DIR).mkdirs();
        new File(BACKUP_DIR).mkdirs();
    }

    /**
     * Log a transaction
     */
    public void logTransaction(UUID shopId, UUID buyer, UUID seller, ItemStack item, int amount, double totalPrice, String type) {
        // Stores the item's registry string and display name as text instead of the stack, so
        // later changes to the stack do not alter the record; each entry gets a fresh random UUID.
        Transaction transaction = new Transaction(
            UUID.randomUUID(),
            shopId,
            buyer,
            seller,
            item.getItem().toString(),
            item.getHoverName().getString(),
            amount,
            totalPrice,
            type,
            LocalDateTime.now()
        );

        pendingTransactions.add(transaction);
        transactionsSinceLastSave++;

        QuickShopNeo.LOGGER.debug("Logged transaction: {} bought {} x{} for ${}", 
            buyer, item.getHoverName().getString(), amount, totalPrice);

        // Auto-save if we've accumulated enough transactions
        if (transactionsSinceLastSave >= SAVE_INTERVAL) {
            saveTransactions();
        }
    }

    /**
     * Save pending transactions to file
     */
    public synchronized void saveTransactions() {
        // With nothing queued, the daily file is left untouched and is not created.
        if (pendingTransactions.isEmpty()) {
            return;
        }

        try {
            // Uses the date at save time, not the entry timestamps, so entries logged just before
            // midnight but saved after it go into the next day's file.
            String today = LocalDateTime.now().format(FILE_DATE_FORMAT);
            File logFile = new File(LOG_DIR, "transactions_" + today + ".json");

            // Load existing transactions for today
            JsonArray existingTransactions = new JsonArray();
            if (logFile.exists()) {
                try {
                    String content = Files.readString(logFile.toPath());
                    existingTransactions = gson.fromJson(content, JsonArray.class);
                } catch (Exception e) {
                    QuickShopNeo.LOGGER.warn("Failed to load existing transactions, creating new file", e);
                    // Moves unreadable content aside as a .corrupt file, replacing any earlier one
                    // with that name, and keeps the empty array so the new entries are still
                    // saved.
                    Files.move(logFile.toPath(), new File(LOG_DIR, logFile.getName() + ".corrupt").toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // An empty file parses to null
                if (existingTransactions == null) {
                    existingTransactions = new JsonArray();
                }
            }

            // Add new transactions
            for (Transaction transaction : pendingTransactions) {
                // New entries follow the existing ones in queue order, so the file order matches
                // the order of logging.
                existingTransactions.add(transactionToJson(transaction));
            }

            // Save to file
            try (FileWriter writer = new FileWriter(logFile)) {
                gson.toJson(existingTransactions, writer);
            }

            QuickShopNeo.LOGGER.info("Saved {} transactions to {}", pendingTransactions.size(), logFile.getName());
            // Queue and counter are cleared only after a successful write; on IOException both
            // keep their values and the entries are retried on the next save.
            pendingTransactions.clear();
            transactionsSinceLastSave = 0;

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to save transactions!", e);
        }
    }

    /**
     * Create backup of all transaction logs
     */
    public void createBackup() {
        try {
            File logDir = new File(LOG_DIR);
            // Skips .corrupt files and the backups subfolder. listFiles returns null if the folder
            // is missing or unreadable, which the next check handles.
            File[] logFiles = logDir.listFiles((dir, name) -> name.startsWith("transactions_") && name.endsWith(".json"));
            
            if (logFiles == null || logFiles.length == 0) {
                QuickShopNeo.LOGGER.info("No transaction logs to backup");
                return;
            }

            String backupTimestamp = LocalDateTime.now().format(DATE_FORMAT);
            // The stamp has second precision, so two backups in the same second share a folder,
            // and REPLACE_EXISTING overwrites the earlier copies.
            File backupDir = new File(BACKUP_DIR, "backup_" + backupTimestamp);
            backupDir.mkdirs();

            int backedUp = 0;
            for (File logFile : logFiles) {
                File backupFile = new File(backupDir, logFile.getName());
                // If a copy fails, the loop stops, the catch logs the error, and old backups are
                // not cleaned on this run.
                Files.copy(logFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                backedUp++;
            }

            QuickShopNeo.LOGGER.info("Created backup of {} transaction log files in {}", backedUp, backupDir.getName());

            // Clean old backups (keep last 30 days)
            cleanOldBackups();

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to create transaction backup!", e);
        }
    }

    private void cleanOldBackups() {
        File backupDir = new File(BACKUP_DIR);
        File[] backups = backupDir.listFiles(File::isDirectory);
        
        if (backups == null) return;

        // A folder stamped 31 days ago falls before the cutoff and is deleted; one stamped 29 days
        // ago is kept.
        LocalDateTime cutoff = LocalDateTime.now().minusDays(30);
        
        for (File backup : backups) {
            try {
                // Strips the prefix to leave the timestamp; names that do not parse throw and are
                // skipped by the catch below.
                String dirName = backup.getName().replace("backup_", "");
                LocalDateTime backupDate = LocalDateTime.parse(dirName, DATE_FORMAT);
                
                if (backupDate.isBefore(cutoff)) {
                    deleteDirectory(backup);
                    QuickShopNeo.LOGGER.info("Deleted old backup: {}", backup.getName());
                }
            } catch (Exception e) {
                // Skip directories that don't match expected format
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has children.
     * A failed delete returns false and is ignored.
     */
    private void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * These property names form the on-disk schema that saveTransactions appends to; the timestamp
     * is written to the second using DATE_FORMAT.
     */
    private JsonObject transactionToJson(Transaction transaction) {
        JsonObject json = new JsonObject();
        json.addProperty("id", transaction.id.toString());
        json.addProperty("shopId", transaction.shopId.toString());
        json.addProperty("buyer", transaction.buyer.toString());
        json.addProperty("seller", transaction.seller.toString());
        json.addProperty("itemId", transaction.itemId);
        json.addProperty("itemName", transaction.itemName);
        json.addProperty("amount", transaction.amount);
        json.addProperty("totalPrice", transaction.totalPrice);
        json.addProperty("type", transaction.type);
        json.addProperty("timestamp", transaction.timestamp.format(DATE_FORMAT));
        return json;
    }

    /**
     * Get unsaved transactions for a shop
     */
    public List<Transaction> getShopHistory(UUID shopId) {
        // Stream.toList gives an unmodifiable snapshot of the queue; once a save clears the queue,
        // this stays empty until new entries are logged.
        return pendingTransactions.stream()
            .filter(t -> t.shopId.equals(shopId))
            .toList();
    }

    /**
     * Get unsaved transactions where the player is buyer or seller
     */
    public List<Transaction> getPlayerHistory(UUID playerId) {
        return pendingTransactions.stream()
            .filter(t -> t.buyer.equals(playerId) || t.seller.equals(playerId))
            .toList();
    }

    /**
     * Immutable record of one sale, held in the queue until it is written to the daily file.
     */
    public static class Transaction {
        public final UUID id;
        public final UUID shopId;
        public final UUID buyer;
        public final UUID seller;
        public final String itemId;
        public final String itemName;
        public final int amount;
        public final double totalPrice;
        public final String type;
        public final LocalDateTime timestamp;

        public Transaction(UUID id, UUID shopId, UUID buyer, UUID seller, String itemId, 
                          String itemName, int amount, double totalPrice, String type, LocalDateTime timestamp) {
            this.id = id;
            this.shopId = shopId;
            this.buyer = buyer;
            this.seller = seller;
            this.itemId = itemId;
            this.itemName = itemName;
            this.amount = amount;
            this.totalPrice = totalPrice;
            this.type = type;
            this.timestamp = timestamp;
        }
    }
}
