/*
 * Connects shop balance checks and money transfers to the CobbleDollars mod, whose presence the
 * constructor probes once by loading a class by name. Each public economy call returns 0 or false
 * when the integration is off. Otherwise it delegates to a private helper that gets the running
 * server and looks the player up in the online list. Online players are handled through the live
 * player object, and offline players through the UUID-and-server functions. Amounts arrive as
 * doubles but are rounded to whole BigInteger units before any comparison or balance change. The
 * availability flag is shared state: the constructor sets it, and a missing-class error during a
 * balance read clears it.
 */
package com.galdetro.neoforge.economy;

import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.config.QuickShopConfig;

import java.util.UUID;

/**
 * Manages economy operations by integrating with CobbleDollars
 */
public class EconomyManager {
    /**
     * Every public economy method checks this first. Only the constructor sets it to true, so once
     * getBalanceCobbleDollars clears it the economy stays off for this instance.
     */
    private boolean cobbleDollarsAvailable = false;

    public EconomyManager() {
        // Check if CobbleDollars is available
        try {
            // Loading the extension class by name only tests whether it exists. While the flag is
            // false, the public methods never reach the direct references to it in the private
            // helpers.
            Class.forName("fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt");
            cobbleDollarsAvailable = true;
            QuickShopNeo.LOGGER.info("CobbleDollars economy integration enabled");
        } catch (ClassNotFoundException e) {
            QuickShopNeo.LOGGER.warn("CobbleDollars not found - economy features disabled");
            cobbleDollarsAvailable = false;
        }
    }

    /**
     * Get a player's balance
     */
    public double getBalance(UUID playerId) {
        if (!cobbleDollarsAvailable) {
            // Zero is also what an empty account returns, so callers must use isEconomyAvailable
            // to tell "disabled" apart from "no money".
            return 0;
        }

        return getBalanceCobbleDollars(playerId);
    }

    /**
     * Withdraw money from a player's account
     */
    public boolean withdraw(UUID playerId, double amount) {
        if (!cobbleDollarsAvailable) {
            // A false result always means no money moved.
            return false;
        }

        return withdrawCobbleDollars(playerId, amount);
    }

    /**
     * Deposit money to a player's account
     */
    public boolean deposit(UUID playerId, double amount) {
        if (!cobbleDollarsAvailable) {
            return false;
        }

        return depositCobbleDollars(playerId, amount);
    }

    /**
     * Check if a player has enough money
     */
    public boolean has(UUID playerId, double amount) {
        if (!cobbleDollarsAvailable) {
            // Affordability checks fail closed while the economy is disabled.
            return false;
        }

        return hasCobbleDollars(playerId, amount);
    }

    /**
     * Format money amount for display
     */
    public String format(double amount) {
        String symbol = QuickShopConfig.CURRENCY_SYMBOL.get();
        String format = QuickShopConfig.CURRENCY_FORMAT.get();
        // The configured pattern gets the symbol as its first argument and the amount as its
        // second. For example, "%s%.2f" with "$" and 12.5 gives "$12.50". A pattern whose
        // specifiers don't fit a string followed by a number makes String.format throw. This
        // method does not depend on the availability flag.
        return String.format(format, symbol, amount);
    }

    // === CobbleDollars Integration ===

    private double getBalanceCobbleDollars(UUID playerId) {
        try {
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            // No server is running, for example outside a running game, so there is nothing to
            // read from.
            if (server == null) {
                QuickShopNeo.LOGGER.error("Cannot get balance: server is not available");
                return 0;
            }

            // Check if player is online
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(playerId);

            // Online players are read through the live player object; offline players are read
            // from the server's saved data by UUID.
            if (player != null) {
                // ONLINE player - use Extension functions
                QuickShopNeo.LOGGER.debug("Player {} is ONLINE, using getCobbleDollars", playerId);

                java.math.BigInteger currentValue = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.getCobbleDollars(player);

                // Handle null balance
                if (currentValue == null) {
                    QuickShopNeo.LOGGER.error("getCobbleDollars returned NULL for online player {}!",
                                             player.getName().getString());
                    return 0;
                }

                // BigInteger.doubleValue loses exactness above 2^53, so a very large balance comes
                // back as an approximation.
                double balance = currentValue.doubleValue();
                QuickShopNeo.LOGGER.info("Online player {} has {} CobbleDollars", player.getName().getString(), balance);
                return balance;

            } else {
                // OFFLINE player - use CobbleDollars API
                QuickShopNeo.LOGGER.debug("Player {} is OFFLINE, using getOfflineCobbleDollars", playerId);

                java.math.BigInteger currentValue = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                    .getOfflineCobbleDollars(playerId, server);

                // Handle null balance
                if (currentValue == null) {
                    QuickShopNeo.LOGGER.error("getOfflineCobbleDollars returned NULL for player {}!", playerId);
                    return 0;
                }

                double balance = currentValue.doubleValue();
                QuickShopNeo.LOGGER.info("Offline player {} has {} CobbleDollars", playerId, balance);
                return balance;
            }

        } catch (NoClassDefFoundError e) {
            // A missing class surfaces as an Error rather than an Exception, so it needs its own
            // catch. Clearing the flag makes every later public call return the disabled defaults.
            QuickShopNeo.LOGGER.error("CobbleDollars classes not found! Is CobbleDollars installed?", e);
            cobbleDollarsAvailable = false;
            return 0;
        } catch (Exception e) {
            // Any other failure reports zero but leaves the integration enabled.
            QuickShopNeo.LOGGER.error("Error getting CobbleDollars balance for player {}", playerId, e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the balance the same way getBalanceCobbleDollars does, but compares it as a BigInteger
     * and never converts it to double.
     */
    private boolean hasCobbleDollars(UUID playerId, double amount) {
        try {
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return false;
            }

            // Check if player is online
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(playerId);

            java.math.BigInteger currentValue;
            if (player != null) {
                currentValue = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.getCobbleDollars(player);
            } else {
                currentValue = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                    .getOfflineCobbleDollars(playerId, server);
            }

            if (currentValue == null) {
                QuickShopNeo.LOGGER.warn("Player {} has null balance!", playerId);
                return false;
            }

            // Math.round rounds half up to a long: 99.4 becomes 99 and 99.5 becomes 100. A balance
            // of 99 therefore passes for 99.4 but fails for 99.5. An equal balance counts as
            // enough.
            java.math.BigInteger amountBigInt = java.math.BigInteger.valueOf(Math.round(amount));
            boolean hasEnough = currentValue.compareTo(amountBigInt) >= 0;

            QuickShopNeo.LOGGER.debug("Player {} balance: {}, needs: {}, has enough: {}",
                                     playerId, currentValue, amountBigInt, hasEnough);

            return hasEnough;

        } catch (Exception e) {
            QuickShopNeo.LOGGER.error("Error checking CobbleDollars balance for player {}", playerId, e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks funds and writes the new balance in the same call, so it does not depend on has()
     * being called first.
     */
    private boolean withdrawCobbleDollars(UUID playerId, double amount) {
        try {
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return false;
            }

            // The amount is rounded once and used for both the check and the change, so a request
            // of 10.4 withdraws 10.
            java.math.BigInteger amountBigInt = java.math.BigInteger.valueOf(Math.round(amount));

            // Check if player is online
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(playerId);

            if (player != null) {
                // ONLINE player - use Extension functions
                java.math.BigInteger currentBalance = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.getCobbleDollars(player);

                // A null balance counts as insufficient. Refusing before setCobbleDollars keeps
                // the online balance from going below zero through this path.
                if (currentBalance == null || currentBalance.compareTo(amountBigInt) < 0) {
                    return false; // Insufficient funds
                }

                // setCobbleDollars overwrites the balance with the value computed here instead of
                // applying a delta. That is why the balance was read first.
                fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.setCobbleDollars(
                    player,
                    currentBalance.subtract(amountBigInt)
                );

                QuickShopNeo.LOGGER.info("Withdrew {} from ONLINE player {}", amount, player.getName().getString());
                return true;

            } else {
                // OFFLINE player - use addOfflineCobbleDollars with negative amount
                java.math.BigInteger currentBalance = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                    .getOfflineCobbleDollars(playerId, server);

                // Applies the same insufficient-funds rule to the offline balance before it is
                // changed.
                if (currentBalance == null || currentBalance.compareTo(amountBigInt) < 0) {
                    return false; // Insufficient funds
                }

                // Subtract amount using negative add
                java.math.BigInteger negativeAmount = amountBigInt.negate();
                // Offline balances only change through the add function, so a withdrawal passes
                // the negated amount; for example, 25 becomes -25. The add call's boolean is what
                // this method returns.
                boolean success = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                    .addOfflineCobbleDollars(playerId, server, negativeAmount);

                QuickShopNeo.LOGGER.info("Withdrew {} from OFFLINE player {}", amount, playerId);

                return success;
            }

        } catch (Exception e) {
            QuickShopNeo.LOGGER.error("Error withdrawing CobbleDollars", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike withdraw, this performs no funds check. The rounded amount is simply added.
     */
    private boolean depositCobbleDollars(UUID playerId, double amount) {
        try {
            net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return false;
            }

            java.math.BigInteger amountBigInt = java.math.BigInteger.valueOf(Math.round(amount));

            // Check if player is online
            net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayer(playerId);

            if (player != null) {
                // ONLINE player - use Extension functions
                java.math.BigInteger currentBalance = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.getCobbleDollars(player);

                // The online path has to read the balance because setCobbleDollars replaces it
                // rather than adding to it. A null balance refuses the deposit.
                if (currentBalance == null) {
                    QuickShopNeo.LOGGER.warn("Cannot deposit: null balance for ONLINE player {}", player.getName().getString());
                    return false;
                }

                fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt.setCobbleDollars(
                    player,
                    currentBalance.add(amountBigInt)
                );

                QuickShopNeo.LOGGER.info("Deposited {} to ONLINE player {}", amount, player.getName().getString());
                return true;

            } else {
                // OFFLINE player - use addOfflineCobbleDollars
                boolean success = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                    .addOfflineCobbleDollars(playerId, server, amountBigInt);

                // After a successful offline add, the balance is read back only to put it in the
                // log message.
                if (success) {
                    java.math.BigInteger newBalance = fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt
                        .getOfflineCobbleDollars(playerId, server);
                    QuickShopNeo.LOGGER.info("Deposited {} to OFFLINE player {}. New balance: {}", amount, playerId, newBalance);
                } else {
                    QuickShopNeo.LOGGER.warn("Failed to deposit {} to OFFLINE player {}", amount, playerId);
                }

                return success;
            }

        } catch (Exception e) {
            QuickShopNeo.LOGGER.error("Error depositing CobbleDollars to player {}", playerId, e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if CobbleDollars integration is available
     */
    public boolean isEconomyAvailable() {
        // Lets callers tell the disabled state apart from a zero balance or a refused transfer.
        return cobbleDollarsAvailable;
    }
}
