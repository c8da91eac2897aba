// Stand-in of Fabric Loader for the launcher: plain code written from the mod's calls.
package net.fabricmc.api;

/** The mod's client entrypoint, called once when the client starts. */
public interface ClientModInitializer { void onInitializeClient(); }
