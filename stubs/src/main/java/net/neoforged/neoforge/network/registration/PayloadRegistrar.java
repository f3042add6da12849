// Stand-in for the game (not the game's code): the payload handlers of each direction. Both sides run in one process, as in a
// single-player game, so a payload object is handed to its handler as it is, without encoding.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<Identifier, IPayloadHandler<?>> TO_SERVER = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> TO_CLIENT = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), handler);
        return this;
    }

    public static Set<Identifier> registered(boolean toServer) {
        return (toServer ? TO_SERVER : TO_CLIENT).keySet();
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(boolean toServer, T payload, Player receiver) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
        if (handler == null) {
            throw new IllegalStateException("No handler for payload " + payload.type().id());
        }
        handler.handle(payload, () -> receiver);
    }
}
