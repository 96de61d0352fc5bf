/*
 * Mod entry point: the constructor registers the common config spec, builds one economy manager,
 * shop manager and transaction logger, hands them to the interaction and chest protection
 * handlers, and subscribes lifecycle and tick listeners on the NeoForge event bus. Server start
 * loads shops from the overworld and then restores their display entities. Server stop saves
 * shops, flushes transactions and writes a final backup. A tick counter repeats that
 * save-and-backup sequence periodically, and static members expose the instance and a per-player
 * test-mode flag.
 */
package com.galdetro.neoforge;

import com.galdetro.neoforge.command.ShopCommands;
import com.galdetro.neoforge.config.QuickShopConfig;
import com.galdetro.neoforge.economy.EconomyManager;
import com.galdetro.neoforge.event.ShopEventHandler;
import com.galdetro.neoforge.interaction.ShopInteractionHandler;
import com.galdetro.neoforge.protection.ChestProtectionHandler;
import com.galdetro.neoforge.shop.ShopManager;
import com.galdetro.neoforge.transaction.TransactionLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(QuickShopNeo.MOD_ID)
public class QuickShopNeo {

    public static final String MOD_ID = "cobbleshop";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Assigned in the constructor and null before it runs, so getInstance only returns a usable
     * object after mod construction.
     */
    private static QuickShopNeo instance;
    /**
     * Collections.synchronizedSet makes each add, remove and contains call synchronized; being a
     * set, enabling a player twice leaves one entry and disabling an absent player does nothing.
     */
    private static final Set<UUID> testModeActivePlayers = Collections.synchronizedSet(new HashSet<>());

    private final EconomyManager economyManager;
    private final ShopManager shopManager;
    private final TransactionLogger transactionLogger;
    private final ShopInteractionHandler interactionHandler;
    private final ChestProtectionHandler chestProtectionHandler;

    /**
     * Counts ServerTickEvent.Post calls since the last scheduled backup; it is reset to zero when
     * it reaches BACKUP_INTERVAL.
     */
    private int tickCounter = 0;
    private static final int BACKUP_INTERVAL = 72000; // 1 hour in ticks

    public QuickShopNeo(IEventBus modEventBus, ModContainer modContainer) {
        instance = this;

        LOGGER.info("Initializing CobbleShop NeoForge");

        modContainer.registerConfig(ModConfig.Type.COMMON, QuickShopConfig.SPEC);

        this.economyManager = new EconomyManager();
        this.shopManager = new ShopManager();
        this.transactionLogger = new TransactionLogger();
        // The handler gets the same manager instances the getters return, so both paths share one
        // shop and economy state.
        this.interactionHandler = new ShopInteractionHandler(shopManager, economyManager, transactionLogger);
        this.chestProtectionHandler = new ChestProtectionHandler(shopManager);

        modEventBus.addListener(this::commonSetup);

        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        // These objects go through register() rather than addListener, so the bus scans each one
        // for its subscriber methods.
        NeoForge.EVENT_BUS.register(new ShopEventHandler());
        NeoForge.EVENT_BUS.register(interactionHandler);
        NeoForge.EVENT_BUS.register(chestProtectionHandler);

        LOGGER.info("CobbleShop initialized successfully");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("CobbleShop common setup");
    }

    private void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("Server starting - loading shops");
        shopManager.loadShops(event.getServer().overworld());
        LOGGER.info("Loaded {} shops", shopManager.getAllShops().size());
        // Display entities are restored only after loadShops has filled the manager.
        shopManager.restoreAllDisplayEntities();
    }

    private void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping - saving data");
        shopManager.saveShops();
        LOGGER.info("Saved {} shops", shopManager.getAllShops().size());
        // Pending transactions are saved before the backup is created, the same order the
        // scheduled backup uses.
        transactionLogger.saveTransactions();
        LOGGER.info("Saved pending transactions");
        transactionLogger.createBackup();
        LOGGER.info("Created final transaction backup");
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("Registering CobbleShop commands");
        ShopCommands.register(event.getDispatcher());
        LOGGER.info("Commands registered successfully");
    }

    private void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;

        // The 72000th call since the last reset runs the save sequence and puts the counter back
        // to 0, so the next run comes a full interval later.
        if (tickCounter >= BACKUP_INTERVAL) {
            LOGGER.info("Performing scheduled backup...");
            transactionLogger.saveTransactions();
            transactionLogger.createBackup();
            shopManager.saveShops();
            tickCounter = 0;
        }
    }

    /**
     * Static, so it works without the mod instance; entries stay until removed, because nothing
     * here clears the set when the server stops.
     */
    public static void enableTestMode(UUID playerId) {
        testModeActivePlayers.add(playerId);
    }

    public static void disableTestMode(UUID playerId) {
        testModeActivePlayers.remove(playerId);
    }

    public static boolean isInTestMode(UUID playerId) {
        return testModeActivePlayers.contains(playerId);
    }

    public static QuickShopNeo getInstance() {
        return instance;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    public ShopInteractionHandler getInteractionHandler() {
        return interactionHandler;
    }

    public ChestProtectionHandler getProtectionHandler() {
        return chestProtectionHandler;
    }
}
