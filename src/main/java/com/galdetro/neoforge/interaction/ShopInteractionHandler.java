/*
 * Turns right-clicks on shop signs and shop chests into chat menus, then carries out the trades
 * those menus offer. onPlayerInteractBlock finds the shop. Owners get a status summary, and
 * customers get a price sheet whose clickable buttons run /qs buy or /qs sell with the shop id and
 * an amount. executePurchase, executeRandomPurchase and executeSell do the actual exchange. Each
 * checks its preconditions first, moves money through EconomyManager and items between the
 * player's inventory and the shop block's item handler, and undoes earlier steps when a later one
 * fails. Storage is resolved again through getHandlerForShop on every access, so no container
 * reference is kept between calls.
 */
package com.galdetro.neoforge.interaction;

import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.economy.EconomyManager;
import com.galdetro.neoforge.shop.Shop;
import com.galdetro.neoforge.shop.ShopManager;
import com.galdetro.neoforge.transaction.TransactionLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ShopInteractionHandler {
    
    private final ShopManager shopManager;
    private final EconomyManager economyManager;
    private final TransactionLogger transactionLogger;
    /**
     * Picks the slot in executeRandomPurchase. It has no fixed seed, so the sequence of picks
     * differs between server runs.
     */
    private final Random random = new Random();
    
    public ShopInteractionHandler(ShopManager shopManager, EconomyManager economyManager, TransactionLogger transactionLogger) {
        this.shopManager = shopManager;
        this.economyManager = economyManager;
        this.transactionLogger = transactionLogger;
    }
    
    @SubscribeEvent
    public void onPlayerInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires once for each hand. Ignoring the off hand keeps a single click
        // from sending the shop menu twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        
        // Only server-side players continue, so the client copy of the event passes through
        // untouched and every trade and message is produced on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        BlockPos clickedPos = event.getPos();
        Level level = event.getLevel();
        // Shops are keyed by dimension id plus position, so the same coordinates in another
        // dimension are a different shop.
        ResourceLocation dimension = level.dimension().location();
        
        // Check if clicked on a shop sign
        Shop shop = shopManager.getShopAtSign(dimension, clickedPos);
        
        // Otherwise, if a chest was clicked, look for a shop container in an adjacent chest (other half of a double chest)
        if (shop == null) {
             // This runs only when no sign matched. The chest test is on the clicked block, so
             // clicking a non-chest skips every neighbour. For a chest, the four horizontal
             // neighbours are tried in north, south, east, west order, and the first neighbouring
             // chest registered as a shop container wins. The clicked position itself is not
             // passed to getShopAtContainer here.
             BlockPos[] fallbackChecks = { clickedPos.north(), clickedPos.south(), clickedPos.east(), clickedPos.west() };
             Block clickedBlock = level.getBlockState(clickedPos).getBlock();
             for (BlockPos pos : fallbackChecks) {
                 Block neighborBlock = level.getBlockState(pos).getBlock();
                 if (clickedBlock instanceof ChestBlock && neighborBlock instanceof ChestBlock) {
                     Shop neighborShop = shopManager.getShopAtContainer(dimension, pos);
                     if (neighborShop != null) {
                         shop = neighborShop;
                         break;
                     }
                 }
             }
        }
        
        if (shop == null) {
            return; // Not a shop sign or container
        }

        // Cancel the event to prevent opening GUI
        event.setCanceled(true);
        
        // Ownership is decided by UUID equality, so a renamed player still counts as the owner.
        boolean isOwner = shop.getOwner().equals(player.getUUID());
        // Test mode sends an owner down the customer path for their own shop. The execute methods
        // still reject the owner, so test mode shows customer menus but cannot complete a trade
        // with oneself.
        boolean inTestMode = QuickShopNeo.isInTestMode(player.getUUID());
        
        if (isOwner && !inTestMode) {
            // Owner interaction
            if (player.isShiftKeyDown() && !(level.getBlockState(clickedPos).getBlock() instanceof SignBlock)) {
                // Let vanilla handle opening the container when sneaking on it
                event.setCanceled(false);
                // Clearing the cancel flag alone is not enough here. The use-block and use-item
                // states and the PASS result are reset as well, so the click carries on through
                // normal block interaction as if the handler had not stepped in.
                event.setUseBlock(TriState.DEFAULT);
                event.setUseItem(TriState.DEFAULT);
                event.setCancellationResult(InteractionResult.PASS);
            } else {
                // Reached by a plain click on the sign or container, or by a sneaking click on the
                // sign. Only that sneaking-on-sign case opens the container inside
                // handleOwnerInteraction.
                handleOwnerInteraction(player, shop, event.getHand());
            }
        } else {
            // Customer interaction (or owner in test mode)
            if (inTestMode && isOwner) {
                player.sendSystemMessage(Component.literal(ChatFormatting.GOLD + "[Test Mode] Treating you as a customer for this shop."));
            }
            // Test-mode owners get the notice first and then the same menu as any customer.
            handleCustomerInteraction(player, shop, event.getHand());
        }
    }
    
    private void handleOwnerInteraction(ServerPlayer player, Shop shop, InteractionHand hand) {
        // Both callers already pass only the main hand, so this guard only matters for some other
        // caller.
        if (hand != InteractionHand.MAIN_HAND) return;
        
        MutableComponent message = Component.empty()
            .append(Component.literal(ChatFormatting.GOLD + "=== Your Shop ==="))
            .append(Component.literal("\n"));
        
        // A random shop has no single item, so the summary covers the whole container. uniqueItems
        // counts non-empty slots and totalItems sums their counts. For slots holding 64 stone, 10
        // stone and 1 apple, the owner sees 3 and 75. A missing handler leaves both at zero.
        if (shop.getShopType() == Shop.ShopType.RANDOM) {
            IItemHandler handler = getHandlerForShop(shop);
            int uniqueItems = 0;
            int totalItems = 0;
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        uniqueItems++;
                        totalItems += stack.getCount();
                    }
                }
            }
            
            message = message
                .append(Component.literal(ChatFormatting.YELLOW + "Type: " + ChatFormatting.WHITE + "Mystery / Random"))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice()) + " each"))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Unique item types: " + ChatFormatting.WHITE + uniqueItems))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Total items in stock: " + ChatFormatting.WHITE + totalItems));
        } else {
            // For the other types, stock is only the items matching the shop's template, counted
            // by getShopStock, so unrelated items in the same container are ignored. Any type
            // other than SELLING is labelled Buying.
            message = message
                .append(Component.literal(ChatFormatting.YELLOW + "Item: " + ChatFormatting.WHITE + shop.getItemStack().getHoverName().getString()))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice())))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Type: " + ChatFormatting.WHITE + (shop.getShopType() == Shop.ShopType.SELLING ? "Selling" : "Buying")))
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.YELLOW + "Stock: " + ChatFormatting.WHITE + getShopStock(shop) + " items"));
        }
        
        message = message.append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.GRAY + "Sneak + Right-click to access container for restocking"));
        
        player.sendSystemMessage(message);
        
        // If sneaking, open container associated with the shop
        if (player.isShiftKeyDown()) {
            // Opens the menu at the shop's stored location rather than the clicked block. The
            // block state is asked first, and the block entity only when the state offers no menu.
            // If neither provides one, nothing opens and no message is sent.
            BlockPos shopPos = shop.getLocation();
            BlockState state = player.level().getBlockState(shopPos);
            
            MenuProvider menuProvider = state.getMenuProvider(player.level(), shopPos);
            
            if (menuProvider != null) {
                player.openMenu(menuProvider);
            } else {
                // Fallback: try the block entity if the block state provides no menu
                BlockEntity be = player.level().getBlockEntity(shopPos);
                if (be instanceof MenuProvider beProvider) {
                    player.openMenu(beProvider);
                }
            }
        }
    }
    
    private void handleCustomerInteraction(ServerPlayer player, Shop shop, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return;
        
        // SELLING and RANDOM are matched explicitly, and every other type goes to the path where
        // the player sells to the shop.
        if (shop.getShopType() == Shop.ShopType.SELLING) {
            handleSellShopInteraction(player, shop);
        } else if (shop.getShopType() == Shop.ShopType.RANDOM) {
            handleRandomShopInteraction(player, shop);
        } else {
            handleBuyShopInteraction(player, shop);
        }
    }
    
    private void handleSellShopInteraction(ServerPlayer player, Shop shop) {
        // In a SELLING shop the player buys. Stock and the player's balance are read once for
        // display only. executePurchase reads both again when a button is clicked, because they
        // can change between showing the menu and clicking it.
        int stock = getShopStock(shop);
        double balance = economyManager.getBalance(player.getUUID());
        
        MutableComponent message = Component.empty()
            .append(Component.literal(ChatFormatting.GOLD + "=== Shop ==="))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Buying: " + ChatFormatting.WHITE + shop.getItemStack().getHoverName().getString()))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice()) + " each"))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Stock: " + ChatFormatting.WHITE + stock))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Your balance: " + ChatFormatting.WHITE + "$" + String.format("%.2f", balance)));
        
        // Which buttons appear depends on stock. With stock 100 and a max stack of 64, all three
        // appear: Buy 1, Buy Stack (64) and Buy All (100). With stock 1 only Buy 1 shows. With
        // stock exactly 64, Buy Stack and Buy All both offer 64.
        if (stock > 0) {
            message = message
                .append(Component.literal("\n"))
                .append(createPurchaseButton("§a[Buy 1]", shop, 1));
            
            if (stock >= shop.getItemStack().getMaxStackSize()) {
                message = message
                    .append(Component.literal("\n"))
                    .append(createPurchaseButton("§a[Buy Stack]", shop, shop.getItemStack().getMaxStackSize()));
            }
            
            if (stock > 1) {
                message = message
                    .append(Component.literal("\n"))
                    .append(createPurchaseButton("§a[Buy All (" + stock + ")]", shop, stock));
            }
        } else {
            message = message
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.RED + "This shop is out of stock!"));
        }
        
        player.sendSystemMessage(message);
    }
    
    private void handleBuyShopInteraction(ServerPlayer player, Shop shop) {
        int playerStock = countPlayerItems(player, shop.getItemStack());
        // In a buying shop the player sells, so the balance shown is the owner's, since the owner
        // pays. The player's count covers the whole inventory container.
        double balance = economyManager.getBalance(shop.getOwner());
        
        MutableComponent message = Component.empty()
            .append(Component.literal(ChatFormatting.GOLD + "=== Shop ==="))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Selling: " + ChatFormatting.WHITE + shop.getItemStack().getHoverName().getString()))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice()) + " each"))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "You have: " + ChatFormatting.WHITE + playerStock))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Shop balance: " + ChatFormatting.WHITE + "$" + String.format("%.2f", balance)));

        // Uses the same button rules as the buy menu, based on how many matching items the player
        // carries. For example, 3 matching items with a max stack of 64 gives Sell 1 and Sell All
        // (3) but no Sell Stack.
        if (playerStock > 0) {
            message = message
                .append(Component.literal("\n"))
                .append(createSellButton("§e[Sell 1]", shop, 1));
            
            if (playerStock >= shop.getItemStack().getMaxStackSize()) {
                message = message
                    .append(Component.literal("\n"))
                    .append(createSellButton("§e[Sell Stack]", shop, shop.getItemStack().getMaxStackSize()));
            }
            
            if (playerStock > 1) {
                message = message
                    .append(Component.literal("\n"))
                    .append(createSellButton("§e[Sell All (" + playerStock + ")]", shop, playerStock));
            }
        } else {
            message = message
                .append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.RED + "You don't have this item to sell!"));
        }
        
        player.sendSystemMessage(message);
    }
    
    /**
     * Handle interaction with a RANDOM type shop (mystery box sign).
     * Shows the player a "Buy Random Item" button.
     */
    private void handleRandomShopInteraction(ServerPlayer player, Shop shop) {
        // Without storage a mystery shop has nothing to draw from, so it reports the error instead
        // of showing a zero-stock menu.
        IItemHandler handler = getHandlerForShop(shop);
        if (handler == null) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + "This shop's storage could not be found!"));
            return;
        }
        
        // Counts non-empty slots rather than items or distinct kinds, so two slots of the same
        // item add two to the figure shown as different items.
        int totalItems = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                totalItems++;
            }
        }
        
        double balance = economyManager.getBalance(player.getUUID());
        
        MutableComponent message = Component.empty()
            .append(Component.literal(ChatFormatting.GOLD + "=== Mystery Shop ==="))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Price: " + ChatFormatting.WHITE + "$" + String.format("%.2f", shop.getPrice()) + " each"))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Items available: " + ChatFormatting.WHITE + totalItems + " different items"))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.YELLOW + "Your balance: " + ChatFormatting.WHITE + "$" + String.format("%.2f", balance)))
            .append(Component.literal("\n"))
            .append(Component.literal(ChatFormatting.GRAY + "You won't know what you get until you buy!"));
        
        if (totalItems > 0) {
            // The button always requests amount 1. executePurchase routes RANDOM shops to
            // executeRandomPurchase before looking at the amount, and that method sells exactly
            // one item regardless.
            String command = "/qs buy " + shop.getId() + " 1";
            Component buyButton = Component.literal(ChatFormatting.GREEN + "[Buy Random Item]")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal(ChatFormatting.GRAY + "Click to buy a random item for " + ChatFormatting.YELLOW + "$" + String.format("%.2f", shop.getPrice())))
                )
                .withColor(ChatFormatting.GREEN));
            message = message.append(Component.literal("\n")).append(buyButton);
        } else {
            message = message.append(Component.literal("\n"))
                .append(Component.literal(ChatFormatting.RED + "This shop is out of stock!"));
        }
        
        player.sendSystemMessage(message);
    }
    
    /**
     * Execute a purchase from a RANDOM type shop.
     * Picks a random non-empty slot and gives one item from it.
     */
    public boolean executeRandomPurchase(ServerPlayer buyer, UUID shopId) {
        Shop shop = shopManager.getShopById(shopId);
        if (shop == null) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop not found!"));
            return false;
        }
        
        // Owners are refused here even in test mode, so the customer menu shown in test mode
        // cannot complete a purchase.
        if (shop.getOwner().equals(buyer.getUUID())) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "You can't buy from your own shop!"));
            return false;
        }
        
        // This method is public and takes any shop id, so the type is checked again even though
        // executePurchase only routes RANDOM shops here.
        if (shop.getShopType() != Shop.ShopType.RANDOM) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "This is not a random shop!"));
            return false;
        }
        
        IItemHandler handler = getHandlerForShop(shop);
        if (handler == null) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop storage not found!"));
            return false;
        }
        
        // Collect all non-empty slots
        List<Integer> nonEmptySlots = new ArrayList<>();
        // Each non-empty slot gets equal weight whatever its count. A slot of 64 dirt and a slot
        // holding a single diamond each have a one-in-two chance.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).isEmpty()) {
                nonEmptySlots.add(i);
            }
        }
        
        if (nonEmptySlots.isEmpty()) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "This shop is out of stock!"));
            return false;
        }
        
        // Price is per item and exactly one item is sold, so the shop price is the whole charge.
        double totalCost = shop.getPrice();
        if (!economyManager.has(buyer.getUUID(), totalCost)) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Not enough money! Need: $" + String.format("%.2f", totalCost)));
            return false;
        }
        
        // Pick a random non-empty slot
        int chosenSlot = nonEmptySlots.get(random.nextInt(nonEmptySlots.size()));
        
        // Money is taken before the item moves, so a failed withdrawal changes nothing. Every
        // later failure deposits the same amount back to the buyer.
        if (!economyManager.withdraw(buyer.getUUID(), totalCost)) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Payment failed!"));
            return false;
        }
        
        // An empty result means the handler refused the extraction or the slot emptied after the
        // scan; either way the buyer is refunded.
        ItemStack extracted = handler.extractItem(chosenSlot, 1, false);
        if (extracted.isEmpty()) {
            economyManager.deposit(buyer.getUUID(), totalCost);
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to retrieve item from shop!"));
            return false;
        }
        
        // With a single item, any leftover means nothing went in. The item is reinserted into the
        // first slot of the handler that accepts it, which need not be its original slot, and the
        // buyer is refunded.
        int leftover = insertIntoPlayerInventory(buyer, extracted);
        if (leftover > 0) {
            addItemsToHandler(handler, extracted, 1);
            economyManager.deposit(buyer.getUUID(), totalCost);
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Your inventory is full!"));
            return false;
        }
        
        // Pay the owner
        economyManager.deposit(shop.getOwner(), totalCost);
        
        buyer.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "You got: " + ChatFormatting.YELLOW + extracted.getHoverName().getString() + 
            ChatFormatting.GREEN + " for $" + String.format("%.2f", totalCost) + "!"));
        
        // Message owner
        ServerPlayer owner = buyer.getServer().getPlayerList().getPlayer(shop.getOwner());
        // The owner gets a chat notice only when online. An offline owner is still paid but sees
        // no message.
        if (owner != null) {
            owner.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "[Shop] " + buyer.getName().getString() + 
                " bought a random item (" + extracted.getHoverName().getString() + ") for $" + String.format("%.2f", totalCost)));
        }
        
        // The extracted stack is logged, so the record names the item actually drawn rather than a
        // template.
        transactionLogger.logTransaction(
            shop.getId(),
            buyer.getUUID(),
            shop.getOwner(),
            extracted,
            1,
            totalCost,
            "RANDOM_PURCHASE"
        );
        
        return true;
    }
    
    /**
     * The hover text shows price times amount, the same product executePurchase charges. For a
     * price of 2.50 and amount 64, it shows $160.00. Clicking runs the command as the clicking
     * player.
     */
    private Component createPurchaseButton(String label, Shop shop, int amount) {
        double totalCost = shop.getPrice() * amount;
        String command = "/qs buy " + shop.getId() + " " + amount;
        return Component.literal(label)
            .setStyle(Style.EMPTY
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                    Component.literal(ChatFormatting.GRAY + "Click to buy " + amount + " for " + 
                        ChatFormatting.YELLOW + "$" + String.format("%.2f", totalCost)))
                )
                .withColor(ChatFormatting.GREEN));
    }
    
    /**
     * Laid out like createPurchaseButton but runs /qs sell and is coloured yellow. The figure
     * shown is what the owner would pay for that amount.
     */
    private Component createSellButton(String label, Shop shop, int amount) {
        double totalEarning = shop.getPrice() * amount;
        String command = "/qs sell " + shop.getId() + " " + amount;
        return Component.literal(label)
            .setStyle(Style.EMPTY
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                    Component.literal(ChatFormatting.GRAY + "Click to sell " + amount + " for " + 
                        ChatFormatting.YELLOW + "$" + String.format("%.2f", totalEarning)))
                )
                .withColor(ChatFormatting.YELLOW));
    }
    
    public boolean executePurchase(ServerPlayer buyer, UUID shopId, int amount) {
        Shop shop = shopManager.getShopById(shopId);
        // RANDOM shops are routed away before any other check, so the amount and its validation
        // below never apply to them.
        if (shop != null && shop.getShopType() == Shop.ShopType.RANDOM) {
            return executeRandomPurchase(buyer, shopId);
        }
        if (shop == null) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop not found!"));
            return false;
        }
        
        if (amount <= 0) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Amount must be greater than zero!"));
            return false;
        }
        
        if (shop.getOwner().equals(buyer.getUUID())) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "You can't buy from your own shop!"));
            return false;
        }
        
        // None of the checks from here to the storage lookup change any state, so failing one of
        // them leaves money and items untouched.
        int stock = getShopStock(shop);
        if (stock < amount) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Not enough stock! Available: " + stock));
            return false;
        }
        
        double totalCost = shop.getPrice() * amount;
        if (!economyManager.has(buyer.getUUID(), totalCost)) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Not enough money! Need: $" + String.format("%.2f", totalCost)));
            return false;
        }
        
        // Space is measured against the main inventory before money moves, so most full-inventory
        // cases fail with no refund needed.
        int missingSlots = getMissingInventorySlots(buyer, shop.getItemStack(), amount);
        if (missingSlots > 0) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Not enough inventory space! Need " + missingSlots + " more slot(s)."));
            return false;
        }
        
        IItemHandler handler = getHandlerForShop(shop);
        if (handler == null) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop storage not found!"));
            return false;
        }
        
        // The buyer pays before items leave the shop. If fewer than the requested amount can be
        // extracted, the buyer gets the full price back.
        if (!economyManager.withdraw(buyer.getUUID(), totalCost)) {
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Payment failed!"));
            return false;
        }
        
        if (!removeItemsFromHandler(handler, shop.getItemStack(), amount)) {
            economyManager.deposit(buyer.getUUID(), totalCost); // Refund
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to retrieve items from shop!"));
            return false;
        }
        
        // Delivers a copy of the shop's template with its count set, so the stored template is not
        // altered.
        ItemStack purchasedItems = shop.getItemStack().copy();
        purchasedItems.setCount(amount);
        int leftover = insertIntoPlayerInventory(buyer, purchasedItems);
        // When only part of the delivery fits, the part that went in (amount minus leftover) is
        // taken back from the player. The full amount is then returned to the container and the
        // buyer is refunded. For example, with amount 64 and 40 delivered, leftover is 24, so 40
        // are removed from the player.
        if (leftover > 0) {
            removeItemsFromPlayer(buyer, shop.getItemStack(), amount - leftover);
            addItemsToHandler(handler, shop.getItemStack(), amount); // Return the items to the shop container
            economyManager.deposit(buyer.getUUID(), totalCost); // Refund
            buyer.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to add items to inventory; transaction canceled."));
            return false;
        }
        
        // The owner is paid only after the items have landed, so no earlier exit needs an
        // owner-side undo.
        economyManager.deposit(shop.getOwner(), totalCost);
        
        buyer.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Purchased " + amount + "x " + 
            shop.getItemStack().getHoverName().getString() + " for $" + String.format("%.2f", totalCost)));
        
        ServerPlayer owner = buyer.getServer().getPlayerList().getPlayer(shop.getOwner());
        if (owner != null) {
            owner.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "[Shop] " + buyer.getName().getString() + 
                " bought " + amount + "x " + shop.getItemStack().getHoverName().getString() + " for $" + String.format("%.2f", totalCost)));
        }
        transactionLogger.logTransaction(
            shop.getId(),
            buyer.getUUID(),
            shop.getOwner(),
            shop.getItemStack(),
            amount,
            totalCost,
            "PURCHASE"
        );

        return true;
    }
    
    public boolean executeSell(ServerPlayer seller, UUID shopId, int amount) {
        Shop shop = shopManager.getShopById(shopId);
        if (shop == null) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop not found!"));
            return false;
        }
        
        if (amount <= 0) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Amount must be greater than zero!"));
            return false;
        }
        
        if (shop.getOwner().equals(seller.getUUID())) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "You can't sell to your own shop!"));
            return false;
        }
        
        // Counts across the whole inventory container, so matching items outside the main slots
        // are included too.
        int playerStock = countPlayerItems(seller, shop.getItemStack());
        if (playerStock < amount) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Not enough items! You have: " + playerStock));
            return false;
        }
        
        double totalEarning = shop.getPrice() * amount;
        
        // The owner pays, so their balance is checked before anything is taken from the seller.
        if (!economyManager.has(shop.getOwner(), totalEarning)) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop owner doesn't have enough money!"));
            return false;
        }
        
        // Items leave the seller here. From this point, each failure hands back a fresh stack of
        // the full amount with addItem.
        if (!removeItemsFromPlayer(seller, shop.getItemStack(), amount)) {
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Failed to remove items from inventory!"));
            return false;
        }
        
        IItemHandler handler = getHandlerForShop(shop);
        if (handler == null) {
            ItemStack refund = shop.getItemStack().copy();
            refund.setCount(amount);
            seller.addItem(refund);
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop storage not found!"));
            return false;
        }
        
        // Money moves from owner to seller before the items are stored, so a storage failure below
        // has to reverse both transfers.
        if (!economyManager.withdraw(shop.getOwner(), totalEarning)) {
            ItemStack refund = shop.getItemStack().copy();
            refund.setCount(amount);
            seller.addItem(refund);
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Payment failed!"));
            return false;
        }
        
        economyManager.deposit(seller.getUUID(), totalEarning);
        
        // Suppose amount is 100 and the container has room for 70. notStored is 30, so the 70 that
        // were stored are extracted again, the money goes back to the owner, and all 100 items are
        // given back to the seller.
        int notStored = addItemsToHandler(handler, shop.getItemStack(), amount);
        if (notStored > 0) {
            removeItemsFromHandler(handler, shop.getItemStack(), amount - notStored); // Take back the part that fit
            economyManager.withdraw(seller.getUUID(), totalEarning); // Take back money
            economyManager.deposit(shop.getOwner(), totalEarning);
            ItemStack refund = shop.getItemStack().copy();
            refund.setCount(amount);
            seller.addItem(refund);
            seller.sendSystemMessage(Component.literal(ChatFormatting.RED + "Shop storage is full! Transaction canceled."));
            return false;
        }
        
        seller.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "Sold " + amount + "x " + 
            shop.getItemStack().getHoverName().getString() + " for $" + String.format("%.2f", totalEarning)));
        
        ServerPlayer owner = seller.getServer().getPlayerList().getPlayer(shop.getOwner());
        if (owner != null) {
            owner.sendSystemMessage(Component.literal(ChatFormatting.GREEN + "[Shop] " + seller.getName().getString() + 
                " sold you " + amount + "x " + shop.getItemStack().getHoverName().getString() + " for $" + String.format("%.2f", totalEarning)));
        }
        
        transactionLogger.logTransaction(
            shop.getId(),
            seller.getUUID(),
            shop.getOwner(),
            shop.getItemStack(),
            amount,
            totalEarning,
            "SALE"
        );
        
        return true;
    }
    
    /**
     * Resolves storage from the shop's saved dimension and location through the block item-handler
     * capability, with no side. It returns null when no server is running, the dimension is not
     * loaded, or no handler exists there.
     */
    private IItemHandler getHandlerForShop(Shop shop) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        
        ResourceKey<Level> levelKey = 
            ResourceKey.create(Registries.DIMENSION, shop.getDimension());
        ServerLevel level = server.getLevel(levelKey);
        if (level == null) return null;
        
        return level.getCapability(Capabilities.ItemHandler.BLOCK, shop.getLocation(), null);
    }
    
    /**
     * Missing storage reads as zero stock. Menus then show the shop as out of stock, and purchases
     * fail the stock check.
     */
    private int getShopStock(Shop shop) {
        IItemHandler handler = getHandlerForShop(shop);
        if (handler == null) return 0;
        
        return countItemsInHandler(handler, shop.getItemStack());
    }
    
    /**
     * Matches on item and components together, so a renamed or enchanted copy is counted
     * separately from the plain item.
     */
    private int countItemsInHandler(IItemHandler handler, ItemStack targetItem) {
        int count = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (ItemStack.isSameItemSameComponents(stack, targetItem)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * getContainerSize covers the full inventory container rather than only the main slots.
     */
    private int countPlayerItems(ServerPlayer player, ItemStack targetItem) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, targetItem)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Walks the slots in order, taking from each match up to what is still needed. For example,
     * amount 70 with matching slots of 64 and 20 takes 64 and then 6. It returns true only when
     * the full amount came out; items already extracted before a shortfall stay out of the
     * handler.
     */
    private boolean removeItemsFromHandler(IItemHandler handler, ItemStack targetItem, int amount) {
        int remaining = amount;
        for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (ItemStack.isSameItemSameComponents(stack, targetItem) && !stack.isEmpty()) {
                ItemStack extracted = handler.extractItem(i, Math.min(remaining, stack.getCount()), false);
                remaining -= extracted.getCount();
            }
        }
        return remaining == 0;
    }
    
    /**
     * Shrinks matching stacks in slot order and writes each back with setItem. For example, amount
     * 10 against stacks of 4 and 64 leaves 0 and 58. It returns false when the inventory held
     * fewer than the requested amount.
     */
    private boolean removeItemsFromPlayer(ServerPlayer player, ItemStack targetItem, int amount) {
        int remaining = amount;
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, targetItem)) {
                int toRemove = Math.min(remaining, stack.getCount());
                stack.shrink(toRemove);
                player.getInventory().setItem(i, stack);
                remaining -= toRemove;
            }
        }
        return remaining == 0;
    }

    /**
     * Inserts in chunks of at most one max stack through ItemHandlerHelper.insertItem and stops at
     * the first chunk that does not fully fit. Take 150 items with a max stack of 64: the chunks
     * are 64, 64 and 22. If the second chunk only fits 10, remaining becomes 76 and that is
     * returned.
     */
    private int addItemsToHandler(IItemHandler handler, ItemStack itemTemplate, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            ItemStack stack = itemTemplate.copy();
            stack.setCount(Math.min(itemTemplate.getMaxStackSize(), remaining));
            ItemStack leftover = ItemHandlerHelper.insertItem(handler, stack, false);
            int inserted = stack.getCount() - leftover.getCount();
            remaining -= inserted;
            if (!leftover.isEmpty()) {
                break;
            }
        }
        return remaining;
    }

    /**
     * Simulates filling the main inventory slots. Each empty slot absorbs up to one full stack,
     * and each matching stack absorbs its free space; whatever is left is converted to whole
     * slots. For example, amount 100 with a max stack of 64, one matching stack of 40 and no empty
     * slot leaves 76, which needs 2 more slots.
     */
    private int getMissingInventorySlots(ServerPlayer player, ItemStack itemTemplate, int amount) {
        int remaining = amount;
        int maxStack = itemTemplate.getMaxStackSize();
        for (int i = 0; i < player.getInventory().items.size() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) {
                remaining -= Math.min(maxStack, remaining);
            } else if (ItemStack.isSameItemSameComponents(stack, itemTemplate)) {
                int space = stack.getMaxStackSize() - stack.getCount();
                if (space > 0) {
                    remaining -= Math.min(space, remaining);
                }
            }
        }
        return remaining <= 0 ? 0 : (int) Math.ceil((double) remaining / maxStack);
    }

    /**
     * Fills in two passes over the main inventory. The first tops up matching partial stacks, and
     * the second puts up to a full stack into each empty slot, so existing stacks fill before new
     * slots are used. The input stack is only copied, never changed. The return value is how many
     * items could not be placed.
     */
    private int insertIntoPlayerInventory(ServerPlayer player, ItemStack itemStack) {
        int remaining = itemStack.getCount();
        ItemStack template = itemStack.copy();
        int maxStack = template.getMaxStackSize();

        for (int i = 0; i < player.getInventory().items.size() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, template) && stack.getCount() < stack.getMaxStackSize()) {
                int canAdd = Math.min(remaining, stack.getMaxStackSize() - stack.getCount());
                stack.grow(canAdd);
                player.getInventory().setItem(i, stack);
                remaining -= canAdd;
            }
        }

        for (int i = 0; i < player.getInventory().items.size() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) {
                ItemStack newStack = template.copy();
                int toAdd = Math.min(remaining, maxStack);
                newStack.setCount(toAdd);
                player.getInventory().setItem(i, newStack);
                remaining -= toAdd;
            }
        }

        return remaining;
    }
    
    /**
     * Holds a shop id, an amount and a direction as final fields that cannot change once built.
     * BUY and SELL are the two directions.
     */
    public static class PendingTransaction {

        public final UUID shopId;
        public final int amount;
        public final Type type;
        
        public enum Type { BUY, SELL }
        
        public PendingTransaction(UUID shopId, int amount, Type type) {

            this.shopId = shopId;
            this.amount = amount;
            this.type = type;
        }
    }
}
