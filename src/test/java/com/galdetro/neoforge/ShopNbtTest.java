/*
 * Round-trips a shop through NBT. A random shop with no item and its display turned off keeps its
 * id, type, price, sign position and display flag. A tag built by hand without a display key loads
 * with the display on.
 */
package com.galdetro.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetro.neoforge.shop.Shop;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ShopNbtTest {

    @Test
    void aRandomShopWithoutAnItemAndAShopSavedBeforeDisplaysCouldBeTurnedOffLoadBack() {
        // A random shop is built with an empty item stack, and the same position serves as sign
        // and container.
        Shop random = new Shop(UUID.randomUUID(), "mystery", new BlockPos(1, 2, 3), new BlockPos(1, 2, 3),
                ResourceLocation.parse("minecraft:overworld"), ItemStack.EMPTY, 2.5, Shop.ShopType.RANDOM);
        random.setDisplayEnabled(false);
        Shop loaded = Shop.loadFromNBT(random.saveToNBT());
        assertEquals(random.getShopId(), loaded.getShopId());
        assertEquals(Shop.ShopType.RANDOM, loaded.getShopType());
        assertTrue(loaded.getItemStack().isEmpty());
        assertEquals(2.5, loaded.getPrice());
        assertEquals(new BlockPos(1, 2, 3), loaded.getSignPos());
        assertFalse(loaded.isDisplayEnabled());

        // This tag has no display key and no price or positions, only the keys written below.
        CompoundTag old = new CompoundTag();
        old.putUUID("ShopId", UUID.randomUUID());
        old.putUUID("OwnerId", UUID.randomUUID());
        old.putString("Dimension", "minecraft:overworld");
        old.putString("ItemId", "minecraft:diamond");
        old.putInt("ItemCount", 1);
        old.putString("ShopType", "SELLING");
        assertTrue(Shop.loadFromNBT(old).isDisplayEnabled());
    }
}
