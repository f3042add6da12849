// Stand-in for the game (not the game's code): the base of posted events.
package net.neoforged.bus.api;

public abstract class Event {
}
