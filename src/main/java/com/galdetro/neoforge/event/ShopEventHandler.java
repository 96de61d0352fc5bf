/*
 * Handles server-side sign right-clicks and block breaks to create and protect container shops. A
 * right-click on a sign that is not yet a shop may register a new one. That requires passing the
 * sneak, blank-sign, adjacent-container, held-item and shop-limit checks; the shop is then created
 * through ShopManager as a selling shop at a fixed price, and the sign's front text is rewritten.
 * The click that creates a shop is cancelled; clicks on existing shop signs are not acted on here.
 * Breaking a shop's sign or container is blocked for anyone other than the owner or a
 * gamemaster-level operator, and otherwise removes the shop. Every shop lookup is keyed by
 * dimension id plus block position.
 */
package com.galdetro.neoforge.event;

import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.config.QuickShopConfig;
import com.galdetro.neoforge.shop.Shop;
import com.galdetro.neoforge.shop.ShopManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Handles events related to shop creation and interaction
 */
public class ShopEventHandler {

    @SubscribeEvent
    public void onPlayerRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the server changes shop records and sign text, so client-side events are ignored.
        if (event.getLevel().isClientSide()) {
            return;
        }

        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);

        // Handle sign clicks
        if (state.getBlock() instanceof SignBlock || state.getBlock() instanceof WallSignBlock) {
            ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
            // Whether a shop existed beforehand is recorded so that only the click that actually
            // created a shop is cancelled. Clicks on existing shops, and clicks where creation
            // failed, proceed normally. If the event fires again for the other hand, the shop now
            // exists and handleSignInteraction returns without creating a second one.
            boolean wasShop = shopManager.getShopAtSign(level.dimension().location(), pos) != null;
            handleSignInteraction(serverPlayer, level, pos, event.getHand());
            if (!wasShop && shopManager.getShopAtSign(level.dimension().location(), pos) != null) {
                event.setCanceled(true); // The click that makes a shop does not also use it
            }
        }
    }

    private void handleSignInteraction(ServerPlayer player, Level level, BlockPos signPos, InteractionHand hand) {
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        Shop existingShop = shopManager.getShopAtSign(level.dimension().location(), signPos);

        // An existing shop gets no handling in this class.
        if (existingShop != null) {
            // Existing shop - handle based on player
            return; // ShopInteractionHandler shows the owner summary or the customer menu
        } else {
            // Check if we should create a new shop
            if (!player.isShiftKeyDown() && QuickShopConfig.REQUIRE_SNEAK_TO_CREATE.get()) {
                // When sneaking is required, a plain click on a blank sign does nothing. When the
                // setting is off, any click on a sign without a shop attempts creation.
                return;
            }

            handleShopCreation(player, level, signPos);
        }
    }

    private void handleShopCreation(ServerPlayer player, Level level, BlockPos signPos) {
        // Only sign block entities can become shops
        BlockEntity blockEntity = level.getBlockEntity(signPos);
        if (!(blockEntity instanceof SignBlockEntity sign)) {
            return;
        }

        // Check if sign is blank
        if (!isSignBlank(sign)) {
            // Only signs with all four front lines blank can become shops, so written signs are
            // never overwritten.
            return; // Sign already has text
        }

        // Find attached container
        BlockPos containerPos = findAttachedContainer(level, signPos);
        // Without a non-blacklisted container next to the sign, no shop is created and the player
        // is told why.
        if (containerPos == null) {
            player.sendSystemMessage(Component.literal(
                ChatFormatting.RED + "No container found attached to this sign!"));
            return;
        }

        // Check if player is holding an item
        ItemStack heldItem = player.getMainHandItem();
        // The main-hand stack becomes the shop's item, so an empty hand is refused.
        if (heldItem.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                ChatFormatting.RED + "You must hold an item to create a shop!"));
            return;
        }

        // Check shop limits
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();
        int currentShops = shopManager.getShopCount(player.getUUID());
        int maxShops = QuickShopConfig.MAX_SHOPS_PER_PLAYER.get();

        // The limit applies only when unlimited shops are off and the maximum is not -1. The count
        // is taken before createShop, so with a maximum of 3 a player owning 2 may create a third,
        // and one owning 3 is refused.
        if (!QuickShopConfig.ALLOW_UNLIMITED_SHOPS.get() && maxShops != -1 && currentShops >= maxShops) {
            player.sendSystemMessage(Component.literal(
                ChatFormatting.RED + "You have reached the maximum number of shops (" + maxShops + ")!"));
            return;
        }

        // Create default shop
        double defaultPrice = 100.0; // Default price, user should configure this
        // Every new shop starts as a selling shop priced at 100.0. A null return from createShop
        // is reported to the player as a failure.
        Shop shop = shopManager.createShop(
            player.getUUID(),
            player.getName().getString(),
            containerPos,
            signPos,
            level.dimension().location(),
            heldItem,
            defaultPrice,
            Shop.ShopType.SELLING // Default to selling
        );

        if (shop != null) {
            // Update sign text with shop info
            updateSignText(sign, shop);
            player.sendSystemMessage(Component.literal(
                ChatFormatting.GREEN + "Shop created! Right-click to configure price."));
        } else {
            player.sendSystemMessage(Component.literal(
                ChatFormatting.RED + "Failed to create shop!"));
        }
    }

    private void handleShopInteraction(ServerPlayer player, Shop shop, InteractionHand hand) {
        if (shop.getOwnerId().equals(player.getUUID())) {
            // Owner - open shop management GUI
            // TODO: Implement GUI
            player.sendSystemMessage(Component.literal(
                ChatFormatting.GREEN + "Opening shop management... (GUI not yet implemented)"));
        } else {
            // Customer - purchase item
            // TODO: Implement purchase logic
            if (shop.getShopType() == Shop.ShopType.SELLING) {
                player.sendSystemMessage(Component.literal(
                    ChatFormatting.GREEN + "Purchasing... (transaction not yet implemented)"));
            } else {
                player.sendSystemMessage(Component.literal(
                    ChatFormatting.GREEN + "Selling... (transaction not yet implemented)"));
            }
        }
    }

    private boolean isSignBlank(SignBlockEntity sign) {
        // Checks the four front lines in their unfiltered form (the false argument), ignoring
        // surrounding whitespace. The back text is not examined.
        for (int i = 0; i < 4; i++) {
            Component line = sign.getFrontText().getMessage(i, false);
            if (!line.getString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private BlockPos findAttachedContainer(Level level, BlockPos signPos) {
        // Check all adjacent blocks for containers
        BlockPos[] neighbors = {
            signPos.north(),
            signPos.south(),
            signPos.east(),
            signPos.west(),
            signPos.above(),
            signPos.below()
        };

        // Neighbours are tried in the fixed order north, south, east, west, above, below, and the
        // first container that is not blacklisted wins. A sign touching two containers therefore
        // binds to whichever comes first in that order, and a blacklisted container is skipped
        // rather than ending the search.
        for (BlockPos neighbor : neighbors) {
            BlockState state = level.getBlockState(neighbor);
            BlockEntity blockEntity = level.getBlockEntity(neighbor);

            // Check if it's a container
            if (blockEntity instanceof Container) {
                // Check if it's blacklisted
                String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                // Compares full registry ids such as "minecraft:chest" against the configured
                // list.
                if (!QuickShopConfig.BLACKLISTED_CONTAINERS.get().contains(blockId)) {
                    return neighbor;
                }
            }
        }

        return null;
    }

    private void updateSignText(SignBlockEntity sign, Shop shop) {
        // SignText is immutable; each setMessage returns a new copy
        sign.updateText(front -> front
            .setMessage(0, Component.literal(ChatFormatting.DARK_BLUE + "[QuickShop]"))
            .setMessage(1, Component.literal(shop.getItemStack().getHoverName().getString()))
            .setMessage(2, Component.literal("Price: " + QuickShopNeo.getInstance().getEconomyManager().format(shop.getPrice())))
            .setMessage(3, Component.literal(shop.getShopType() == Shop.ShopType.SELLING ?
                ChatFormatting.DARK_GREEN + "Selling" : ChatFormatting.GOLD + "Buying")),
            true);

        // Marks the block entity as changed so the new text is saved with the chunk.
        sign.setChanged();
    }

    /**
     * The sign is looked up first and then the container, so breaking either part of a shop is
     * guarded.
     */
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        Player player = event.getPlayer();
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        BlockPos pos = event.getPos();
        Level level = (Level) event.getLevel();
        ShopManager shopManager = QuickShopNeo.getInstance().getShopManager();

        // Check if breaking sign or container
        Shop shop = shopManager.getShopAtSign(level.dimension().location(), pos);
        if (shop == null) {
            shop = shopManager.getShopAtContainer(level.dimension().location(), pos);
        }

        if (shop != null) {
            // Non-owners without gamemaster-level permission have the break cancelled. For owners
            // and operators the break goes ahead, and the shop record is removed in the same step.
            if (!shop.getOwnerId().equals(serverPlayer.getUUID()) && !serverPlayer.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                event.setCanceled(true);
                serverPlayer.sendSystemMessage(Component.literal(
                    ChatFormatting.RED + "You cannot break this shop! (Owned by " + shop.getOwnerName() + ")"));
            } else {
                // Owner or admin breaking shop
                shopManager.removeShop(shop);
                serverPlayer.sendSystemMessage(Component.literal(
                    ChatFormatting.GREEN + "Shop removed!"));
            }
        }
    }
}
