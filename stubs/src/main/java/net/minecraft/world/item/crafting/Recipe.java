// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

/** A recipe as its data file gives it. */
public record Recipe(String type, JsonObject json) {}
