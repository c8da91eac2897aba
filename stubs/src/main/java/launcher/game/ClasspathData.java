// Launcher (stand-in of the game's data pack loading): the data/ folders of every class path entry.
package launcher.game;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Lists data/<namespace>/<folder>/** in class path folders and jars, as the game's data packs would. */
public final class ClasspathData implements ResourceManager {
    private final URL[] roots;

    public ClasspathData(URL[] roots) { this.roots = roots; }

    @Override public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        // Roots are read in class path order into one map, so when two roots hold the same id, the
        // later root's file replaces the earlier one, much as a later data pack overrides an
        // earlier one in the game.
        for (URL root : roots) {
            try {
                File file = new File(root.toURI());
                if (file.isDirectory()) fromFolder(file.toPath().resolve("data"), folder, filter, found);
                else if (file.getName().endsWith(".jar")) fromJar(file, folder, filter, found);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    private static void fromFolder(Path data, String folder, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path base = namespace.resolve(folder);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                        String path = folder + "/" + base.relativize(f).toString().replace(File.separatorChar, '/');
                        add(namespace.getFileName().toString(), path, f.toUri().toURL(), filter, found);
                    }
                }
            }
        }
    }

    private static void fromJar(File jar, String folder, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                String[] part = name.split("/", 3);
                // Jar directory entries end in "/" and are skipped, and the prefix check requires
                // "folder/", so a folder named "tags" does not also match "tags_extra".
                if (part.length == 3 && part[0].equals("data") && part[2].startsWith(folder + "/") && !name.endsWith("/"))
                    add(part[1], part[2], new URL("jar:" + jar.toURI().toURL() + "!/" + name), filter, found);
            }
        }
    }

    private static void add(String namespace, String path, URL url, Predicate<Identifier> filter, Map<Identifier, Resource> found) {
        Identifier id;
        try {
            id = Identifier.fromNamespaceAndPath(namespace, path);
        } catch (IllegalArgumentException e) {
            org.slf4j.LoggerFactory.getLogger(ClasspathData.class).warn("Ignoring data file with a bad name: {}:{}", namespace, path);
            return;
        }
        if (filter.test(id)) found.put(id, new Resource(url));
    }
}
