/*
 * Registers the /shop command tree with Brigadier, plus a /qs alias that redirects into it. Each
 * subcommand is a static handler that returns 1 when the request went through and 0 when it was
 * refused. The position-based handlers share one path: they require a player source and ray-trace
 * the block the player looks at through getTargetBlock. They then query the ShopManager from the
 * QuickShopNeo singleton with dimension plus position, check the shop's owner or operator
 * permission where a shop is changed, and report in chat. Buying and selling by shop id go to the
 * interaction handler, and balances come from the economy manager.
 */
package com.galdetro.neoforge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.shop.Shop;
import com.galdetro.neoforge.shop.ShopManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holds no state; every handler fetches its managers from QuickShopNeo.getInstance() when it runs,
 * so registration stores only method references and looks nothing up.
 */
public class ShopCommands {
    
    /**
     * Numeric arguments carry lower bounds, 0.01 for prices and 1 for amounts, so Brigadier
     * rejects input such as /shop price 0 before setPrice ever runs. The create node has both a
     * bare price child and a selling literal, and both route to createShop. The requires gate at
     * gamemaster level hides the whole admin branch from lower sources. The top-level remove,
     * price and display commands stay open and rely on the per-shop ownership checks inside their
     * handlers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("shop")
                .then(Commands.literal("create")
                    .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.01))
                        .executes(ShopCommands::createShop))
                    .then(Commands.literal("selling")
                        .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.01))
                            .executes(ShopCommands::createShop)))
                    .then(Commands.literal("buying")
                        .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.01))
                            .executes(ShopCommands::createBuyingShop)))
                    .then(Commands.literal("random")
                        .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.01))
                            .executes(ShopCommands::createRandomShop))))
                .then(Commands.literal("remove")
                    .executes(ShopCommands::removeShop))
                .then(Commands.literal("price")
                    .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                        .executes(ShopCommands::setPrice)))
                .then(Commands.literal("info")
                    .executes(ShopCommands::shopInfo))
                .then(Commands.literal("search")
                    .then(Commands.argument("item", StringArgumentType.string())
                        .executes(ShopCommands::searchShops)))
                .then(Commands.literal("balance")
                    .executes(ShopCommands::checkBalance))
                .then(Commands.literal("buy")
                    .then(Commands.argument("shopId", UuidArgument.uuid())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                            .executes(ShopCommands::executeBuy))))
                .then(Commands.literal("sell")
                    .then(Commands.argument("shopId", UuidArgument.uuid())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                            .executes(ShopCommands::executeSell))))
                .then(Commands.literal("admin")
                    .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("reload")
                        .executes(ShopCommands::reloadConfig))
                    .then(Commands.literal("list")
                        .executes(ShopCommands::listAllShops))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ShopCommands::adminRemoveShop)))
                    .then(Commands.literal("backup")
                        .executes(ShopCommands::createBackup))
                    .then(Commands.literal("testmode")
                        .then(Commands.literal("on")
                            .executes(ShopCommands::enableTestMode))
                        .then(Commands.literal("off")
                            .executes(ShopCommands::disableTestMode)))
                    .then(Commands.literal("cleanupdisplays")
                        .executes(ShopCommands::cleanupDisplays)))
                .then(Commands.literal("display")
                    .then(Commands.literal("on")
                        .executes(ctx -> setDisplay(ctx, true)))
                    .then(Commands.literal("off")
                        .executes(ctx -> setDisplay(ctx, false))))
                .then(Commands.literal("help")
                    .executes(ShopCommands::showHelp))
        );
        
        // This must follow the first register call, because getChild looks up the shop node that
        // call created. The redirect forwards everything after qs to that node, so /qs info
        // behaves exactly like /shop info.
        dispatcher.register(
            Commands.literal("qs")
                .redirect(dispatcher.getRoot().getChild("shop"))
        );
    }
    
    /**
     * Creates a SELLING shop for the held item at the targeted container. The checks run in a
     * fixed order: target block, item-handler capability, non-empty hand, then no existing shop.
     * Each failure messages the player and returns 0 before the manager is changed. The same block
     * position fills both position arguments of createShop, and every handler here queries
     * getShopAtSign with that looked-at position.
     */
    private static int createShop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws CommandSyntaxException for non-player sources such as the console, so this
        // command only works in game.
        ServerPlayer player = context.getSource().getPlayerOrException();
        double price = DoubleArgumentType.getDouble(context, "price");
        
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        // Any block within reach passes here, even plain stone; the capability check below is what
        // limits creation to blocks that store items.
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a chest!"));
            return 0;
        }
        
        // The null side asks for the block's unsided handler. The handler itself is not used
        // afterwards; it only proves that the block holds items.
        IItemHandler handler = player.level().getCapability(Capabilities.ItemHandler.BLOCK, targetPos, null);
        if (handler == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a storage container!"));
            return 0;
        }
        
        ItemStack heldItem = player.getMainHandItem();
        if (heldItem.isEmpty()) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be holding the item you want to sell!"));
            return 0;
        }
        
        // Lookups take both dimension and position, so the same coordinates in two dimensions are
        // told apart.
        ResourceLocation dimension = player.level().dimension().location();
        
        // A position that already has a shop is rejected here, before createShop is reached.
        if (shopManager.getShopAtSign(dimension, targetPos) != null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "A shop already exists at this location!"));
            return 0;
        }
        
        // The held stack is copied, so later changes to the player's hand do not reach the stored
        // shop item. The copy keeps whatever count the player was holding.
        Shop shop = shopManager.createShop(
            player.getUUID(),
            player.getName().getString(),
            targetPos,
            targetPos,
            dimension,
            heldItem.copy(),
            price,
            Shop.ShopType.SELLING
        );
        
        // A null result means the manager refused the shop; the display entity is spawned only for
        // a shop that was actually created.
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to create shop."));
            return 0;
        }
        
        shopManager.spawnDisplayEntity(shop);
        
        // %.2f shows a price of 12.5 as $12.50, while the log line below prints the raw double as
        // 12.5.
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Shop created! Selling " + 
            ChatFormatting.YELLOW + heldItem.getHoverName().getString() + " " + 
            ChatFormatting.GREEN + "for " + ChatFormatting.YELLOW + "$" + String.format("%.2f", price)));
        
        QuickShopNeo.LOGGER.info("Player {} created shop at {} selling {} for ${}", 
            player.getName().getString(), targetPos, heldItem.getHoverName().getString(), price);
        
        return 1;
    }
    
    /**
     * Follows the same checks and order as createShop but stores a BUYING shop. Here the held
     * stack names the item the owner pays players for; only the messages and the shop type differ.
     */
    private static int createBuyingShop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        double price = DoubleArgumentType.getDouble(context, "price");
        
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a storage container!"));
            return 0;
        }
        
        IItemHandler handler = player.level().getCapability(Capabilities.ItemHandler.BLOCK, targetPos, null);
        if (handler == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a storage container!"));
            return 0;
        }
        
        ItemStack heldItem = player.getMainHandItem();
        if (heldItem.isEmpty()) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be holding the item you want to buy from players!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        
        if (shopManager.getShopAtSign(dimension, targetPos) != null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "A shop already exists at this location!"));
            return 0;
        }
        
        Shop shop = shopManager.createShop(
            player.getUUID(),
            player.getName().getString(),
            targetPos,
            targetPos,
            dimension,
            heldItem.copy(),
            price,
            Shop.ShopType.BUYING
        );
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to create buying shop."));
            return 0;
        }
        
        shopManager.spawnDisplayEntity(shop);
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Buying shop created! Buying " + 
            ChatFormatting.YELLOW + heldItem.getHoverName().getString() + " " + 
            ChatFormatting.GREEN + "from players for " + ChatFormatting.YELLOW + "$" + String.format("%.2f", price) + " " + 
            ChatFormatting.GREEN + "each."));
        
        QuickShopNeo.LOGGER.info("Player {} created buying shop at {} buying {} for ${}", 
            player.getName().getString(), targetPos, heldItem.getHoverName().getString(), price);
        
        return 1;
    }
    
    /**
     * Creates a RANDOM shop that carries no item. The hand must be empty, and this check runs
     * first, before the ray trace, unlike the other create handlers.
     */
    private static int createRandomShop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        double price = DoubleArgumentType.getDouble(context, "price");
        
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        ItemStack heldItem = player.getMainHandItem();
        if (!heldItem.isEmpty()) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "Your hand must be empty to create a random shop!"));
            return 0;
        }
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a storage container!"));
            return 0;
        }
        
        IItemHandler handler = player.level().getCapability(Capabilities.ItemHandler.BLOCK, targetPos, null);
        if (handler == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a storage container!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        
        if (shopManager.getShopAtSign(dimension, targetPos) != null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "A shop already exists at this location!"));
            return 0;
        }
        
        // An empty stack is stored as the shop item, which is why setDisplay later refuses random
        // shops.
        Shop shop = shopManager.createShop(
            player.getUUID(),
            player.getName().getString(),
            targetPos,
            targetPos,
            dimension,
            ItemStack.EMPTY.copy(),
            price,
            Shop.ShopType.RANDOM
        );
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to create random shop."));
            return 0;
        }
        
        // spawnDisplayEntity is still called for random shops here, even though setDisplay refuses
        // to toggle a display for them.
        shopManager.spawnDisplayEntity(shop);
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Random shop created! Selling random items for " + 
            ChatFormatting.YELLOW + "$" + String.format("%.2f", price)));
        
        QuickShopNeo.LOGGER.info("Player {} created random shop at {} for ${}", 
            player.getName().getString(), targetPos, price);
        
        return 1;
    }
    
    /**
     * Removes the shop at the targeted block. An owner may remove their own shop, and a source at
     * gamemaster permission may remove any shop.
     */
    private static int removeShop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a shop!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        Shop shop = shopManager.getShopAtSign(dimension, targetPos);
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "No shop found at this location!"));
            return 0;
        }
        
        // The owner test runs first; a non-owner passes only if the command source has gamemaster
        // permission, which is checked on the source rather than the player.
        if (!shop.getOwnerId().equals(player.getUUID()) && !context.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You don't own this shop!"));
            return 0;
        }
        
        shopManager.removeShop(shop);
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Shop removed successfully!"));
        QuickShopNeo.LOGGER.info("Player {} removed shop at {}", player.getName().getString(), targetPos);
        return 1;
    }
    
    /**
     * Changes the price of the targeted shop under the same owner-or-operator rule. The old price
     * is read before setPrice so the reply and log can show both values, for example "from $5.00
     * to $7.50".
     */
    private static int setPrice(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        double newPrice = DoubleArgumentType.getDouble(context, "amount");
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a shop!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        Shop shop = shopManager.getShopAtSign(dimension, targetPos);
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "No shop found at this location!"));
            return 0;
        }
        
        if (!shop.getOwnerId().equals(player.getUUID()) && !context.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You don't own this shop!"));
            return 0;
        }
        
        double oldPrice = shop.getPrice();
        shop.setPrice(newPrice);
        // The mutated shop is handed back to the manager after its price is set, so the manager
        // receives the new value.
        shopManager.updateShop(shop);
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Price updated from " + 
            ChatFormatting.YELLOW + "$" + String.format("%.2f", oldPrice) + " " + 
            ChatFormatting.GREEN + "to " + ChatFormatting.YELLOW + "$" + String.format("%.2f", newPrice)));
        
        QuickShopNeo.LOGGER.info("Player {} changed shop price at {} from ${} to ${}", 
            player.getName().getString(), targetPos, oldPrice, newPrice);
        
        return 1;
    }
    
    /**
     * Turns the floating item display of the targeted shop on or off. Both display on and display
     * off land here, told apart only by the enabled flag.
     */
    private static int setDisplay(CommandContext<CommandSourceStack> context, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a shop!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        Shop shop = shopManager.getShopAtSign(dimension, targetPos);
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "No shop found at this location!"));
            return 0;
        }
        
        if (!shop.getOwnerId().equals(player.getUUID()) && !context.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You don't own this shop!"));
            return 0;
        }
        
        // Random shops are refused only after the ownership check, so a non-owner sees the
        // ownership error first.
        if (shop.getShopType() == Shop.ShopType.RANDOM) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "Random shops don't have a display item!"));
            return 0;
        }
        
        // The flag is stored and the shop updated before the entity is changed. Turning the
        // display on calls spawnDisplayEntity whether or not an entity is already present.
        shop.setDisplayEnabled(enabled);
        shopManager.updateShop(shop);
        
        if (enabled) {
            shopManager.spawnDisplayEntity(shop);
            player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Display item enabled for your shop!"));
        } else {
            shopManager.removeDisplayEntity(shop);
            player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Display item disabled for your shop!"));
        }
        
        QuickShopNeo.LOGGER.info("Player {} {} display for shop at {}", 
            player.getName().getString(), enabled ? "enabled" : "disabled", targetPos);
        
        return 1;
    }
    
    /**
     * Shows the owner, item, price, type and position of the targeted shop to any player; there is
     * no ownership check.
     */
    private static int shopInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        BlockPos targetPos = getTargetBlock(player);
        if (targetPos == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "You must be looking at a shop!"));
            return 0;
        }
        
        ResourceLocation dimension = player.level().dimension().location();
        Shop shop = shopManager.getShopAtSign(dimension, targetPos);
        
        if (shop == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "No shop found at this location!"));
            return 0;
        }
        
        // The owner's name comes from the server's profile cache by UUID. An owner missing from
        // the cache is shown as Unknown instead of failing the command.
        String ownerName = player.getServer().getProfileCache()
            .get(shop.getOwnerId())
            .map(profile -> profile.getName())
            .orElse("Unknown");
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GOLD + "=== Shop Info ==="));
        player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + "Owner: " + ChatFormatting.WHITE + ownerName));
        player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + "Item: " + ChatFormatting.WHITE + shop.getItemStack().getHoverName().getString()));
        player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice())));
        player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + "Type: " + ChatFormatting.WHITE + shop.getShopType()));
        // The location shown is the looked-at block, which is the same position the shop was found
        // at.
        player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + "Location: " + ChatFormatting.WHITE + targetPos));
        
        return 1;
    }
    
    /**
     * Finds shops whose item display name contains the search term, ignoring case because both
     * sides are lowercased; for example, DIA matches Diamond Pickaxe. Every shop type is scanned,
     * BUYING shops included. Results follow the iteration order of getAllShops.
     */
    private static int searchShops(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // StringArgumentType.string() reads one word or a quoted phrase, so multi-word names need
        // quotes, as in /shop search "diamond sword".
        String searchTerm = StringArgumentType.getString(context, "item").toLowerCase();
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        List<Shop> matchingShops = new ArrayList<>();
        for (Shop shop : shopManager.getAllShops()) {
            String itemName = shop.getItemStack().getHoverName().getString().toLowerCase();
            if (itemName.contains(searchTerm)) {
                matchingShops.add(shop);
                // The size check sits inside the match branch, so the loop stops right after the
                // tenth match and later shops are never examined.
                if (matchingShops.size() >= 10) {
                    break;
                }
            }
        }
        
        if (matchingShops.isEmpty()) {
            // The reply echoes the lowercased term, not the text as it was typed.
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "No shops found selling items matching: " + searchTerm));
            return 0;
        }
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GOLD + "=== Shops selling '" + searchTerm + "' ==="));
        for (Shop shop : matchingShops) {
            // Each result costs one profile-cache lookup for its owner name; at most ten are made
            // because the list is capped above.
            String ownerName = player.getServer().getProfileCache()
                .get(shop.getOwnerId())
                .map(profile -> profile.getName())
                .orElse("Unknown");
            
            player.sendSystemMessage(Component.literal(ChatFormatting.YELLOW + shop.getItemStack().getHoverName().getString() + " " + 
                ChatFormatting.WHITE + "- $" + String.format("%.2f", shop.getPrice()) + " " + 
                ChatFormatting.GRAY + "(by " + ownerName + " at " + shop.getSignPos() + ")"));
        }
        
        return 1;
    }
    
    /**
     * Reads the caller's balance from the economy manager by UUID and formats it to two decimals.
     * There is no failure path, so it always returns 1.
     */
    private static int checkBalance(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        
        double balance = QuickShopNeo.getInstance().getEconomyManager().getBalance(player.getUUID());
        
        player.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Your balance: " + ChatFormatting.YELLOW + "$" + String.format("%.2f", balance)));
        
        return 1;
    }
    
    /**
     * Passes the shop id and amount to the interaction handler. The amount is at least 1, enforced
     * by the argument. This method adds no checks or messages of its own; the handler's boolean
     * becomes the 1 or 0 command result.
     */
    private static int executeBuy(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        UUID shopId = UuidArgument.getUuid(context, "shopId");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        
        boolean success = QuickShopNeo.getInstance().getInteractionHandler().executePurchase(player, shopId, amount);
        return success ? 1 : 0;
    }
    
    /**
     * The mirror of executeBuy for selling to a shop. It has the same amount bound and maps the
     * handler's result in the same way.
     */
    private static int executeSell(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        UUID shopId = UuidArgument.getUuid(context, "shopId");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        
        boolean success = QuickShopNeo.getInstance().getInteractionHandler().executeSell(player, shopId, amount);
        return success ? 1 : 0;
    }
    
    /**
     * Reloads COMMON-type mod configs from the FML config directory. The true flag on sendSuccess
     * also sends the notice to other operators and the server log.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> context) {
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GREEN + "Configuration reloaded!"), true);
        return 1;
    }
    
    /**
     * Lists shops for operators. It never asks for a player, so it also works from the console.
     */
    private static int listAllShops(CommandContext<CommandSourceStack> context) {
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        // Copying into a list lets the header's size(), the stream and the overflow line all read
        // the same snapshot.
        List<Shop> allShops = new ArrayList<>(shopManager.getAllShops());
        
        if (allShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.RED + "No shops exist on the server."), false);
            // An empty server returns 0 even though the command itself ran normally.
            return 0;
        }
        
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GOLD + "=== All Shops (" + allShops.size() + ") ==="), false);
        
        // Only the first twenty shops are printed. With 27 shops, the header says 27, twenty lines
        // follow, and the check below adds "... and 7 more shops".
        allShops.stream().limit(20).forEach(shop -> {
            String ownerName = context.getSource().getServer().getProfileCache()
                .get(shop.getOwnerId())
                .map(profile -> profile.getName())
                .orElse("Unknown");
            
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + shop.getItemStack().getHoverName().getString() + " " + 
                ChatFormatting.WHITE + "- $" + String.format("%.2f", shop.getPrice()) + " " + 
                ChatFormatting.GRAY + "(by " + ownerName + " at " + shop.getSignPos() + ")"), false);
        });
        
        if (allShops.size() > 20) {
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GRAY + "... and " + (allShops.size() - 20) + " more shops"), false);
        }
        
        return 1;
    }
    
    /**
     * Removes every shop owned by the chosen player. EntityArgument.player() resolves only players
     * who are online, so an offline owner cannot be targeted this way.
     */
    private static int adminRemoveShop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        
        // Matches are gathered first and removed afterwards, which keeps the scan over getAllShops
        // separate from the removeShop calls.
        List<Shop> playerShops = new ArrayList<>();
        for (Shop shop : shopManager.getAllShops()) {
            if (shop.getOwnerId().equals(targetPlayer.getUUID())) {
                playerShops.add(shop);
            }
        }
        
        if (playerShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.RED + targetPlayer.getName().getString() + " has no shops."), false);
            return 0;
        }
        
        playerShops.forEach(shopManager::removeShop);
        
        // The count reported is the number of shops found, since nothing returned by removeShop is
        // checked. The true flag also notifies other operators.
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GREEN + "Removed " + playerShops.size() + " shop(s) owned by " + targetPlayer.getName().getString()), true);
        QuickShopNeo.LOGGER.info("{} removed {} shops owned by {}", context.getSource().getTextName(), playerShops.size(), targetPlayer.getName().getString());
        return 1;
    }
    
    /**
     * Asks the transaction logger to write a backup and reports success without inspecting any
     * outcome from createBackup.
     */
    private static int createBackup(CommandContext<CommandSourceStack> context) {
        QuickShopNeo.getInstance().getTransactionLogger().createBackup();
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GREEN + "Transaction backup created!"), true);
        return 1;
    }

    /**
     * Marks the caller's UUID as being in test mode through a static QuickShopNeo method. It needs
     * a player source, so the console cannot use it, and it affects only the caller.
     */
    private static int enableTestMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        QuickShopNeo.enableTestMode(player.getUUID());
        player.sendSystemMessage(Component.literal(
            ChatFormatting.GOLD + "[Test Mode] ON - You are now treated as a non-owner customer for all shop " +
            "interactions and protection checks. Run /shop admin testmode off to disable."));
        QuickShopNeo.LOGGER.info("Admin {} enabled test mode", player.getName().getString());
        return 1;
    }

    /**
     * Clears test mode for the caller's UUID. If test mode was already off, it still reports OFF
     * and returns 1.
     */
    private static int disableTestMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        QuickShopNeo.disableTestMode(player.getUUID());
        player.sendSystemMessage(Component.literal(
            ChatFormatting.GREEN + "[Test Mode] OFF - You are back to normal admin behaviour."));
        QuickShopNeo.LOGGER.info("Admin {} disabled test mode", player.getName().getString());
        return 1;
    }

    /**
     * Removes display entities through the manager and reports the count it returns. Shop display
     * flags are not changed here, so a later display on can spawn an entity again.
     */
    private static int cleanupDisplays(CommandContext<CommandSourceStack> context) {
        int removed = QuickShopNeo.getInstance().getShopManager().removeAllDisplayEntities();
        context.getSource().sendSuccess(() -> Component.literal(
            ChatFormatting.GREEN + "Removed " + removed + " shop display entities from the world."), true);
        QuickShopNeo.LOGGER.info("{} ran cleanupdisplays, removed {} entities",
            context.getSource().getTextName(), removed);
        return 1;
    }

    /**
     * The admin block appears only when the source has gamemaster permission, matching the
     * requires gate on the admin branch. No line is broadcast, and no player is needed, so the
     * help also works from the console.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        boolean isAdmin = context.getSource().hasPermission(Commands.LEVEL_GAMEMASTERS);
        
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GOLD + "=== CobbleShop Commands ==="), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop create <price> " + ChatFormatting.WHITE + "- Create a selling shop (hold item, look at chest)"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop create selling <price> " + ChatFormatting.WHITE + "- Create a selling shop (hold item, look at chest)"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop create buying <price> " + ChatFormatting.WHITE + "- Create a buying shop (hold item you want to buy, look at chest)"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop create random <price> " + ChatFormatting.WHITE + "- Create a mystery shop (empty hand, look at chest)"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop remove " + ChatFormatting.WHITE + "- Remove a shop you're looking at"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop price <amount> " + ChatFormatting.WHITE + "- Change shop price"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop info " + ChatFormatting.WHITE + "- Get info about a shop"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop search <item> " + ChatFormatting.WHITE + "- Find shops selling an item"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop balance " + ChatFormatting.WHITE + "- Check your balance"), false);
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop display on|off " + ChatFormatting.WHITE + "- Toggle floating item display above your shop"), false);
        // The buy and sell subcommands registered above are not listed in this help text.
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GRAY + "Right-click a shop chest to buy/sell!"), false);
        
        if (isAdmin) {
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.RED + "=== Admin Commands ==="), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin reload " + ChatFormatting.WHITE + "- Reload configuration"), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin list " + ChatFormatting.WHITE + "- List all shops"), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin remove <player> " + ChatFormatting.WHITE + "- Remove all shops by player"), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin backup " + ChatFormatting.WHITE + "- Create transaction log backup"), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin testmode on|off " + ChatFormatting.WHITE + "- Toggle customer simulation for testing"), false);
            context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.YELLOW + "/shop admin cleanupdisplays " + ChatFormatting.WHITE + "- Remove all floating display entities (use if displays get stuck)"), false);
        }
        
        context.getSource().sendSuccess(() -> Component.literal(ChatFormatting.GRAY + "Tip: You can use /qs instead of /shop"), false);
        
        return 1;
    }
    
    /**
     * Ray-traces up to 5 blocks from the player's eyes, using partial tick 0 and ignoring fluids
     * (the false flag). It returns the hit block, or null on a miss. Any block counts, so callers
     * decide whether it is a container or a shop.
     */
    private static BlockPos getTargetBlock(ServerPlayer player) {
        HitResult hitResult = player.pick(5.0, 0.0f, false);
        // A miss also comes back as a block hit result, but with type MISS, so the type check, not
        // the class of the object, decides.
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            return ((BlockHitResult) hitResult).getBlockPos();
        }
        return null;
    }
}
