/*
 * Holds the single client-side Wand that screens and ExampleSession read.
 */
package net.ralroto.wands.client.render;

import net.ralroto.wands.wand.Wand;

/**
 * The client's wand state.
 */
public final class ClientRender {
    public static Wand wand = new Wand();

    private ClientRender() {
    }
}
