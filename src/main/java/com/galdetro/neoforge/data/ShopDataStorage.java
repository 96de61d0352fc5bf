/*
 * Persists shops in one gzip-compressed NBT file under a folder in the world root, holding a root
 * compound whose "Shops" list has one compound per shop, identified by its "ShopId" UUID.
 * loadShops must run first, because only it calls initializeStorage, which resolves the directory
 * and the file; until then the write methods log a warning and return. saveShop and deleteShop
 * read the whole file, change one entry and rewrite it, while saveAllShops replaces the contents
 * outright. I/O errors are logged, not thrown.
 */
package com.galdetro.neoforge.data;

import com.galdetro.neoforge.QuickShopNeo;
import com.galdetro.neoforge.shop.Shop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class ShopDataStorage {

    private static final String SHOPS_FOLDER = "cobbleshop";
    private static final String SHOPS_FILE = "shops.dat";

    /**
     * Both fields stay null until initializeStorage runs; shopsDirectory also serves as the
     * initialized flag that every write method checks.
     */
    private File shopsFile;
    private Path shopsDirectory;

    public ShopDataStorage() {
        QuickShopNeo.LOGGER.info("ShopDataStorage initialized");
    }

    private void initializeStorage(ServerLevel level) {
        // Runs once, so later calls keep the first level's server path even when a different level
        // is passed.
        if (shopsDirectory != null) {
            return;
        }

        Path worldPath = level.getServer().getWorldPath(LevelResource.ROOT);
        shopsDirectory = worldPath.resolve(SHOPS_FOLDER);

        try {
            // A directory-creation failure is only logged, and the file path below is still
            // resolved.
            if (!Files.exists(shopsDirectory)) {
                Files.createDirectories(shopsDirectory);
                QuickShopNeo.LOGGER.info("Created shops directory: {}", shopsDirectory);
            }
        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to create shops directory", e);
        }

        shopsFile = shopsDirectory.resolve(SHOPS_FILE).toFile();
    }

    public List<Shop> loadShops(ServerLevel level) {
        initializeStorage(level);
        List<Shop> shops = new ArrayList<>();

        // A missing file yields an empty list and is not created here; the first write creates it.
        if (!shopsFile.exists()) {
            QuickShopNeo.LOGGER.info("No shops file found, starting fresh");
            return shops;
        }

        try {
            CompoundTag rootTag = NbtIo.readCompressed(shopsFile.toPath(), NbtAccounter.unlimitedHeap());
            // getList returns an empty list when the key is absent or holds another type, so in
            // that case no shops are added.
            ListTag shopsList = rootTag.getList("Shops", Tag.TAG_COMPOUND);

            for (int i = 0; i < shopsList.size(); i++) {
                CompoundTag shopTag = shopsList.getCompound(i);
                // The inner catch isolates one entry: if index 2 of 5 fails to decode, the other
                // four are still returned.
                try {
                    Shop shop = Shop.loadFromNBT(shopTag);
                    shops.add(shop);
                } catch (Exception e) {
                    QuickShopNeo.LOGGER.error("Failed to load shop at index {}", i, e);
                }
            }

            QuickShopNeo.LOGGER.info("Successfully loaded {} shops", shops.size());

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to load shops file", e);
        }

        return shops;
    }

    public void saveShop(Shop shop) {
        if (shopsDirectory == null) {
            QuickShopNeo.LOGGER.warn("Cannot save shop - storage not initialized");
            return;
        }

        try {
            CompoundTag rootTag;
            ListTag shopsList;

            // Without a file, a new root and list are started, so the first save writes a
            // one-entry list.
            if (shopsFile.exists()) {
                rootTag = NbtIo.readCompressed(shopsFile.toPath(), NbtAccounter.unlimitedHeap());
                shopsList = rootTag.getList("Shops", Tag.TAG_COMPOUND);
            } else {
                rootTag = new CompoundTag();
                shopsList = new ListTag();
            }

            boolean found = false;
            // Linear scan by ShopId: the first match is overwritten in place so list order is
            // kept, and with no match the shop is appended.
            for (int i = 0; i < shopsList.size(); i++) {
                CompoundTag existingShop = shopsList.getCompound(i);
                UUID existingId = existingShop.getUUID("ShopId");

                if (existingId.equals(shop.getShopId())) {
                    shopsList.set(i, shop.saveToNBT());
                    found = true;
                    break;
                }
            }

            if (!found) {
                shopsList.add(shop.saveToNBT());
            }

            rootTag.put("Shops", shopsList);
            NbtIo.writeCompressed(rootTag, shopsFile.toPath());

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to save shop {}", shop.getShopId(), e);
        }
    }

    public void deleteShop(Shop shop) {
        if (shopsDirectory == null) {
            QuickShopNeo.LOGGER.warn("Cannot delete shop - storage not initialized");
            return;
        }

        try {
            if (!shopsFile.exists()) {
                return;
            }

            CompoundTag rootTag = NbtIo.readCompressed(shopsFile.toPath(), NbtAccounter.unlimitedHeap());
            ListTag shopsList = rootTag.getList("Shops", Tag.TAG_COMPOUND);

            // Builds a filtered copy instead of removing during iteration; every entry with the
            // matching ShopId is dropped, and with no match the file is rewritten unchanged.
            ListTag newShopsList = new ListTag();
            for (int i = 0; i < shopsList.size(); i++) {
                CompoundTag existingShop = shopsList.getCompound(i);
                UUID existingId = existingShop.getUUID("ShopId");

                if (!existingId.equals(shop.getShopId())) {
                    newShopsList.add(existingShop);
                }
            }

            rootTag.put("Shops", newShopsList);
            NbtIo.writeCompressed(rootTag, shopsFile.toPath());

            QuickShopNeo.LOGGER.info("Deleted shop {} from disk", shop.getShopId());

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to delete shop {}", shop.getShopId(), e);
        }
    }

    public void saveAllShops(List<Shop> shops) {
        if (shopsDirectory == null) {
            QuickShopNeo.LOGGER.warn("Cannot save shops - storage not initialized");
            return;
        }

        try {
            // Starting from an empty root removes any stored shop missing from the argument; an
            // empty list writes a file with an empty Shops list.
            CompoundTag rootTag = new CompoundTag();
            ListTag shopsList = new ListTag();

            for (Shop shop : shops) {
                shopsList.add(shop.saveToNBT());
            }

            rootTag.put("Shops", shopsList);
            NbtIo.writeCompressed(rootTag, shopsFile.toPath());

            QuickShopNeo.LOGGER.info("Saved {} shops to disk", shops.size());

        } catch (IOException e) {
            QuickShopNeo.LOGGER.error("Failed to save shops", e);
        }
    }
}
