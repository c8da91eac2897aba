// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The data files of every data pack: data/<namespace>/<folder>/... */
public interface ResourceManager {
    /** Files under the folder, keyed by namespace:folder/path, filtered by the predicate. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
