// Launcher (stand-in of Fabric Loader's start): applies the mods' mixins and starts the game side.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import launcher.mixin.LauncherMixinBootstrap;
import launcher.mixin.LauncherMixinService;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * java launcher.Main server|client [run folder]: boots Mixin with every mod's mixin configs (from
 * its fabric.mod.json), then hands over to launcher.game.Host inside the game's class loader.
 */
public final class Main {
    private static GameClassLoader loader;

    private Main() {}

    public static void main(String[] args) throws Throwable {
        boot();
        Object status = call("launcher.game.Host", "main", new Class<?>[] {String[].class}, new Object[] {args});
        System.out.flush();
        Runtime.getRuntime().halt(status instanceof Integer code ? code : 0);
    }

    public static synchronized GameClassLoader gameLoader() {
        if (loader == null) throw new IllegalStateException("Launcher not booted");
        return loader;
    }

    /** Sets up the game class loader and Mixin once per JVM. */
    public static synchronized GameClassLoader boot() {
        if (loader != null) return loader;
        System.setProperty("org.slf4j.simpleLogger.logFile", System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        System.setProperty("org.slf4j.simpleLogger.showThreadName", System.getProperty("org.slf4j.simpleLogger.showThreadName", "false"));
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", System.getProperty("org.slf4j.simpleLogger.showShortLogName", "true"));
        System.setProperty("org.slf4j.simpleLogger.log.mixin", System.getProperty("org.slf4j.simpleLogger.log.mixin", "warn"));
        System.setProperty("mixin.service", LauncherMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", LauncherMixinBootstrap.class.getName());
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isBlank()) continue;
            try { urls.add(new File(entry).toURI().toURL()); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        loader = new GameClassLoader(urls.toArray(URL[]::new), Main.class.getClassLoader());
        MixinBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        try {
            Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            goTo.setAccessible(true);
            goTo.invoke(null, MixinEnvironment.Phase.INIT);
            goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start Mixin", e);
        }
        loader.setTransformer(LauncherMixinService.transformerFactory().createTransformer());
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }

    /** The mixin config files named by every fabric.mod.json on the class path. */
    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (!mod.has("mixins")) continue;
                    // Each entry may be a plain config name or an object whose config field is
                    // read; any environment field is ignored, so client-only configs are added on
                    // the server too, whereas Fabric Loader applies such a config only in the
                    // matching environment.
                    for (JsonElement m : mod.getAsJsonArray("mixins"))
                        configs.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
        return configs;
    }

    /** Runs a static method of a class loaded by the game class loader; exceptions come out unwrapped. */
    public static Object call(String className, String method, Class<?>[] types, Object[] args) throws Throwable {
        try {
            Method m = Class.forName(className, true, boot()).getMethod(method, types);
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
