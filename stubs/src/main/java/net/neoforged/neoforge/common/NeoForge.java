// Stand-in for the game (not the game's code): the game's event bus; a new game start gives it a fresh one.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = IEventBus.create();

    private NeoForge() {
    }
}
