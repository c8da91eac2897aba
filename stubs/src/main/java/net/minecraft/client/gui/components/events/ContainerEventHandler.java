// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** Holds listeners and passes input on to them. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();
}
