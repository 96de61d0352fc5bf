// Stand-in for CobbleDollars' player extensions: balances kept per player UUID, read and changed
// for online and offline players alike.
package fr.harmex.cobbledollars.common.utils.extensions;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public final class PlayerExtensionKt {
    private static final Map<UUID, BigInteger> BALANCES = new ConcurrentHashMap<>();

    private PlayerExtensionKt() {
    }

    public static BigInteger getCobbleDollars(Player player) {
        return BALANCES.getOrDefault(player.getUUID(), BigInteger.ZERO);
    }

    public static void setCobbleDollars(Player player, BigInteger amount) {
        BALANCES.put(player.getUUID(), amount);
    }

    public static BigInteger getOfflineCobbleDollars(UUID playerId, MinecraftServer server) {
        return BALANCES.getOrDefault(playerId, BigInteger.ZERO);
    }

    public static boolean addOfflineCobbleDollars(UUID playerId, MinecraftServer server, BigInteger amount) {
        BALANCES.merge(playerId, amount, BigInteger::add);
        return true;
    }
}
