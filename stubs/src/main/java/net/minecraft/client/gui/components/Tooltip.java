// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while the mouse is over a widget. */
public record Tooltip(Component message) {
    public static Tooltip create(Component message) { return new Tooltip(message); }
}
