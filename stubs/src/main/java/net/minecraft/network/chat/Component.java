// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.chat;

/** Chat and GUI text: literal text or a translation key with arguments. */
public interface Component {
    String getString();
    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }
}
