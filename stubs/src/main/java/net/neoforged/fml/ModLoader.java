// Stand-in for the game (not the game's code): constructs the @Mod classes meant for a side, then posts the registration events on the mod bus.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final List<String> MOD_IDS = new ArrayList<>();

    private ModLoader() {
    }

    public static List<String> modIds() {
        return MOD_IDS;
    }

    /** Key mappings go to the running game's list, so start the game first on the client. */
    public static IEventBus load(Dist dist, Class<?>... modClasses) throws ReflectiveOperationException {
        IEventBus modBus = IEventBus.create();
        MOD_IDS.clear();
        for (Class<?> modClass : modClasses) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod != null && List.of(mod.dist()).contains(dist)) {
                if (!MOD_IDS.contains(mod.value())) {
                    MOD_IDS.add(mod.value());
                }
                modClass.getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        Language.reload();
        BuiltInRegistries.ITEM.removeModEntries();
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().keyMappings));
        }
        return modBus;
    }
}
