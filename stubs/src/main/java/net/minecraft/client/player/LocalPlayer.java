// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The player on the client, kept in step with its server side by the launcher. */
public class LocalPlayer extends Player {
    public boolean creative;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override public ClientLevel level() { return (ClientLevel) super.level(); }
    @Override public boolean isCreative() { return creative; }
}
