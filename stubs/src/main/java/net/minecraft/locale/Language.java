// Stand-in for the game (not the game's code): English translations, read from assets/<namespace>/lang/en_us.json of minecraft and each loaded mod.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModLoader;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load("minecraft");
            ModLoader.modIds().forEach(instance::load);
        }
        return instance;
    }

    /** Forgets the loaded translations, so the next lookup reads them again. */
    public static void reload() {
        instance = null;
    }

    private void load(String namespace) {
        InputStream in = ResourceManager.classpathStream("assets/" + namespace + "/lang/en_us.json");
        if (in == null) {
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A key without a translation comes back as itself. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
