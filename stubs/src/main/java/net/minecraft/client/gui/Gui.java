// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

/** The client's GUI: the open screen (sized to the window in GUI units) and the HUD with its chat. */
public class Gui {
    public static final int WIDTH = 640, HEIGHT = 360;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(minecraft, WIDTH, HEIGHT);
    }

    public static final class Hud {
        private final ChatComponent chat = new ChatComponent();
        public ChatComponent getChat() { return chat; }
    }
}
