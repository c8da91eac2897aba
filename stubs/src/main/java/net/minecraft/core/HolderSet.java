// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** An ordered list of holders, as a biome's features of one generation step. */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;
    private HolderSet(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }
    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new HolderSet<>(List.copyOf(holders)); }
    public Stream<Holder<T>> stream() { return contents.stream(); }
    public int size() { return contents.size(); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
