/*
 * Holds one shop's record and converts it to and from a CompoundTag. The record covers the owner,
 * the sign and chest positions, the dimension, a template item, the price, the trade type and the
 * id of its floating item display. Identity rests on a UUID: the constructor draws a random one
 * and loadFromNBT replaces it with the stored one. The template stack is copied on the way in and
 * on every read. saveToNBT needs a fully built shop; the no-arg constructor is only a starting
 * point for loadFromNBT.
 */
package com.galdetro.neoforge.shop;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a single shop with all its data.
 */
public class Shop {
    /**
     * The sole field used by equals and hashCode; ShopManager's id map is keyed by it.
     */
    private UUID shopId;
    private UUID ownerId;
    private String ownerName;
    private BlockPos containerPos;  // The chest block
    /**
     * ShopManager keys its per-dimension location map by this position, not by the container.
     */
    private BlockPos signPos;       // The sign block (used for shop identification)
    private ResourceLocation dimension;
    /**
     * Only the item type and count of this stack are ever written to NBT.
     */
    private ItemStack itemStack;    // Template item
    private double price;
    private ShopType shopType;
    /**
     * Null until a display is spawned, omitted from the tag while null, and reset to null whenever
     * ShopManager removes the display.
     */
    private UUID displayEntityId;   // UUID of the Display entity showing the item
    /**
     * New shops start visible; a tag without the key also loads as true.
     */
    private boolean displayEnabled = true; // Toggle for display item visibility

    public enum ShopType {
        SELLING,   // Shop sells to player
        BUYING,    // Shop buys from player
        RANDOM     // Shown with a chest icon instead of an item
    }

    /**
     * Create a new shop.
     */
    public Shop(UUID ownerId, String ownerName, BlockPos containerPos, BlockPos signPos,
                ResourceLocation dimension, ItemStack itemStack, double price, ShopType shopType) {
        // A fresh random id per shop, so two shops built from identical arguments still differ
        // under equals.
        this.shopId = UUID.randomUUID();
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.containerPos = containerPos;
        this.signPos = signPos;
        this.dimension = dimension;
        // Copied so that later changes to the caller's stack leave the shop's template unchanged.
        this.itemStack = itemStack.copy();
        this.price = price;
        this.shopType = shopType;
    }

    /**
     * Create empty shop for loading from NBT.
     */
    public Shop() {
        // Placeholder id that loadFromNBT overwrites with the saved one.
        this.shopId = UUID.randomUUID();
    }

    /**
     * Save shop to NBT.
     */
    public CompoundTag saveToNBT() {
        CompoundTag tag = new CompoundTag();
        // Every field except displayEntityId is dereferenced below, so a shop from the no-arg
        // constructor that was never loaded throws a NullPointerException here.
        tag.putUUID("ShopId", shopId);
        tag.putUUID("OwnerId", ownerId);
        tag.putString("OwnerName", ownerName);
        tag.putInt("ContainerX", containerPos.getX());
        tag.putInt("ContainerY", containerPos.getY());
        tag.putInt("ContainerZ", containerPos.getZ());
        tag.putInt("SignX", signPos.getX());
        tag.putInt("SignY", signPos.getY());
        tag.putInt("SignZ", signPos.getZ());
        tag.putString("Dimension", dimension.toString());
        // The item is stored as its registry key plus a count; no other stack data is written.
        tag.putString("ItemId", BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString());
        tag.putInt("ItemCount", itemStack.getCount());
        tag.putDouble("Price", price);
        tag.putString("ShopType", shopType.name());
        if (displayEntityId != null) {
            tag.putUUID("DisplayEntityId", displayEntityId);
        }
        tag.putBoolean("DisplayEnabled", displayEnabled);
        return tag;
    }

    /**
     * Load shop from NBT.
     */
    public static Shop loadFromNBT(CompoundTag tag) {
        Shop shop = new Shop();
        shop.shopId = tag.getUUID("ShopId");
        shop.ownerId = tag.getUUID("OwnerId");
        shop.ownerName = tag.getString("OwnerName");
        shop.containerPos = new BlockPos(
                tag.getInt("ContainerX"),
                tag.getInt("ContainerY"),
                tag.getInt("ContainerZ")
        );
        shop.signPos = new BlockPos(
                tag.getInt("SignX"),
                tag.getInt("SignY"),
                tag.getInt("SignZ")
        );
        shop.dimension = ResourceLocation.parse(tag.getString("Dimension"));

        ResourceLocation itemId = ResourceLocation.parse(tag.getString("ItemId"));
        Item item = BuiltInRegistries.ITEM.get(itemId);
        int count = tag.getInt("ItemCount");
        // A stored count of 0 produces an empty stack, which makes spawnDisplayEntity skip any
        // shop that is not RANDOM.
        shop.itemStack = item == null ? ItemStack.EMPTY : new ItemStack(item, count);

        shop.price = tag.getDouble("Price");
        // valueOf throws IllegalArgumentException for a name outside ShopType, aborting this
        // shop's load.
        shop.shopType = ShopType.valueOf(tag.getString("ShopType"));
        if (tag.hasUUID("DisplayEntityId")) {
            shop.displayEntityId = tag.getUUID("DisplayEntityId");
        }
        // A missing key gives true; a present key gives its stored value.
        shop.displayEnabled = !tag.contains("DisplayEnabled") || tag.getBoolean("DisplayEnabled"); // Default true for old shops
        return shop;
    }

    // Getters
    public UUID getShopId() { return shopId; }
    public UUID getOwnerId() { return ownerId; }
    public String getOwnerName() { return ownerName; }
    public BlockPos getContainerPos() { return containerPos; }
    public BlockPos getSignPos() { return signPos; }
    public ResourceLocation getDimension() { return dimension; }
    /**
     * Each call returns a new copy, so editing the result never changes the shop.
     */
    public ItemStack getItemStack() { return itemStack.copy(); }
    public double getPrice() { return price; }
    public ShopType getShopType() { return shopType; }
    public UUID getDisplayEntityId() { return displayEntityId; }
    public void setDisplayEntityId(UUID id) { this.displayEntityId = id; }
    public boolean isDisplayEnabled() { return displayEnabled; }
    public void setDisplayEnabled(boolean enabled) { this.displayEnabled = enabled; }

    // Convenience aliases
    public UUID getId() { return getShopId(); }
    /**
     * Used by ChestProtectionHandler for its owner checks.
     */
    public UUID getOwner() { return getOwnerId(); }
    /**
     * Refers to the container position, which ShopManager uses to place and search for the display
     * entity.
     */
    public BlockPos getLocation() { return getContainerPos(); }
    public void setPrice(double price) { this.price = price; }
    public void setShopType(ShopType shopType) { this.shopType = shopType; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Shop other)) return false;
        // Only shopId is compared, so shops with different fields but the same id are equal.
        return shopId.equals(other.shopId);
    }

    @Override
    public int hashCode() {
        return shopId.hashCode();
    }
}
