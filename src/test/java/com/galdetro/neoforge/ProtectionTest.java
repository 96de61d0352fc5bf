/*
 * Checks that shop chests are guarded on the shared server. Breaking a shop chest, or placing a
 * chest beside one, is refused to other players and to ops while test mode is on. Both actions are
 * allowed to the owner, and to ops once test mode is off. Each test drives its players through
 * script lines, then reads back their messages and the blocks and shops left in the world.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.said;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;

import org.junit.jupiter.api.Test;

class ProtectionTest {

    /**
     * Tests the block itself, not the chat, so a refused break or place is shown to have left the
     * world unchanged.
     */
    private static boolean chestAt(int x) {
        return ShopHost.HOST.getServer().overworld().getBlockState(new BlockPos(x, 64, 0)).getBlock() instanceof ChestBlock;
    }

    @Test
    void onlyTheOwnerOrAnAdminOutsideTestModeBreaksAShop() {
        // The two shop chests sit three blocks apart, so they never touch and each stays a
        // single-chest shop of its own.
        act("join guarded", "join thief", "join moderator op", "give guarded diamond 2",
                "place guarded chest 400 64 0", "place guarded chest 403 64 0",
                "look guarded 400 64 0", "guarded /shop create 5", "look guarded 403 64 0", "guarded /shop create 5",
                "break thief 400 64 0", "moderator /shop admin testmode on", "break moderator 400 64 0");
        assertEquals("§cYou cannot break someone else's shop!", said("thief"));
        // The op first hears about test mode, so only the last message is matched.
        assertTrue(said("moderator").endsWith("\n§cYou cannot break someone else's shop!"));
        assertTrue(chestAt(400));
        // The refused break leaves the shop registered as well as the chest standing.
        assertNotNull(shopAt(400, 64, 0));

        act("moderator /shop admin testmode off", "break moderator 400 64 0");
        assertTrue(said("moderator").endsWith("\n§6[Admin] Breaking protected shop chest"));
        assertNull(shopAt(400, 64, 0));
        // Clears the owner's earlier create messages so the next check sees only the removal
        // message.
        said("guarded");
        act("break guarded 403 64 0");
        assertEquals("§aShop removed.", said("guarded"));
        assertNull(shopAt(403, 64, 0));
    }

    @Test
    void onlyTheOwnerOrAnAdminOutsideTestModePlacesAChestBesideAShopChest() {
        act("join builder", "join neighbour", "join overseer op", "give builder apple 1",
                "place builder chest 410 64 0", "look builder 410 64 0", "builder /shop create 1",
                "place neighbour chest 411 64 0", "overseer /shop admin testmode on", "place overseer chest 411 64 0");
        assertEquals("§cYou cannot place a chest next to someone else's shop!", said("neighbour"));
        assertTrue(said("overseer").endsWith("\n§cYou cannot place a chest next to someone else's shop!"));
        assertFalse(chestAt(411));

        // With test mode off the op may place on the free side at 409, and the owner may place at
        // 411 beside the shop.
        act("overseer /shop admin testmode off", "place overseer chest 409 64 0", "place builder chest 411 64 0");
        assertTrue(chestAt(409) && chestAt(411));
        // The owner's own chest at 411 joins the shop chest, which then uses both halves.
        assertTrue(said("builder").endsWith("§aYour shop now uses the full double chest as its inventory!"));
    }
}
