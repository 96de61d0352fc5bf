// Stand-in for Minecraft's SignBlockEntity: the front text (the back side is not kept here).
package net.minecraft.world.level.block.entity;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public boolean updateText(UnaryOperator<SignText> updater, boolean isFrontText) {
        if (isFrontText) {
            frontText = updater.apply(frontText);
        }
        return isFrontText;
    }
}
