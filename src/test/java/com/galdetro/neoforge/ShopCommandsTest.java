/*
 * Tests the shop commands, reached as /shop and as /qs. Covered are creation of selling, buying
 * and random shops, with their refusals, and owner edits to price and display. Anyone may read
 * info, search and check a balance, help shows admin lines only to ops, and the admin subcommands
 * work for ops. Each test uses its own players and x range on the shared server, and reads chat
 * with said, which also clears it for the next read.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.display;
import static com.galdetro.neoforge.ShopHost.said;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetro.neoforge.shop.Shop;

import org.junit.jupiter.api.Test;

class ShopCommandsTest {

    @Test
    void createMakesSellingBuyingAndRandomShopsWithTheirDisplays() {
        // The held slot moves away from the diamonds, because a random shop is refused unless the
        // hand is empty. The "hold maker 0" further on selects the diamonds again.
        act("join maker", "give maker diamond 3", "hold maker 1");
        for (int x = 300; x < 304; x++) {
            act("place maker chest " + x + " 64 0");
        }
        // Each create acts on the chest just looked at. "create 5" with no kind makes a selling
        // shop, and "/qs" reaches the same command as "/shop".
        act("look maker 300 64 0", "maker /shop create random 8", "hold maker 0",
                "look maker 301 64 0", "maker /shop create 5",
                "look maker 302 64 0", "maker /qs create selling 6",
                "look maker 303 64 0", "maker /shop create buying 7");
        // One line per create, in the order the commands ran.
        assertEquals("§aRandom shop created! Selling random items for §e$8.00\n"
                + "§aShop created! Selling §eDiamond §afor §e$5.00\n"
                + "§aShop created! Selling §eDiamond §afor §e$6.00\n"
                + "§aBuying shop created! Buying §eDiamond §afrom players for §e$7.00 §aeach.", said("maker"));
        assertEquals(Shop.ShopType.RANDOM, shopAt(300, 64, 0).getShopType());
        assertEquals(Shop.ShopType.SELLING, shopAt(302, 64, 0).getShopType());
        assertEquals(Shop.ShopType.BUYING, shopAt(303, 64, 0).getShopType());
        assertEquals(7.0, shopAt(303, 64, 0).getPrice());
        // A random shop has no item, so its display shows the chest, while the buying shop shows
        // the diamond.
        assertTrue(display(300, 64, 0).contains("showing Chest"));
        assertTrue(display(303, 64, 0).contains("showing Diamond"));
    }

    @Test
    void creationIsRefusedWithoutAContainerOrTheRightHandOrWhereAShopIs() {
        // The commands run in order. With an empty hand, selling and buying are refused. After the
        // diamonds are given, random is refused because the hand is no longer empty. Looking at
        // stone gives no container. Back on the chest the shop is created, and the repeat finds a
        // shop already there.
        act("join refused", "place refused chest 310 64 0", "place refused stone 311 64 0",
                "look refused 310 64 0", "refused /shop create 5", "refused /shop create buying 5",
                "give refused diamond 2", "refused /shop create random 5",
                "look refused 311 64 0", "refused /shop create 5",
                "look refused 310 64 0", "refused /shop create 5", "refused /shop create 5");
        assertEquals("§cYou must be holding the item you want to sell!\n"
                + "§cYou must be holding the item you want to buy from players!\n"
                + "§cYour hand must be empty to create a random shop!\n"
                + "§cYou must be looking at a storage container!\n"
                + "§aShop created! Selling §eDiamond §afor §e$5.00\n"
                + "§cA shop already exists at this location!", said("refused"));
    }

    @Test
    void theOwnerChangesPriceDisplayAndRemovesTheShopAndAnyoneReadsItsInfo() {
        act("join keeper", "join stranger", "give keeper apple 1", "place keeper chest 320 64 0",
                "look keeper 320 64 0", "keeper /shop create 2", "look stranger 320 64 0",
                "stranger /shop price 1", "stranger /shop info");
        // The non-owner's price change is refused, but info is answered, with the price still at
        // the owner's 2.
        assertEquals("§cYou don't own this shop!\n§6=== Shop Info ===\n§eOwner: §fkeeper\n§eItem: §fApple\n"
                + "§ePrice: §f$2.00\n§eType: §fSELLING\n§eLocation: §fBlockPos{x=320, y=64, z=0}", said("stranger"));
        // Drops the owner's create message so the next assertEquals sees only the later replies.
        said("keeper");

        act("keeper /shop price 3.5", "keeper /shop display off");
        assertEquals(3.5, shopAt(320, 64, 0).getPrice());
        // Turning the display off removes the floating entity above the chest.
        assertNull(display(320, 64, 0));
        act("keeper /shop display on");
        assertTrue(display(320, 64, 0).contains("showing Apple"));
        act("keeper /shop remove");
        assertEquals("§aPrice updated from §e$2.00 §ato §e$3.50\n§aDisplay item disabled for your shop!\n"
                + "§aDisplay item enabled for your shop!\n§aShop removed successfully!", said("keeper"));
        assertNull(shopAt(320, 64, 0));
        // Removing the shop also takes away its display.
        assertNull(display(320, 64, 0));
    }

    @Test
    void searchBalanceAndHelpAnswerAnyPlayerAndHelpShowsAdminCommandsToOpsOnly() {
        act("join finder", "join helper op", "give finder emerald 1", "place finder chest 330 64 0",
                "look finder 330 64 0", "finder /shop create 4", "money finder 12");
        said("finder");
        // The quoted "emer" matches part of "Emerald". "nothingsold" matches no shop.
        act("finder /shop search \"emer\"", "finder /shop search nothingsold", "finder /shop balance",
                "finder /shop help", "helper /qs help");
        String finder = said("finder");
        assertTrue(finder.contains("§6=== Shops selling 'emer' ==="), finder);
        assertTrue(finder.contains("§eEmerald §f- $4.00 §7(by finder at BlockPos{x=330, y=64, z=0})"), finder);
        assertTrue(finder.contains("§cNo shops found selling items matching: nothingsold\n§aYour balance: §e$12.00"), finder);
        // The non-op's help has the command list but no admin section.
        assertTrue(finder.contains("=== CobbleShop Commands ===") && !finder.contains("Admin Commands"), finder);
        assertTrue(said("helper").contains("§c=== Admin Commands ===\n§e/shop admin reload §f- Reload configuration"));
    }

    @Test
    void adminCommandsListRemoveBackUpTestAndCleanUpForOpsOnly() {
        // Both shops belong to the same player and their chests sit two blocks apart, so two
        // separate shops exist. A non-op's admin command is rejected as unknown.
        act("join admin op", "join trader", "give trader apple 2", "place trader chest 340 64 0",
                "place trader chest 342 64 0", "look trader 340 64 0", "trader /shop create 1",
                "look trader 342 64 0", "trader /shop create 1", "trader /shop admin list");
        assertTrue(said("trader").endsWith("§cUnknown or incomplete command"));

        // With test mode on, the op's click on another player's shop shows the customer menu
        // checked below. cleanupdisplays then removes display entities while the shops stay.
        act("admin /shop admin list", "admin /shop admin backup", "admin /shop admin reload",
                "admin /shop admin testmode on", "click admin 340 64 0", "admin /shop admin testmode off",
                "admin /shop admin cleanupdisplays");
        String admin = said("admin");
        assertTrue(admin.contains("§eApple §f- $1.00 §7(by trader at BlockPos{x=342, y=64, z=0})"), admin);
        assertTrue(admin.contains("§aTransaction backup created!\n§aConfiguration reloaded!\n§6[Test Mode] ON"), admin);
        assertTrue(admin.contains("\n§6=== Shop ===\n§eBuying: §fApple"), admin);
        assertTrue(admin.contains("§a[Test Mode] OFF - You are back to normal admin behaviour.\n§aRemoved "), admin);
        assertNull(display(340, 64, 0));
        // Turning test mode off clears the op's test mode flag.
        assertFalse(QuickShopNeo.isInTestMode(ShopHost.player("admin").getUUID()));

        act("admin /shop admin remove trader");
        // Removing by owner name removes both shops at once and reports the count.
        assertEquals("§aRemoved 2 shop(s) owned by trader", said("admin"));
        assertNull(shopAt(340, 64, 0));
        assertNull(shopAt(342, 64, 0));
    }
}
