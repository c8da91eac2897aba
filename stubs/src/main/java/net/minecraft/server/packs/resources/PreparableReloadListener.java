// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.packs.resources;

/** Reads data files when the server (re)loads its data packs. */
public interface PreparableReloadListener { void reload(ResourceManager manager); }
