// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client;

/** One option's value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }
    public T get() { return value; }
}
