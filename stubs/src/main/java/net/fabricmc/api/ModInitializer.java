// Stand-in of Fabric Loader for the launcher: plain code written from the mod's calls.
package net.fabricmc.api;

/** The mod's main entrypoint, called once when the game starts. */
public interface ModInitializer { void onInitialize(); }
