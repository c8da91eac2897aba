// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** Prepares a value from the data files, then applies it. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);
    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override public final void reload(ResourceManager manager) { apply(prepare(manager, ProfilerFiller.EMPTY), manager, ProfilerFiller.EMPTY); }
}
