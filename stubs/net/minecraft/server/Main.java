// Stand-in for the dedicated server's start: the host example. It does the host's part in NeoForge's
// order (mod bus and container, the @Mod class, common setup, the server and its overworld, commands,
// server starting), then plays one line of standard input at a time as an act of a player or of the
// server, until "stop" or the end of input, and posts server stopping. The verbs are in the README.
package net.minecraft.server;

import com.galdetro.neoforge.QuickShopNeo;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class Main {
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private Main(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Main host = start(Path.of("world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                host.act(line.trim());
            }
        }
        host.stop();
    }

    /** Loads the mod and starts a server on the world folder. */
    public static Main start(Path worldFolder) {
        IEventBus modBus = BusBuilder.builder().build();
        new QuickShopNeo(modBus, new ModContainer(QuickShopNeo.MOD_ID));
        modBus.post(new FMLCommonSetupEvent());
        Main host = new Main(new MinecraftServer(worldFolder));
        ServerLifecycleHooks.handleServerAboutToStart(host.server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        return host;
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Plays one act, such as "place alice chest 0 64 0" or "alice /shop create 5". */
    public void act(String line) {
        String[] w = line.split("\\s+");
        ServerLevel level = server.overworld();
        try {
            switch (w[0]) {
                case "join" -> {
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
                    ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, w[1]));
                    server.getPlayerList().placeNewPlayer(player);
                    if (w.length > 2 && w[2].equals("op")) {
                        server.getPlayerList().op(player.getGameProfile());
                    }
                }
                case "leave" -> server.getPlayerList().remove(player(w[1]));
                case "money" -> PlayerExtensionKt.setCobbleDollars(player(w[1]), new BigInteger(w[2]));
                case "give" -> player(w[1]).getInventory().add(new ItemStack(item(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                case "hold" -> player(w[1]).getInventory().selected = Integer.parseInt(w[2]);
                case "sneak" -> player(w[1]).setShiftKeyDown(w[2].equals("on"));
                case "look" -> player(w[1]).lookAt(w[2].equals("none") ? null : pos(w, 2));
                case "place" -> place(player(w[1]), block(w[2]), pos(w, 3));
                case "break" -> {
                    BlockPos pos = pos(w, 2);
                    if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player(w[1]))).isCanceled()) {
                        // The block is removed without dropping anything, while a survival break
                        // in the game also drops the block's items.
                        level.removeBlock(pos, false);
                        System.out.println("  broken");
                    } else {
                        System.out.println("  break cancelled");
                    }
                }
                case "click" -> {
                    ServerPlayer player = player(w[1]);
                    BlockPos pos = pos(w, 2);
                    PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                            new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
                    MenuProvider menu = level.getBlockState(pos).getMenuProvider(level, pos);
                    // The sneak rule is left out: the game skips using the block when a sneaking
                    // player holds an item, unless useBlock is TRUE, but here DEFAULT and TRUE
                    // both open the menu.
                    if (!event.isCanceled() && event.getUseBlock() != TriState.FALSE && menu != null) {
                        player.openMenu(menu);
                    }
                }
                case "fill" -> ItemHandlerHelper.insertItem(level.getCapability(Capabilities.ItemHandler.BLOCK, pos(w, 1), null),
                        new ItemStack(item(w[4]), Integer.parseInt(w[5])), false);
                case "see" -> System.out.println("  " + see(pos(w, 1)));
                case "inv" -> System.out.println("  " + contents(player(w[1]).getInventory()) + " (holding slot " + player(w[1]).getInventory().selected + ")");
                case "entities" -> level.getAllEntities().forEach(entity -> System.out.println("  " + entity));
                case "tick" -> {
                    // Each tick posts only ServerTickEvent.Post, while the game posts a Pre and a
                    // Post event every tick.
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
                    }
                }
                default -> {
                    if (w.length < 2 || !w[1].startsWith("/")) {
                        throw new IllegalArgumentException("unknown act: " + line);
                    }
                    command(player(w[0]), line.substring(line.indexOf('/') + 1));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("  error: " + e);
        }
    }

    private void command(ServerPlayer player, String command) {
        try {
            dispatcher.execute(command, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(ChatFormatting.RED + e.getMessage()));
        }
    }

    private void place(ServerPlayer player, Block block, BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState previous = level.getBlockState(pos);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, block.defaultBlockState(), player)).isCanceled()) {
            level.setBlockAndUpdate(pos, previous);
            System.out.println("  place cancelled");
        }
    }

    private String see(BlockPos pos) {
        ServerLevel level = server.overworld();
        String text = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                lines.add(sign.getFrontText().getMessage(i, false).getString());
            }
            text += " " + lines;
        }
        if (level.getBlockState(pos).getMenuProvider(level, pos) instanceof Container container) {
            text += " holding " + contents(container);
        }
        return text;
    }

    /** The stacks in a container, by slot. */
    public static String contents(Container container) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                stacks.add(slot + ": " + container.getItem(slot));
            }
        }
        return stacks.toString();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private static Item item(String id) {
        return registered(BuiltInRegistries.ITEM, ResourceLocation.parse(id));
    }

    private static Block block(String id) {
        return registered(BuiltInRegistries.BLOCK, ResourceLocation.parse(id));
    }

    private static <T> T registered(net.minecraft.core.Registry<T> registry, ResourceLocation id) {
        if (!registry.containsKey(id)) {
            throw new IllegalArgumentException("unknown id " + id);
        }
        return registry.get(id);
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
