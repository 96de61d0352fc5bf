package com.galdetro.neoforge;

import com.galdetro.neoforge.shop.Shop;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The stand-in server with the mod loaded once for all tests, started and played as the host
 * example does it, in a fresh working folder.
 */
final class ShopHost {
    /**
     * Built once, when ShopHost is first used. Every test class in this JVM then plays on this
     * same server and its world.
     */
    static final Main HOST = start();

    private ShopHost() {
    }

    private static Main start() {
        // Folders left by an earlier run are cleared first, so that shops, config and logs start
        // empty.
        Stream.of("world", "config", "cobbleshop").map(Path::of).forEach(ShopHost::deleteTree);
        return Main.start(Path.of("world"));
    }

    static void deleteTree(Path root) {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Files.walk lists a folder before its contents. Reverse order deletes the
                // children first, so each folder is empty by the time it is deleted. A failed
                // delete is ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    static void act(String... lines) {
        for (String line : lines) {
            HOST.act(line);
        }
    }

    /** What the player has been sent since the last call. */
    static String said(String name) {
        ServerPlayer player = player(name);
        // Lines are joined with "\n". If nothing has been sent since the last call, the result is
        // an empty string.
        String text = String.join("\n", player.received);
        // Clearing means each call returns only the lines sent after the previous call.
        player.received.clear();
        return text;
    }

    static ServerPlayer player(String name) {
        return HOST.getServer().getPlayerList().getPlayerByName(name);
    }

    static Shop shopAt(int x, int y, int z) {
        return QuickShopNeo.getInstance().getShopManager().getShopAtSign(Level.OVERWORLD.location(), new BlockPos(x, y, z));
    }

    static double balance(String name) {
        return QuickShopNeo.getInstance().getEconomyManager().getBalance(player(name).getUUID());
    }

    static String inventory(String name) {
        return Main.contents(player(name).getInventory());
    }

    static String chest(int x, int y, int z) {
        return Main.contents((Container) HOST.getServer().overworld().getBlockEntity(new BlockPos(x, y, z)));
    }

    /** The floating display above the block at x y z, or null. */
    static String display(int x, int y, int z) {
        for (Entity entity : HOST.getServer().overworld().getAllEntities()) {
            // Matches any entity centred on the block's column above y. The first one found wins.
            if (entity.getX() == x + 0.5 && entity.getZ() == z + 0.5 && entity.getY() > y) {
                return entity.toString();
            }
        }
        return null;
    }

    /** The name of the day's transaction log. */
    static String todaysLog() {
        return "transactions_" + LocalDate.now() + ".json";
    }

    /** Whether a backup in the working folder holds a copy of the named log. */
    static boolean backedUp(String log) throws IOException {
        try (Stream<Path> backups = Files.list(Path.of("cobbleshop/transactions/backups"))) {
            return backups.anyMatch(backup -> Files.exists(backup.resolve(log)));
        }
    }

    /** Saves what the transaction log holds, so that a test starts with none pending. */
    static void flushTransactions() {
        // Tests that count logged transactions call this first, so that purchases from other tests
        // do not count toward their own.
        QuickShopNeo.getInstance().getTransactionLogger().saveTransactions();
    }
}
