/*
 * Starts the game with the mod loaded and checks what loading registers: both items, one key
 * mapping per wand key plus the handbook key, and the network payloads. It then checks that a
 * client tick, with the wand in hand, turns a held blueprint key into the carousel. Each test
 * begins with TestGame.start, which also gives the client a fresh Wand.
 */
package net.ralroto.wands;

import static com.mojang.blaze3d.platform.InputConstants.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.ralroto.wands.client.BlueprintCarouselScreen;
import net.ralroto.wands.client.WandsModClient;
import net.ralroto.wands.items.BlueprintItem;
import net.ralroto.wands.items.WandItem;

class WandsModTest {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wands", path);
    }

    @Test
    void loadingRegistersItemsKeyMappingsAndPayloads() {
        Minecraft mc = TestGame.start();

        assertInstanceOf(BlueprintItem.class, BuiltInRegistries.ITEM.getValue(id("blueprint")));
        assertInstanceOf(WandItem.class, BuiltInRegistries.ITEM.getValue(id("wand")));
        // The size is one more than the enum because the handbook key is registered beside one
        // mapping per WandKeys value, so a missing or extra mapping changes it.
        assertEquals(WandsMod.WandKeys.values().length + 1, mc.keyMappings.size());
        for (WandsMod.WandKeys key : WandsMod.WandKeys.values()) {
            assertTrue(mc.keyMappings.contains(WandsModClient.reverseKeys.get(key)), key.name());
        }
        assertTrue(mc.keyMappings.contains(WandsModClient.handbook_km));
        assertEquals("B", WandsModClient.getKeyName(WandsMod.WandKeys.BLUEPRINT));
        // registered(true) must hold exactly these two ids, while registered(false) only has to
        // include open_menu, so other ids may sit beside it.
        assertEquals(Set.of(id("blueprint_action"), id("wand")), PayloadRegistrar.registered(true));
        assertTrue(PayloadRegistrar.registered(false).contains(id("open_menu")));
    }

    @Test
    void clientTickReachesCarouselHoldDetection() {
        Minecraft mc = TestGame.start();
        TestGame.give(mc, TestGame.stack("wand"));

        mc.pressKey(KEY_B);
        // Ticks 0 to 3 leave the screen closed because four ticks still count as a tap; the fifth
        // tick opens the carousel.
        for (int tick = 0; tick < 4; tick++) {
            mc.tick();
            assertNull(mc.gui.screen(), "opened after " + tick + " ticks");
        }
        mc.tick();
        assertInstanceOf(BlueprintCarouselScreen.class, mc.gui.screen());
    }
}
