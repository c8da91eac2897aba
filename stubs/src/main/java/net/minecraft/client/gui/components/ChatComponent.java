// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The chat on the HUD: messages are kept and logged as [CHAT] lines. */
public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger("Chat");
    public final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
        LOGGER.info("[CHAT] {}", message.getString());
    }
}
