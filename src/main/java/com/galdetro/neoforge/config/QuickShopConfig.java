/*
 * Declares the mod's COMMON config schema in a static initializer. Each value is defined between a
 * push and a pop, so it lands in a table named by the push key, and SPEC is built only after every
 * value exists. The mod entry point registers SPEC, and other code reads the public value handles
 * at runtime. The defaults and ranges given here are what the config loader uses to fill in
 * missing entries or correct out-of-range ones.
 */
package com.galdetro.neoforge.config;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class QuickShopConfig {

    /**
     * Used only inside the static block below; SPEC is built from it once every value is defined.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec SPEC;

    // Shop settings - Maximum number of shops a player can create
    public static final ModConfigSpec.IntValue MAX_SHOPS_PER_PLAYER;
    public static final ModConfigSpec.BooleanValue ALLOW_UNLIMITED_SHOPS;
    public static final ModConfigSpec.DoubleValue SHOP_CREATION_COST;
    public static final ModConfigSpec.BooleanValue REQUIRE_SNEAK_TO_CREATE;

    // Display settings
    public static final ModConfigSpec.BooleanValue SHOW_DISPLAY_ITEM;
    public static final ModConfigSpec.DoubleValue DISPLAY_ITEM_HEIGHT;
    public static final ModConfigSpec.BooleanValue DISPLAY_ITEM_ROTATE;

    // Economy
    public static final ModConfigSpec.BooleanValue USE_COBBLEDOLLARS;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_SYMBOL;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_FORMAT;

    // Modded container support
    public static final ModConfigSpec.BooleanValue ALLOW_MODDED_CONTAINERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLACKLISTED_CONTAINERS;

    // Shop behavior
    public static final ModConfigSpec.BooleanValue ALLOW_STACK_SHOPS;
    public static final ModConfigSpec.IntValue MAX_SHOP_PRICE;
    public static final ModConfigSpec.BooleanValue SHOW_STOCK_IN_SIGN;
    public static final ModConfigSpec.BooleanValue UPDATE_SIGN_ON_TRANSACTION;

    static {
        BUILDER.push("shop_settings");

        // The range starts at -1 so that the unlimited sentinel is accepted, while anything lower
        // fails the range check.
        MAX_SHOPS_PER_PLAYER = BUILDER
                .comment("Maximum number of shops a player can create (-1 for unlimited)")
                .defineInRange("max_shops_per_player", 10, -1, Integer.MAX_VALUE);

        ALLOW_UNLIMITED_SHOPS = BUILDER
                .comment("Allow players to create unlimited shops")
                .define("allow_unlimited_shops", false);

        // The lower bound of 0.0 rules out negative costs, and the upper bound is the largest
        // double.
        SHOP_CREATION_COST = BUILDER
                .comment("Cost to create a shop (0 for free)")
                .defineInRange("shop_creation_cost", 0.0, 0.0, Double.MAX_VALUE);

        REQUIRE_SNEAK_TO_CREATE = BUILDER
                .comment("Require sneaking to create a shop")
                .define("require_sneak_to_create", true);

        BUILDER.pop();

        BUILDER.push("display_settings");

        SHOW_DISPLAY_ITEM = BUILDER
                .comment("Show floating item above shop")
                .define("show_display_item", true);

        // Clamped to 0.0 through 2.0; the default 0.7 places the item 0.7 above the container.
        DISPLAY_ITEM_HEIGHT = BUILDER
                .comment("Height of display item above container")
                .defineInRange("display_item_height", 0.7, 0.0, 2.0);

        DISPLAY_ITEM_ROTATE = BUILDER
                .comment("Rotate display item")
                .define("display_item_rotate", true);

        BUILDER.pop();

        BUILDER.push("economy");

        USE_COBBLEDOLLARS = BUILDER
                .comment("Use CobbleDollars economy (requires CobbleDollars mod)")
                .define("use_cobbledollars", true);

        CURRENCY_SYMBOL = BUILDER
                .comment("Currency symbol to display")
                .define("currency_symbol", "$");

        // Read as a Java format pattern, the default renders symbol "$" and amount 1234.5 as
        // "$1,234.50": the comma flag adds grouping separators and .2f fixes two decimal places.
        CURRENCY_FORMAT = BUILDER
                .comment("Currency format string (%s for symbol, %d for amount)")
                .define("currency_format", "%s%,.2f");

        BUILDER.pop();

        BUILDER.push("storage");

        ALLOW_MODDED_CONTAINERS = BUILDER
                .comment("Allow modded containers (like Sophisticated Storage)")
                .define("allow_modded_containers", true);

        // Entries are namespaced block IDs; the validator accepts any String element and rejects
        // every other type.
        BLACKLISTED_CONTAINERS = BUILDER
                .comment("List of blacklisted container block IDs")
                .defineList("blacklisted_containers",
                        Arrays.asList("minecraft:ender_chest"),
                        obj -> obj instanceof String);

        BUILDER.pop();

        BUILDER.push("behavior");

        ALLOW_STACK_SHOPS = BUILDER
                .comment("Allow selling items in stacks")
                .define("allow_stack_shops", true);

        // A minimum of 1 means a zero price can't be configured; the default is one million.
        MAX_SHOP_PRICE = BUILDER
                .comment("Maximum price for a single item")
                .defineInRange("max_shop_price", 1000000, 1, Integer.MAX_VALUE);

        SHOW_STOCK_IN_SIGN = BUILDER
                .comment("Show stock count on shop sign")
                .define("show_stock_in_sign", true);

        UPDATE_SIGN_ON_TRANSACTION = BUILDER
                .comment("Update sign text after each transaction")
                .define("update_sign_on_transaction", true);

        BUILDER.pop();

        // Must come last, because values defined after build() would not be part of SPEC.
        SPEC = BUILDER.build();
    }
}
