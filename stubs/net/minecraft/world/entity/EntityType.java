// Stand-in for Minecraft's EntityType: the kinds of entity that the mod names or the host makes.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>();
    public static final EntityType<Player> PLAYER = new EntityType<>();

    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }
}
