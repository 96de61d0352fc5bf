// Stand-in for Minecraft's MenuProvider: something a player can open, such as a chest.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();
}
