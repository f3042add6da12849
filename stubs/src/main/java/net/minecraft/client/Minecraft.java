// Stand-in for the game (not the game's code): the client of a single-player game. start() builds it with an in-process server; the
// methods below the getters play the player's part: ticks, keys, typing, clicks, wheel, item use
// and drawing a frame.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Level level = new Level(true);
    public final Player player;
    private final MinecraftServer server = new MinecraftServer();
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();

    private Minecraft() {
        UUID uuid = UUID.randomUUID();
        server.addPlayer(uuid);
        player = new Player(level, uuid);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** A new single-player game with one player; game events go to a fresh bus. */
    public static Minecraft start() {
        NeoForge.EVENT_BUS = IEventBus.create();
        instance = new Minecraft();
        return instance;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** The server's copy of this client's player. */
    public ServerPlayer serverPlayer() {
        return server.getPlayer(player.getUUID());
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public boolean hasShiftDown() {
        return window.keysDown.contains(InputConstants.KEY_LSHIFT) || window.keysDown.contains(InputConstants.KEY_RSHIFT);
    }

    public boolean hasControlDown() {
        return window.keysDown.contains(InputConstants.KEY_LCONTROL) || window.keysDown.contains(InputConstants.KEY_RCONTROL);
    }

    /**
     * One game tick: the server's inventory is sent to the client and the selected slot back, the
     * open screen ticks, then ClientTickEvent.Post goes out.
     */
    public void tick() {
        ServerPlayer serverPlayer = serverPlayer();
        serverPlayer.getInventory().selected = player.getInventory().selected;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = serverPlayer.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, stack.copy());
            }
        }
        gui.hud.tick();
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** With a screen open the screen gets the key; otherwise key mappings on that key count a click. */
    public void pressKey(int key) {
        window.keysDown.add(key);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            keyMappings.stream().filter(k -> k.getKey().getValue() == key).forEach(KeyMapping::click);
        }
    }

    public void releaseKey(int key) {
        window.keysDown.remove(key);
    }

    public void typeChar(char c) {
        if (gui.screen() != null) {
            gui.screen().charTyped(new CharacterEvent(c, 0));
        }
    }

    public void click(int x, int y, int button) {
        if (gui.screen() != null) {
            gui.screen().mouseClicked(new MouseButtonEvent(x, y, button), false);
        }
    }

    public void scroll(int x, int y, double amount) {
        if (gui.screen() != null) {
            gui.screen().mouseScrolled(x, y, 0, amount);
        }
    }

    /** Uses the item in that hand on the client, then on the server. */
    public void useItem(InteractionHand hand) {
        player.getItemInHand(hand).use(level, player, hand);
        ServerPlayer serverPlayer = serverPlayer();
        serverPlayer.getItemInHand(hand).use(server.level, serverPlayer, hand);
    }

    /** Draws the open screen with the mouse at x, y and returns what was drawn. */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
        if (gui.screen() != null) {
            gui.screen().extractRenderState(frame, mouseX, mouseY, 0f);
        }
        return frame;
    }
}
