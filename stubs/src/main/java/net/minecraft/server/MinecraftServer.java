// Stand-in for the game (not the game's code): the single-player game's server: its world and players.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    public final Level level = new Level(false);
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer addPlayer(UUID uuid) {
        ServerPlayer player = new ServerPlayer(level, uuid);
        players.add(player);
        return player;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }
}
