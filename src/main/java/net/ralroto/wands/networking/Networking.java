package net.ralroto.wands.networking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.utils.WandUtils;
import net.ralroto.wands.wand.Wand;
import net.ralroto.wands.wand.WandProps;

/**
 * The payloads, their registration and the server's handlers. The server keeps one Wand per
 * player.
 */
public final class Networking {
    /** Action 3 sets the active blueprint id; name is unused by it. */
    public record BlueprintActionPayload(int action, String id, String name) implements CustomPacketPayload {
        public static final Type<BlueprintActionPayload> TYPE = new Type<>(payloadId("blueprint_action"));

        @Override
        public Type<BlueprintActionPayload> type() {
            return TYPE;
        }
    }

    /** A copy of the client's wand stack. */
    public record WandPayload(ItemStack wand) implements CustomPacketPayload {
        public static final Type<WandPayload> TYPE = new Type<>(payloadId("wand"));

        @Override
        public Type<WandPayload> type() {
            return TYPE;
        }
    }

    /** Server to client: open a menu; 3 is the blueprint selector. */
    public record OpenMenuPayload(int menu) implements CustomPacketPayload {
        public static final Type<OpenMenuPayload> TYPE = new Type<>(payloadId("open_menu"));

        @Override
        public Type<OpenMenuPayload> type() {
            return TYPE;
        }
    }

    private static final Map<UUID, Wand> player_wands = new HashMap<>();

    private Networking() {
    }

    private static Identifier payloadId(String path) {
        return Identifier.fromNamespaceAndPath(WandsMod.MOD_ID, path);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(BlueprintActionPayload.TYPE, Networking::onBlueprintAction)
                .playToServer(WandPayload.TYPE, Networking::onWand)
                .playToClient(OpenMenuPayload.TYPE, ClientNetworking::onOpenMenu);
    }

    /** The server's wand state for a player, made on first use. */
    public static Wand getPlayerWand(Player player) {
        return player_wands.computeIfAbsent(player.getUUID(), uuid -> new Wand());
    }

    private static void onBlueprintAction(BlueprintActionPayload payload, IPayloadContext context) {
        if (payload.action() == 3) {
            getPlayerWand(context.player()).setActiveBlueprintId(payload.id());
        }
    }

    /** Puts the sent wand's mode on the wand in the player's main hand. */
    private static void onWand(WandPayload payload, IPayloadContext context) {
        ItemStack held = context.player().getMainHandItem();
        if (WandUtils.is_wand(held)) {
            WandProps.switchMode(held, WandProps.getMode(payload.wand()));
        }
    }
}
