// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.advancements;

import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, JsonObject value) {}
