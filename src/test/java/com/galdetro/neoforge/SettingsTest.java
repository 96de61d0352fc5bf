/*
 * Checks the settings file: the file holds every default, a text edit to it takes effect after an
 * op runs the admin reload, and limits, the currency symbol and the container blacklist follow it.
 * Each test edits the file as plain text, and after each test the file is deleted and reloaded, so
 * the next test starts from defaults again.
 */
package com.galdetro.neoforge;

import static com.galdetro.neoforge.ShopHost.act;
import static com.galdetro.neoforge.ShopHost.said;
import static com.galdetro.neoforge.ShopHost.shopAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * A relative path, so it points into the config folder of the working folder the shared server
     * runs in.
     */
    private static final Path CONFIG = Path.of("config/cobbleshop-common.toml");

    static {
        // Joins once when the class loads, so every set and restoreDefaults call has an op to run
        // the reload.
        act("join configurer op");
    }

    /** Changes the settings file and has the admin reload it. */
    private static void set(String from, String to) throws IOException {
        // Replaces every match as plain text, for example "max_shops_per_player = 10" becomes "=
        // 1". If from is absent the file stays as it was and only the later assertions notice.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        act("configurer /shop admin reload");
    }

    /** A sneak-click with a diamond on a blank sign at x 64 1, beside what stands at x 64 0. */
    private static void signShop(String owner, int x, String block) {
        // Sneak is left on, so a later click on the same sign by that player still counts as a
        // sneak-click.
        act("give " + owner + " diamond 1", "sneak " + owner + " on", "place " + owner + " " + block + " " + x + " 64 0",
                "place " + owner + " oak_wall_sign " + x + " 64 1", "click " + owner + " " + x + " 64 1");
    }

    @AfterEach
    void restoreDefaults() throws IOException {
        // Files.delete throws when the file is missing, so this relies on each reload writing the
        // file back. The reload below rewrites it with defaults.
        Files.delete(CONFIG);
        act("configurer /shop admin reload");
    }

    @Test
    void theSettingsFileIsWrittenWithEverySettingAndReadOnReload() throws IOException {
        String file = Files.readString(CONFIG);
        for (String key : new String[] {"max_shops_per_player = 10", "allow_unlimited_shops = false", "shop_creation_cost = 0.0",
                "require_sneak_to_create = true", "show_display_item = true", "display_item_height = 0.7",
                "display_item_rotate = true", "use_cobbledollars = true", "currency_symbol = \"$\"",
                "currency_format = \"%s%,.2f\"", "allow_modded_containers = true",
                "blacklisted_containers = [\"minecraft:ender_chest\"]", "allow_stack_shops = true",
                "max_shop_price = 1000000", "show_stock_in_sign = true", "update_sign_on_transaction = true"}) {
            // Passing the key as the message makes a failure name the missing setting.
            assertTrue(file.contains(key), key);
        }
        act("join symbolic");
        set("currency_symbol = \"$\"", "currency_symbol = \"CD \"");
        signShop("symbolic", 500, "chest");
        SignBlockEntity sign = (SignBlockEntity) ShopHost.HOST.getServer().overworld().getBlockEntity(new BlockPos(500, 64, 1));
        assertEquals("Price: CD 100.00", sign.getFrontText().getMessage(2, false).getString());
    }

    @Test
    void theShopLimitHoldsUnlessShopsAreUnlimited() throws IOException {
        act("join limited");
        set("max_shops_per_player = 10", "max_shops_per_player = 1");
        signShop("limited", 510, "chest");
        // The second sign is refused because the player already owns one shop, the limit of 1.
        signShop("limited", 512, "chest");
        assertEquals("§aShop created! Right-click to configure price.\n§cYou have reached the maximum number of shops (1)!",
                said("limited"));
        set("allow_unlimited_shops = false", "allow_unlimited_shops = true");
        // The player is still sneaking and still holds the diamond from the refused attempt, so
        // clicking the same sign again now creates the shop.
        act("click limited 512 64 1");
        assertNotNull(shopAt(512, 64, 1));
    }

    @Test
    void aSignNeedsAContainerThatIsNotBlacklisted() throws IOException {
        act("join blacklisted");
        // The ender chest is on the default blacklist, so this sign finds no usable container.
        signShop("blacklisted", 520, "ender_chest");
        set("\"minecraft:ender_chest\"", "\"minecraft:ender_chest\", \"minecraft:chest\"");
        signShop("blacklisted", 522, "chest");
        // Both signs are refused with the same message, the second because chests are now
        // blacklisted too.
        assertEquals("§cNo container found attached to this sign!\n§cNo container found attached to this sign!",
                said("blacklisted"));
    }
}
