// Stand-in for the game (not the game's code): resources read from the classpath under assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        // Reads straight from the classpath, so no resource pack can override a file.
        URL url = loader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public static InputStream classpathStream(String path) {
        return loader().getResourceAsStream(path);
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ResourceManager.class.getClassLoader();
    }
}
