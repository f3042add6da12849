/*
 * Common setup. The constructor stores a fresh WandsConfig, registers the blueprint and wand items
 * from a RegisterEvent listener, and hands payload registration to Networking.register.
 */
package net.ralroto.wands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.ralroto.wands.config.WandsConfig;
import net.ralroto.wands.items.BlueprintItem;
import net.ralroto.wands.items.WandItem;
import net.ralroto.wands.networking.Networking;

/**
 * Common entry point: creates the config, registers the blueprint and wand items and the
 * payloads.
 */
@Mod(WandsMod.MOD_ID)
public class WandsMod {
    public static final String MOD_ID = "wands";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Static and replaced each time the constructor runs; it stays null until then.
     */
    public static WandsConfig config;

    /**
     * Both keys supply the registry ids, and wand_key is also given to the wand's properties
     * through setId.
     */
    public static final ResourceKey<Item> blueprint_key = ResourceKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "blueprint"));
    public static final ResourceKey<Item> wand_key = ResourceKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath(MOD_ID, "wand"));

    /** The wand's key bindings; the client maps each to a KeyMapping. */
    public enum WandKeys {
        BLUEPRINT,
        M_INC,
        M_DEC,
        N_INC,
        N_DEC
    }

    public WandsMod(IEventBus modEventBus) {
        config = new WandsConfig();
        modEventBus.addListener(RegisterEvent.class, event -> event.register(Registries.ITEM, helper -> {
            helper.register(blueprint_key.location(), BlueprintItem.create());
            // stacksTo(1) keeps each wand in its own slot.
            helper.register(wand_key.location(), new WandItem(new Item.Properties().stacksTo(1).setId(wand_key)));
        }));
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, Networking::register);
    }
}
