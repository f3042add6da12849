// Stand-in for the game (not the game's code): a piece of chat or screen text.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translations applied, siblings appended. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
