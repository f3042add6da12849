package net.ralroto.wands;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.ralroto.wands.client.WandsModClient;
import net.ralroto.wands.client.render.ClientRender;
import net.ralroto.wands.wand.Wand;

/** Starts the stand-in game with the mod loaded, as NeoForge would, for one test. */
public final class TestGame {
    private TestGame() {
    }

    public static Minecraft start() {
        Minecraft mc = Minecraft.start();
        try {
            ModLoader.load(Dist.CLIENT, WandsMod.class, WandsModClient.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ClientRender.wand = new Wand();
        return mc;
    }

    public static ItemStack stack(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("wands", path)));
    }

    /** Puts the stack into the server's inventory and ticks, so the client gets its copy. */
    public static void give(Minecraft mc, ItemStack stack) {
        mc.serverPlayer().getInventory().add(stack);
        mc.tick();
    }
}
