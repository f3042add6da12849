/*
 * Client-only setup. The constructor builds five wand key mappings and a handbook mapping, and
 * registers them through the mod bus. It also adds a game-bus tick listener, which first runs the
 * carousel's tick and then opens the handbook once for each consumed click of its key.
 */
package net.ralroto.wands.client;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.screens.HandbookScreen;

/**
 * Client entry point: the key mappings and the client tick.
 */
@Mod(value = WandsMod.MOD_ID, dist = Dist.CLIENT)
public class WandsModClient {
    private static final String CATEGORY = "key.categories.wands";

    /**
     * The EnumMap iterates in WandKeys declaration order, so the mappings are registered in that
     * order; getKeyName reads the same map.
     */
    public static final Map<WandsMod.WandKeys, KeyMapping> reverseKeys = new EnumMap<>(WandsMod.WandKeys.class);
    public static KeyMapping handbook_km;

    public WandsModClient(IEventBus modEventBus) {
        reverseKeys.put(WandsMod.WandKeys.BLUEPRINT, new KeyMapping("key.wands.blueprint", InputConstants.KEY_B, CATEGORY));
        reverseKeys.put(WandsMod.WandKeys.M_INC, new KeyMapping("key.wands.m_inc", InputConstants.KEY_RIGHT, CATEGORY));
        reverseKeys.put(WandsMod.WandKeys.M_DEC, new KeyMapping("key.wands.m_dec", InputConstants.KEY_LEFT, CATEGORY));
        reverseKeys.put(WandsMod.WandKeys.N_INC, new KeyMapping("key.wands.n_inc", InputConstants.KEY_UP, CATEGORY));
        reverseKeys.put(WandsMod.WandKeys.N_DEC, new KeyMapping("key.wands.n_dec", InputConstants.KEY_DOWN, CATEGORY));
        handbook_km = new KeyMapping("key.wands.handbook", InputConstants.KEY_H, CATEGORY);

        modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            reverseKeys.values().forEach(event::register);
            event.register(handbook_km);
        });
        // The tick listener goes on the game bus, while the key mappings above go on the mod bus.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> clientTick());
    }

    private static void clientTick() {
        // The carousel ticks first, so a screen it opens during the tick keeps the handbook closed
        // in the same tick.
        BlueprintCarouselScreen.clientTick();
        // Every click is consumed; the handbook opens only when no other screen is up.
        while (handbook_km.consumeClick()) {
            if (Minecraft.getInstance().gui.screen() == null) {
                HandbookScreen.openLast(null);
            }
        }
    }

    /** The display name of the key bound to a wand key, or "" when it has no mapping. */
    public static String getKeyName(WandsMod.WandKeys key) {
        // The constructor fills all five keys, so the null case only arises before the constructor
        // runs.
        KeyMapping km = reverseKeys.get(key);
        return km == null ? "" : km.getTranslatedKeyMessage().getString();
    }
}
