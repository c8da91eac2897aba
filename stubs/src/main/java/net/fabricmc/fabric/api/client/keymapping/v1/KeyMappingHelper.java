// Stand-in of the host (Fabric API) for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Key mappings made before the client starts are in its options (see Options). */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}
    public static KeyMapping registerKeyMapping(KeyMapping key) { return key; }
}
