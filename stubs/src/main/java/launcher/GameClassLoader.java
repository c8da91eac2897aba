// Launcher (stand-in of Fabric Loader's class loading): loads the game and the mods with their mixins applied.
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads every class of the game, the stand-in host and the mods itself, passing its bytes through
 * the mixin transformer first. Libraries and the launcher's own bootstrap come from the parent.
 */
public final class GameClassLoader extends URLClassLoader {
    static { ClassLoader.registerAsParallelCapable(); }

    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.gson.", "com.google.common.", "com.google.errorprone.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "launcher.Main", "launcher.GameClassLoader", "launcher.mixin.");

    private final ClassLoader parent;
    private IMixinTransformer transformer;

    public GameClassLoader(URL[] urls, ClassLoader parent) {
        super("game", urls, ClassLoader.getPlatformClassLoader());
        this.parent = parent;
    }

    void setTransformer(IMixinTransformer transformer) { this.transformer = transformer; }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return parent.loadClass(name);
                byte[] bytes = classBytes(name);
                if (bytes == null) return parent.loadClass(name);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class on the game's class path, or null. */
    public byte[] classBytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
