// Stand-in of Mojang's authlib for the launcher: plain code written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name; sign-in is not rebuilt. */
public record GameProfile(UUID id, String name) {}
