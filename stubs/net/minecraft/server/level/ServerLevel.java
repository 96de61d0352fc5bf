// Stand-in for Minecraft's ServerLevel: a level of the server, with its entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public boolean addFreshEntity(Entity entity) {
        // This always returns true and replaces any entity with the same UUID, while the game's
        // addFreshEntity gives false for a UUID already present and lets NeoForge's
        // EntityJoinLevelEvent cancel the add.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called when an entity is discarded. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // the entities here have a bounding box of no size at their position, as display entities have
            double x = entity.getX(), y = entity.getY(), z = entity.getZ();
            if (type.isInstance(entity) && box.intersects(x, y, z, x, y, z) && predicate.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = type.tryCast(entity);
            if (cast != null && predicate.test(cast)) {
                result.add(cast);
            }
        }
        return result;
    }
}
