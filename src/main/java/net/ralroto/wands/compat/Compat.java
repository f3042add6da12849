package net.ralroto.wands.compat;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.ralroto.wands.networking.Networking;

/**
 * Thin calls into the game's API, one per use, so the rest of the mod does not depend on its
 * exact shape.
 */
public final class Compat {
    private Compat() {
    }

    // ---- Text ----

    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }

    public static MutableComponent translatable(String key) {
        return Component.translatable(key);
    }

    // ---- Custom data and NBT ----

    /** A copy of the stack's custom data; an empty tag when it has none. */
    public static CompoundTag getTags(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static void saveCustomData(ItemStack stack, CompoundTag tag) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    public static Optional<CompoundTag> getCompound(CompoundTag tag, String key) {
        return tag.getCompound(key);
    }

    public static Optional<String> getString(CompoundTag tag, String key) {
        return tag.getString(key);
    }

    public static Optional<int[]> getIntArray(CompoundTag tag, String key) {
        return tag.getIntArray(key);
    }

    public static Optional<ListTag> getList(CompoundTag tag, String key) {
        return tag.getList(key);
    }

    public static Optional<CompoundTag> getListCompound(ListTag list, int index) {
        return list.getCompound(index);
    }

    public static CompoundTag writeBlockState(BlockState state) {
        return NbtUtils.writeBlockState(state);
    }

    public static BlockState readBlockState(CompoundTag tag) {
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK, tag);
    }

    // ---- Registry ids ----

    public static String getBlockId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /** Unknown or malformed ids give air. */
    public static Block getBlockById(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(id));
    }

    /** Unknown or malformed ids give air. */
    public static Item getItemById(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
    }

    // ---- Input ----

    public static long getWindow() {
        return Minecraft.getInstance().getWindow().handle();
    }

    public static boolean isKeyDown(long window, int keyCode) {
        return InputConstants.isKeyDown(window, keyCode);
    }

    public static int getKeyCode(KeyMapping keyMapping) {
        return keyMapping.getKey().getValue();
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().hasControlDown();
    }

    // ---- Player and screens ----

    public static void displayClientMessage(Player player, Component message, boolean actionBar) {
        player.displayClientMessage(message, actionBar);
    }

    /** Draws the w x h region at u, v of a texW x texH texture at x, y. */
    public static void blit(GuiGraphicsExtractor gui, RcId texture, int x, int y, int u, int v, int w, int h,
                            int texW, int texH) {
        gui.blit(texture.id(), x, y, u, v, w, h, texW, texH);
    }

    public static void renderComponentTooltip(GuiGraphicsExtractor gui, Font font, List<Component> lines, int x, int y) {
        gui.setComponentTooltipForNextFrame(font, lines, x, y);
    }

    /** Asks the player's client to open a menu; 3 is the blueprint selector. */
    public static void open_menu(ServerPlayer player, ItemStack stack, int menu) {
        PacketDistributor.sendToPlayer(player, new Networking.OpenMenuPayload(menu));
    }
}
