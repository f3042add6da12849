/*
 * Client side of networking. The two senders wrap their arguments in payloads for the server.
 * onOpenMenu, registered by Networking, opens the blueprint selector when the server asks for menu
 * 3.
 */
package net.ralroto.wands.networking;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.ralroto.wands.client.screens.BlueprintSelectorScreen;

/**
 * What the client sends to the server, and the client's handler for the open-menu payload.
 */
public final class ClientNetworking {
    private ClientNetworking() {
    }

    public static void SendBlueprintAction(int action, String id, String name) {
        ClientPacketDistributor.sendToServer(new Networking.BlueprintActionPayload(action, id, name));
    }

    public static void SendWand(ItemStack wand) {
        // The payload carries a copy, so later changes to the held stack do not alter what is
        // sent.
        ClientPacketDistributor.sendToServer(new Networking.WandPayload(wand.copy()));
    }

    static void onOpenMenu(Networking.OpenMenuPayload payload, IPayloadContext context) {
        // Menu 3 is the only one handled; any other value is ignored.
        if (payload.menu() == 3) {
            Minecraft.getInstance().gui.setScreen(new BlueprintSelectorScreen());
        }
    }
}
