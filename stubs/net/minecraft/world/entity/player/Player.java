// Stand-in for Minecraft's Player: profile, inventory and main hand, permissions, the block it looks at.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private BlockPos lookingAt;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public abstract boolean hasPermissions(int level);

    public abstract void sendSystemMessage(Component message);

    public abstract void openMenu(MenuProvider menu);

    /** Where the player looks; null for the sky. */
    public void lookAt(BlockPos pos) {
        this.lookingAt = pos;
    }

    /**
     * Ignores distance, partialTicks and includeFluids and uses the position set by lookAt, unlike
     * Minecraft, which traces a ray from the player's eyes.
     */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        boolean hit = lookingAt != null && !level().getBlockState(lookingAt).isAir();
        return new BlockHitResult(hit ? HitResult.Type.BLOCK : HitResult.Type.MISS, lookingAt);
    }
}
