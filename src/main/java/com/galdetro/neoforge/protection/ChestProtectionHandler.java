/*
 * Guards shop blocks against world edits by other players. On a break, the shop is found by its
 * sign position first and then by its container position. An owner, or a gamemaster-level admin
 * outside test mode, deletes the shop record and lets the break happen; anyone else has the break
 * cancelled. On a chest placement, the four horizontal neighbours are checked for another player's
 * shop chest, and the placement is cancelled unless the placer is an admin outside test mode.
 */
package com.galdetro.neoforge.protection;

import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.shop.Shop;
import com.galdetro.neoforge.shop.ShopManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Handles chest protection to prevent unauthorized breaking and merging of shop chests.
 */
public class ChestProtectionHandler {

    /**
     * Shared shop registry; every lookup, removal and save in both handlers goes through it.
     */
    private final ShopManager shopManager;

    public ChestProtectionHandler(ShopManager shopManager) {
        this.shopManager = shopManager;
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();

        // Get dimension from event source
        ResourceLocation dimension = null;
        // Shops are keyed per dimension, so the dimension id is needed; a level accessor that is
        // not a Level leaves it null and the handler exits without any check.
        if (event.getLevel() instanceof Level level) {
            dimension = level.dimension().location();
        }

        if (dimension == null) return;

        // Check if this is a shop sign or a shop container
        Shop shop = shopManager.getShopAtSign(dimension, pos);
        // The sign lookup is a direct map hit, while the container lookup scans every shop in the
        // dimension, so the scan only runs when the broken block is not a shop sign. Breaking
        // either the sign or the chest resolves to the same shop.
        if (shop == null) {
            shop = shopManager.getShopAtContainer(dimension, pos);
        }
        if (shop == null) return;

        // Allow admins to break shops (unless in test mode)
        if (player instanceof ServerPlayer serverPlayer) {
            // Admins pass only with the gamemaster permission level and test mode off; in test
            // mode they fall through to the owner check like an ordinary player.
            if (serverPlayer.hasPermissions(Commands.LEVEL_GAMEMASTERS) && !QuickShopNeo.isInTestMode(player.getUUID())) {
                serverPlayer.sendSystemMessage(Component.literal(
                        ChatFormatting.GOLD + "[Admin] Breaking protected shop chest"));
                // The event is left uncancelled, so the block still breaks after the record, its
                // display entity and its saved data are removed.
                shopManager.removeShop(shop);
                // On top of the deletion done inside removeShop, every remaining shop is written
                // again.
                shopManager.saveAllShops();
                return;
            }
        }

        // Check if player is the owner
        if (!shop.getOwner().equals(player.getUUID())) {
            // Cancelling stops the break; the shop stays registered and nothing is saved.
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal(
                    ChatFormatting.RED + "You cannot break someone else's shop!"));
            QuickShopNeo.LOGGER.debug("Player {} tried to break shop owned by {}",
                    player.getName().getString(), shop.getOwner());
            return;
        }

        // Owner breaks their own shop
        shopManager.removeShop(shop);
        shopManager.saveAllShops();
        player.sendSystemMessage(Component.literal(
                ChatFormatting.GREEN + "Shop removed."));
        QuickShopNeo.LOGGER.info("Player {} removed their shop at {}",
                player.getName().getString(), pos);
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only server players are checked; placements by other entities pass untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof Level level)) return;
        if (level.isClientSide()) return;

        BlockPos placedPos = event.getPos();
        // The block type is read from the level at the placed position, and anything that is not a
        // ChestBlock returns early.
        Block placedBlock = level.getBlockState(placedPos).getBlock();

        // Only check chests
        if (!(placedBlock instanceof ChestBlock)) return;

        ResourceLocation dimension = level.dimension().location();

        // Check adjacent positions for existing shop chests (potential merge attempt)
        BlockPos[] adjacentPositions = {
                placedPos.north(),
                placedPos.south(),
                placedPos.east(),
                placedPos.west()
        };

        // Only north, south, east and west are tested, since those are the sides where chests join
        // into a double chest. For example, a chest placed at (10,64,10) beside a shop chest at
        // (11,64,10) finds it on the east side.
        for (BlockPos adjacent : adjacentPositions) {
            Block adjacentBlock = level.getBlockState(adjacent).getBlock();

            // Skip if not a chest
            if (!(adjacentBlock instanceof ChestBlock)) continue;

            Shop adjacentShop = shopManager.getShopAtContainer(dimension, adjacent);

            // A neighbouring chest that is not any shop's container is ignored. An own-shop
            // neighbour only sends the message, once per such neighbour, and never cancels.
            if (adjacentShop != null) {
                // There's a shop adjacent to where we're placing a chest
                if (adjacentShop.getOwner().equals(player.getUUID())) {
                    // Player's own shop - allow the merge
                    player.sendSystemMessage(Component.literal(
                            ChatFormatting.GREEN + "Your shop now uses the full double chest as its inventory!"));
                } else {
                    // Other player's shop - block the placement (admins outside test mode may place)
                    if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS) || QuickShopNeo.isInTestMode(player.getUUID())) {
                        // The first foreign shop found cancels the placement and ends the loop. An
                        // admin outside test mode skips this block, so the loop continues with no
                        // message.
                        event.setCanceled(true);
                        player.sendSystemMessage(Component.literal(
                                ChatFormatting.RED + "You cannot place a chest next to someone else's shop!"));
                        QuickShopNeo.LOGGER.debug("Player {} tried to merge a chest with shop owned by {}",
                                player.getName().getString(), adjacentShop.getOwner());
                        return;
                    }
                }
            }
        }
    }
}
