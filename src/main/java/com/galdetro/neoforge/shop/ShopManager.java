package com.galdetro.neoforge.shop;

import com.mojang.math.Transformation;
import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.config.QuickShopConfig;
import com.galdetro.neoforge.data.ShopDataStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages all shops in the world.
 * Handles persistence, lookups, and caching.
 */
public class ShopManager {

    // Shop storage by dimension and position
    private final Map<ResourceLocation, Map<BlockPos, Shop>> shopsByLocation = new ConcurrentHashMap<>();
    // Shop storage by shop ID
    private final Map<UUID, Shop> shopsById = new ConcurrentHashMap<>();
    // Shop storage by owner
    private final Map<UUID, List<UUID>> shopsByOwner = new ConcurrentHashMap<>();

    /**
     * Every create, remove and display change is persisted through this storage one shop at a
     * time.
     */
    private ShopDataStorage dataStorage;

    public ShopManager() {
        this.dataStorage = new ShopDataStorage();
        QuickShopNeo.LOGGER.info("ShopManager initialized");
    }

    /**
     * Creates a new shop.
     */
    public Shop createShop(UUID ownerId, String ownerName, BlockPos containerPos,
                          BlockPos signPos, ResourceLocation dimension, ItemStack item,
                          double price, Shop.ShopType shopType) {
        // Check if shop already exists at this sign position
        if (getShopAtSign(dimension, signPos) != null) {
            // Only the sign position is checked for duplicates. Callers get null and must handle
            // it.
            QuickShopNeo.LOGGER.warn("Shop already exists at sign position: {}", signPos);
            return null;
        }

        // The shop must go into all three indexes. removeShop and loadShops keep the same three in
        // step. The owner lists are plain ArrayLists inside a concurrent map.
        Shop shop = new Shop(ownerId, ownerName, containerPos, signPos, dimension, item, price, shopType);

        // Store in location map (keyed by sign position)
        shopsByLocation.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>())
                .put(signPos, shop);

        // Store in ID map
        shopsById.put(shop.getShopId(), shop);

        // Store in owner map
        shopsByOwner.computeIfAbsent(ownerId, k -> new ArrayList<>())
                .add(shop.getShopId());

        // Save to disk
        dataStorage.saveShop(shop);

        QuickShopNeo.LOGGER.info("Created shop {} for owner {} at {}",
                shop.getShopId(), ownerName, signPos);

        return shop;
    }

    /**
     * Removes a shop from the world.
     */
    public boolean removeShop(Shop shop) {
        // Always returns true for a non-null shop, even if it was not indexed.
        if (shop == null) return false;

        // Remove from location map (keyed by sign position)
        Map<BlockPos, Shop> dimensionShops = shopsByLocation.get(shop.getDimension());
        if (dimensionShops != null) {
            dimensionShops.remove(shop.getSignPos());
        }

        // Remove from ID map
        shopsById.remove(shop.getShopId());

        // Remove from owner map
        List<UUID> ownerShops = shopsByOwner.get(shop.getOwnerId());
        if (ownerShops != null) {
            // Passing a UUID selects remove(Object), so the entry is removed by value.
            ownerShops.remove(shop.getShopId());
        }

        // Remove display entity if it exists
        removeDisplayEntity(shop);

        // Delete from disk
        dataStorage.deleteShop(shop);

        QuickShopNeo.LOGGER.info("Removed shop {} at {}", shop.getShopId(), shop.getSignPos());

        return true;
    }

    /**
     * Spawn a display entity showing the shop's item
     */
    public void spawnDisplayEntity(Shop shop) {
        // Check if display items are enabled globally
        if (!QuickShopConfig.SHOW_DISPLAY_ITEM.get()) {
            return;
        }

        // Check if display is enabled for this shop
        if (!shop.isDisplayEnabled()) {
            return;
        }

        // RANDOM shops show a chest icon, so an empty template does not stop them.
        if (shop.getItemStack().isEmpty() && shop.getShopType() != Shop.ShopType.RANDOM) {
            return;
        }

        // Before the server is running there is no level to spawn into, so nothing happens and no
        // id is stored.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, shop.getDimension());
        ServerLevel level = server.getLevel(levelKey);
        if (level == null) return;

        // Remove existing display entity if any
        removeDisplayEntity(shop);

        // Create display entity above the chest
        BlockPos pos = shop.getLocation();
        // Centred on the block and raised above it: a chest at (10, 64, -3) puts the display at
        // (10.5, 65.4, -2.5).
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.4; // Slightly above the chest
        double z = pos.getZ() + 0.5;

        Display.ItemDisplay display = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        display.setPos(x, y, z);

        // RANDOM shops show a chest icon, others show the actual item
        ItemStack displayItem;
        if (shop.getShopType() == Shop.ShopType.RANDOM) {
            displayItem = new ItemStack(Items.CHEST);
        } else {
            displayItem = shop.getItemStack().copy();
        }
        display.getSlot(0).set(displayItem);

        // Set item scale using reflection (the setter is not public)
        try {
            // The setter is looked up by name at runtime. If the lookup fails, only a warning is
            // logged and the display spawns at its default scale. The scale here is 0.4 on every
            // axis.
            Method setTransformation = Display.class.getDeclaredMethod("setTransformation", Transformation.class);
            setTransformation.setAccessible(true);

            setTransformation.invoke(display, new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Quaternionf(),
                new Vector3f(0.4F, 0.4F, 0.4F),
                new Quaternionf()
            ));
        } catch (Exception e) {
            QuickShopNeo.LOGGER.warn("Failed to set display transformation for shop {}: {}", shop.getShopId(), e.getMessage());
        }

        try {
            Method setBillboard = Display.class.getDeclaredMethod("setBillboardConstraints", Display.BillboardConstraints.class);
            setBillboard.setAccessible(true);
            // CENTER makes the item turn to face the viewer.
            setBillboard.invoke(display, Display.BillboardConstraints.CENTER);
        } catch (Exception e) {
            QuickShopNeo.LOGGER.warn("Failed to set display billboard for shop {}: {}", shop.getShopId(), e.getMessage());
        }

        // Mark as cobbleshop display for tracking (persists through server restart)
        CompoundTag persistentData = display.getPersistentData();
        // removeDisplayEntity, restoreAllDisplayEntities and removeAllDisplayEntities all find
        // displays by this key. Changing it leaves displays spawned under the old key behind.
        persistentData.putBoolean("cobbleshop_display", true);

        level.addFreshEntity(display);

        // Save display entity ID
        shop.setDisplayEntityId(display.getUUID());
        // The entity id is saved right after spawning, so a removal after a restart can find the
        // entity by UUID.
        dataStorage.saveShop(shop);

        QuickShopNeo.LOGGER.debug("Spawned display entity {} for shop {}", display.getUUID(), shop.getShopId());
    }

    /**
     * Remove the display entity for a shop
     */
    public void removeDisplayEntity(Shop shop) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        ResourceKey<Level> levelKey = ResourceKey.create(Registries.DIMENSION, shop.getDimension());
        ServerLevel level = server.getLevel(levelKey);
        if (level == null) return;

        boolean removed = false;

        // First try to remove by UUID if we have it
        if (shop.getDisplayEntityId() != null) {
            Entity entity = level.getEntity(shop.getDisplayEntityId());
            if (entity != null) {
                entity.discard();
                removed = true;
                QuickShopNeo.LOGGER.debug("Removed display entity by UUID for shop {}", shop.getShopId());
            }
        }

        // Otherwise search for tagged display entities near the shop location
        if (!removed) {
            BlockPos pos = shop.getLocation();
            // The fallback covers the column above the chest with half a block of margin on each
            // side. For a chest at (10, 64, -3) that is x 9.5 to 11.5, y 64.5 to 67, z -3.5 to
            // -1.5, which contains the spawn point at y 65.4. Every tagged display inside is
            // discarded.
            AABB searchBox = new AABB(
                pos.getX() - 0.5, pos.getY() + 0.5, pos.getZ() - 0.5,
                pos.getX() + 1.5, pos.getY() + 3, pos.getZ() + 1.5
            );

            List<Display.ItemDisplay> nearbyDisplays = level.getEntitiesOfClass(
                Display.ItemDisplay.class,
                searchBox,
                entity -> entity.getPersistentData().contains("cobbleshop_display")
            );

            for (Display.ItemDisplay display : nearbyDisplays) {
                display.discard();
            }

            if (!nearbyDisplays.isEmpty()) {
                QuickShopNeo.LOGGER.debug("Removed {} display entities by position for shop {}", nearbyDisplays.size(), shop.getShopId());
            }
        }

        // Cleared even when nothing was found. This method does not save; spawnDisplayEntity saves
        // after setting the new id.
        shop.setDisplayEntityId(null);
    }

    /**
     * Removes all cobbleshop display entities from all levels, then
     * spawns fresh display entities for all shops if display items are enabled.
     */
    public void restoreAllDisplayEntities() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Clean up any existing tagged displays
        for (ServerLevel level : server.getAllLevels()) {
            // Every tagged display in every level is discarded first, so no duplicate from before
            // survives the respawn.
            level.getEntities(
                EntityType.ITEM_DISPLAY,
                entity -> entity.getPersistentData().contains("cobbleshop_display")
            ).forEach(entity -> entity.discard());
        }

        // Skip if display items are disabled
        if (!QuickShopConfig.SHOW_DISPLAY_ITEM.get()) {
            QuickShopNeo.LOGGER.info("Display items disabled globally - skipping restore");
            // Returns before the ids are cleared, so stored display ids are left unchanged.
            return;
        }

        // Clear all display entity IDs since the entities were discarded
        for (Shop shop : shopsById.values()) {
            shop.setDisplayEntityId(null);
        }

        // Now spawn fresh display entities for all shops
        int spawned = 0;
        for (Shop shop : shopsById.values()) {
            // Skip shops with display disabled
            if (!shop.isDisplayEnabled()) {
                continue;
            }
            // Skip shops with no item (unless it's a RANDOM shop type which shows chest icon)
            if (shop.getItemStack().isEmpty() && shop.getShopType() != Shop.ShopType.RANDOM) {
                continue;
            }
            // Spawn new display entity
            spawnDisplayEntity(shop);
            // Counts only shops that received an id. spawnDisplayEntity can return early when the
            // level for a shop's dimension is not loaded.
            if (shop.getDisplayEntityId() != null) spawned++;
        }

        QuickShopNeo.LOGGER.info("Restored {} shop display entities", spawned);
    }

    /**
     * Removes all existing display entities (used when display is disabled).
     * This destroys all display entities to clean up.
     */
    public int removeAllDisplayEntities() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return 0;

        int removed = 0;

        // Remove all cobbleshop display entities from all dimensions
        for (ServerLevel level : server.getAllLevels()) {
            List<? extends Display.ItemDisplay> displays = level.getEntities(
                EntityType.ITEM_DISPLAY,
                entity -> entity.getPersistentData().contains("cobbleshop_display")
            );

            removed += displays.size();
            for (Display.ItemDisplay display : displays) {
                display.discard();
            }
        }

        // Clear all display entity IDs
        for (Shop shop : shopsById.values()) {
            shop.setDisplayEntityId(null);
            // Each shop is saved because its stored display id has just been cleared.
            dataStorage.saveShop(shop);
        }

        QuickShopNeo.LOGGER.info("Removed {} cobbleshop display entities", removed);
        return removed;
    }

    /**
     * Gets a shop by its sign position.
     */
    public Shop getShopAtSign(ResourceLocation dimension, BlockPos signPos) {
        Map<BlockPos, Shop> dimensionShops = shopsByLocation.get(dimension);
        if (dimensionShops == null) return null;
        return dimensionShops.get(signPos);
    }

    /**
     * Gets a shop by its container position.
     */
    public Shop getShopAtContainer(ResourceLocation dimension, BlockPos containerPos) {
        Map<BlockPos, Shop> dimensionShops = shopsByLocation.get(dimension);
        if (dimensionShops == null) return null;

        // Search for shop with this container
        for (Shop shop : dimensionShops.values()) {
            // A linear scan that returns the first shop whose container equals the position. Every
            // shop is compared by its exact container block.
            if (shop.getContainerPos().equals(containerPos)) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Gets a shop by UUID.
     */
    public Shop getShop(UUID shopId) {
        return shopsById.get(shopId);
    }

    /**
     * Gets all shops owned by a player.
     */
    public List<Shop> getShopsByOwner(UUID ownerId) {
        List<UUID> shopIds = shopsByOwner.get(ownerId);
        // The empty list is immutable. Callers must not add to it.
        if (shopIds == null) return Collections.emptyList();

        List<Shop> shops = new ArrayList<>();
        for (UUID shopId : shopIds) {
            // Ids with no matching shop in shopsById are skipped rather than returned as null.
            Shop shop = shopsById.get(shopId);
            if (shop != null) {
                shops.add(shop);
            }
        }
        return shops;
    }

    /**
     * Gets the number of shops owned by a player.
     */
    public int getShopCount(UUID ownerId) {
        List<UUID> shopIds = shopsByOwner.get(ownerId);
        return shopIds == null ? 0 : shopIds.size();
    }

    /**
     * Gets all shops in a dimension.
     */
    public Collection<Shop> getShopsInDimension(ResourceLocation dimension) {
        Map<BlockPos, Shop> dimensionShops = shopsByLocation.get(dimension);
        if (dimensionShops == null) return Collections.emptyList();
        // Returns the live values view, not a copy. Later creates and removes show through it.
        return dimensionShops.values();
    }

    /**
     * Gets all shops in the world.
     */
    public Collection<Shop> getAllShops() {
        return shopsById.values();
    }

    /**
     * Gets a shop by its sign position in any dimension.
     */
    public Shop getShop(BlockPos pos) {
        // The first dimension holding a shop at this sign position wins. ConcurrentHashMap
        // iteration order is unspecified, so when two dimensions share the position, either shop
        // may be returned.
        for (Map<BlockPos, Shop> dimensionShops : shopsByLocation.values()) {
            Shop shop = dimensionShops.get(pos);
            if (shop != null) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Loads all shops from saved data.
     */
    public void loadShops(ServerLevel level) {
        // The maps are not cleared first. A shop id already present is replaced in the id and
        // location maps, but appended again to its owner list, which getShopCount then counts
        // twice.
        List<Shop> loadedShops = dataStorage.loadShops(level);
        for (Shop shop : loadedShops) {
            // Add to location map
            shopsByLocation.computeIfAbsent(shop.getDimension(), k -> new ConcurrentHashMap<>())
                    .put(shop.getSignPos(), shop);

            // Add to ID map
            shopsById.put(shop.getShopId(), shop);

            // Add to owner map
            shopsByOwner.computeIfAbsent(shop.getOwnerId(), k -> new ArrayList<>())
                    .add(shop.getShopId());
        }

        QuickShopNeo.LOGGER.info("Loaded {} shops from disk", loadedShops.size());
    }

    /**
     * Saves all shops to disk.
     */
    public void saveAllShops() {
        for (Shop shop : shopsById.values()) {
            dataStorage.saveShop(shop);
        }
        QuickShopNeo.LOGGER.info("Saved {} shops to disk", shopsById.size());
    }

    /**
     * Save all shops to disk (alias for saveAllShops).
     */
    public void saveShops() {
        saveAllShops();
    }

    /**
     * Updates a shop's data.
     */
    public void updateShop(Shop shop) {
        dataStorage.saveShop(shop);
    }

    /**
     * Gets a shop by its ID (alias for getShop).
     */
    public Shop getShopById(UUID shopId) {
        return shopsById.get(shopId);
    }
}
