/*
 * Tests what players do with shops. Covered are sign shops, buying and selling through the "/qs
 * buy" and "/qs sell" lines a menu offers, and random shops. Also covered are the owner's views, a
 * second chest making a double chest, the refusals and paying an owner who is offline. Shop ids
 * are read from the created shop or from the click commands in menus. Each test checks
 * inventories, chest contents, balances and messages against exact values.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.balance;
import static com.galdetro.neoforge.ShopHost.chest;
import static com.galdetro.neoforge.ShopHost.flushTransactions;
import static com.galdetro.neoforge.ShopHost.inventory;
import static com.galdetro.neoforge.ShopHost.said;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetro.neoforge.shop.Shop;
import com.galdetro.neoforge.transaction.TransactionLogger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.junit.jupiter.api.Test;

class ShopInteractionTest {

    /** A shop of the owner at x 64 0 made with "/shop create <kind> <price>", stocked with items. */
    private static String shop(String owner, int x, String kind, String items) {
        act("place " + owner + " chest " + x + " 64 0", "look " + owner + " " + x + " 64 0");
        if (items != null) {
            act("fill " + x + " 64 0 " + items);
        }
        act(owner + " /shop create " + kind);
        said(owner);
        // A shop made by command is found at the chest position itself.
        return shopAt(x, 64, 0).getId().toString();
    }

    @Test
    void signShopIsMadeBySneakClickingABlankSignBesideAChest() {
        // The sign at z 1 is beside the chest at z 0. A sneak-click while holding a diamond
        // creates the shop.
        act("join signer", "join signbuyer", "place signer chest 200 64 0", "place signer oak_wall_sign 200 64 1",
                "give signer diamond 3", "sneak signer on", "click signer 200 64 1");
        assertEquals("§aShop created! Right-click to configure price.", said("signer"));
        Shop shop = shopAt(200, 64, 1);
        // No price is given on a sign, so the shop starts at 100.
        assertEquals(100.0, shop.getPrice());
        assertEquals(new BlockPos(200, 64, 0), shop.getContainerPos());
        ServerLevel level = ShopHost.HOST.getServer().overworld();
        SignBlockEntity sign = (SignBlockEntity) level.getBlockEntity(new BlockPos(200, 64, 1));
        List<String> lines = List.of(0, 1, 2, 3).stream().map(i -> sign.getFrontText().getMessage(i, false).getString()).toList();
        assertEquals(List.of("§1[QuickShop]", "Diamond", "Price: $100.00", "§2Selling"), lines);

        // Without sneaking, the owner gets a summary of the shop and another player gets the shop
        // menu. The chest was never filled, so it shows out of stock.
        act("sneak signer off", "click signer 200 64 1", "click signbuyer 200 64 1");
        assertTrue(said("signer").startsWith("§6=== Your Shop ===\n§eItem: §fDiamond"));
        String menu = said("signbuyer");
        assertTrue(menu.startsWith("§6=== Shop ===") && menu.contains("This shop is out of stock!"), menu);
    }

    @Test
    void buyingThroughTheMenuMovesItemsAndMoneyAndLogsAPurchase() {
        // Pending transactions are saved first, so this test's history starts clean.
        flushTransactions();
        act("join seller", "give seller diamond 1");
        String id = shop("seller", 210, "5", "diamond 10");
        act("join buyer", "money buyer 100", "money seller 0", "click buyer 210 64 0");
        String menu = said("buyer");
        assertTrue(menu.contains("§a[Buy 1] (click: /qs buy " + id + " 1)"), menu);
        // Buy All offers the whole stock of 10.
        assertTrue(menu.contains("§a[Buy All (10)] (click: /qs buy " + id + " 10)"), menu);

        act("buyer /qs buy " + id + " 2");
        assertEquals("§aPurchased 2x Diamond for $10.00", said("buyer"));
        assertEquals("[0: 2 Diamond]", inventory("buyer"));
        assertEquals("[0: 8 Diamond]", chest(210, 64, 0));
        // 2 × 5 = 10, so the buyer goes from 100 to 90 and the seller from 0 to 10.
        assertEquals(90.0, balance("buyer"));
        assertEquals(10.0, balance("seller"));
        List<TransactionLogger.Transaction> log = QuickShopNeo.getInstance().getTransactionLogger().getShopHistory(shopAt(210, 64, 0).getId());
        assertEquals("PURCHASE", log.get(0).type);
        // The first history entry records the 2-item purchase.
        assertEquals(2, log.get(0).amount);
    }

    @Test
    void sellingToABuyingShopMovesItemsIntoTheChestAndPaysTheSeller() {
        act("join buyowner", "give buyowner emerald 1");
        // A buying shop starts with an empty chest. The emerald in the owner's hand sets what it
        // buys.
        String id = shop("buyowner", 220, "buying 3", null);
        act("join emeraldseller", "give emeraldseller emerald 5", "money buyowner 50", "money emeraldseller 0",
                "click emeraldseller 220 64 0");
        // Sell All offers everything the seller carries, here 5.
        assertTrue(said("emeraldseller").contains("§e[Sell All (5)] (click: /qs sell " + id + " 5)"));

        act("emeraldseller /qs sell " + id + " 4");
        assertEquals("§aSold 4x Emerald for $12.00", said("emeraldseller"));
        assertEquals("[0: 1 Emerald]", inventory("emeraldseller"));
        assertEquals("[0: 4 Emerald]", chest(220, 64, 0));
        // 4 × 3 = 12, so the owner goes from 50 to 38, and the seller keeps 1 of 5 emeralds.
        assertEquals(38.0, balance("buyowner"));
        assertEquals(12.0, balance("emeraldseller"));
    }

    @Test
    void aRandomShopSellsOneItemFromTheChest() {
        // A random shop needs an empty hand when created.
        act("join randomowner");  // an empty hand
        String id = shop("randomowner", 230, "random 2", "gold_ingot 3");
        act("join gambler", "money gambler 5", "click gambler 230 64 0");
        assertTrue(said("gambler").contains("§a[Buy Random Item] (click: /qs buy " + id + " 1)"));

        act("gambler /qs buy " + id + " 1");
        assertEquals("§aYou got: §eGold Ingot§a for $2.00!", said("gambler"));
        assertEquals("[0: 1 Gold Ingot]", inventory("gambler"));
        assertEquals("[0: 2 Gold Ingot]", chest(230, 64, 0));
        // One ingot leaves the chest (3 to 2), and 5 − 2 = 3 is left.
        assertEquals(3.0, balance("gambler"));
    }

    @Test
    void theOwnerSeesASummaryOrOpensTheChestAndTheOtherHalfOfADoubleChestFindsTheShop() {
        act("join restocker", "give restocker apple 1");
        shop("restocker", 240, "4", "apple 7");
        // A plain click by the owner shows stock, not the buy menu.
        act("click restocker 240 64 0");
        assertTrue(said("restocker").contains("§eStock: §f7 items"));
        // A sneak-click opens the chest. Sneak is turned off again so later clicks act normally.
        act("sneak restocker on", "click restocker 240 64 0", "sneak restocker off");
        assertEquals("[opens Chest] [0: 7 Apple]", said("restocker"));

        // The chest at 241 joins the shop chest at 240. A click on the new half finds the shop,
        // with 7 + 3 = 10 in stock.
        act("place restocker chest 241 64 0", "fill 241 64 0 apple 3", "join browser", "click browser 241 64 0");
        assertTrue(said("restocker").contains("Your shop now uses the full double chest as its inventory!"));
        String menu = said("browser");
        assertTrue(menu.startsWith("§6=== Shop ===") && menu.contains("§eStock: §f10"), menu);
    }

    @Test
    void purchasesAreRefusedWithoutMoneyStockOrRoomAndFromOnesOwnShop() {
        act("join poorowner", "give poorowner iron_ingot 1");
        String id = shop("poorowner", 250, "5", "iron_ingot 10");
        // The attempts fail in order. 4 is below the price of 5. 11 is above the stock of 10. 2304
        // apples are 36 stacks of 64, which fill the player's main inventory. Last, the owner
        // tries to buy from their own shop.
        act("join poorbuyer", "money poorbuyer 4", "poorbuyer /qs buy " + id + " 1",
                "money poorbuyer 1000", "poorbuyer /qs buy " + id + " 11",
                "give poorbuyer apple 2304", "poorbuyer /qs buy " + id + " 1",
                "money poorowner 1000", "poorowner /qs buy " + id + " 1");
        assertEquals("§cNot enough money! Need: $5.00\n§cNot enough stock! Available: 10\n"
                + "§cNot enough inventory space! Need 1 more slot(s).", said("poorbuyer"));
        assertEquals("§cYou can't buy from your own shop!", said("poorowner"));
        // None of the refused purchases took money or items.
        assertEquals(1000.0, balance("poorbuyer"));
        assertEquals("[0: 10 Iron Ingot]", chest(250, 64, 0));
    }

    @Test
    void salesAreRefusedWithoutItemsToOnesOwnShopOrWhenTheOwnerIsShortAndUndoneWhenStorageIsFull() {
        act("join fullowner", "give fullowner apple 1");
        String id = shop("fullowner", 260, "buying 10", null);
        // The attempts fail in order. The seller has no apples, and the owner may not sell to
        // their own shop. Next, 2 apples at 10 cost 20, but the owner has only 15. Then 1664
        // diamonds are 26 stacks, leaving one free slot of a single chest's 27. The 65 apples
        // would need two slots, so the sale is undone.
        act("join fullseller", "fullseller /qs sell " + id + " 1", "fullowner /qs sell " + id + " 1",
                "give fullseller apple 2", "money fullowner 15", "fullseller /qs sell " + id + " 2",
                "fill 260 64 0 diamond 1664", "give fullseller apple 63", "money fullowner 1000", "money fullseller 0",
                "fullseller /qs sell " + id + " 65");
        assertEquals("§cNot enough items! You have: 0\n§cShop owner doesn't have enough money!\n"
                + "§cShop storage is full! Transaction canceled.", said("fullseller"));
        assertEquals("§cYou can't sell to your own shop!", said("fullowner"));
        // The 65 apples go back to the seller, split as 64 and 1.
        assertEquals("[0: 64 Apple, 1: 1 Apple]", inventory("fullseller"));
        assertFalse(chest(260, 64, 0).contains("Apple"));
        assertEquals(0.0, balance("fullseller"));
        assertEquals(1000.0, balance("fullowner"));
    }

    @Test
    void anOfflineOwnerIsPaidThroughTheOfflineBalance() {
        act("join awayowner", "give awayowner diamond 1");
        String id = shop("awayowner", 270, "7", "diamond 2");
        // 2 × 7 = 14 goes to the offline owner, so the owner's 3 becomes 17 when they join again.
        act("money awayowner 3", "leave awayowner", "join visitor", "money visitor 20", "visitor /qs buy " + id + " 2");
        assertEquals("§aPurchased 2x Diamond for $14.00", said("visitor"));
        act("join awayowner", "awayowner /shop balance");
        assertEquals("§aYour balance: §e$17.00", said("awayowner"));
        assertFalse(inventory("visitor").isEmpty());
    }
}
