package net.ralroto.wands.compat;

import net.minecraft.resources.Identifier;

/**
 * Wraps the game's resource id.
 */
public final class RcId {
    private final Identifier id;

    private RcId(Identifier id) {
        this.id = id;
    }

    public static RcId fromNamespaceAndPath(String namespace, String path) {
        return new RcId(Identifier.fromNamespaceAndPath(namespace, path));
    }

    /** Null for null, empty or malformed text; a text without ':' takes the "minecraft" namespace. */
    public static RcId tryParse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Identifier id = Identifier.tryParse(text);
        return id == null ? null : new RcId(id);
    }

    public Identifier id() {
        return id;
    }

    public String getPath() {
        return id.getPath();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
