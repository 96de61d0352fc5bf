// Stand-in for Minecraft's ServerPlayer: what it is sent is printed with its name in front and kept
// in received; an op has permission level 4.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<String> received = new ArrayList<>();
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public boolean hasPermissions(int level) {
        // An op always has level 4 here, while the game uses the level stored with each op entry,
        // which defaults to the server's op permission level.
        return (server.getPlayerList().isOp(getGameProfile()) ? 4 : 0) >= level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.toString();
        received.add(text);
        for (String line : text.split("\n")) {
            System.out.println(getName().getString() + ": " + line);
        }
    }

    @Override
    public void openMenu(MenuProvider menu) {
        String contents = menu instanceof Container container ? Main.contents(container) : "";
        sendSystemMessage(Component.literal("[opens " + menu.getDisplayName().getString() + "] " + contents));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
