// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.FriendlyByteBuf;

/** An entity's values that travel to clients; changed ones are sent on the next tick. */
public final class SynchedEntityData {
    /**
     * Ids come from one counter shared by every owner class, and the owner argument is ignored,
     * unlike Minecraft, which numbers ids separately for each entity class, continuing from its
     * parent class's count.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Item<?>> items;

    private SynchedEntityData(Map<Integer, Item<?>> items) { this.items = items; }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer); }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return ((Item<T>) items.get(accessor.id())).value; }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        Item<T> item = (Item<T>) items.get(accessor.id());
        if (!item.value.equals(value)) { item.value = value; item.dirty = true; }
    }

    public boolean isDirty() { return items.values().stream().anyMatch(i -> i.dirty); }

    /** Writes the changed values (or all of them) and clears their marks. */
    public void pack(FriendlyByteBuf buf, boolean all) {
        List<Item<?>> sent = new ArrayList<>();
        for (Item<?> item : items.values()) if (all || item.dirty) sent.add(item);
        buf.writeVarInt(sent.size());
        for (Item<?> item : sent) { buf.writeVarInt(item.accessor.id()); item.write(buf); item.dirty = false; }
    }

    public void unpack(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) items.get(buf.readVarInt()).read(buf);
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;
        Item(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
        void write(FriendlyByteBuf buf) { accessor.serializer().write(buf, value); }
        void read(FriendlyByteBuf buf) { value = accessor.serializer().read(buf); }
    }

    public static final class Builder {
        private final Map<Integer, Item<?>> items = new LinkedHashMap<>();
        public Builder(Object owner) {}
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) { items.put(accessor.id(), new Item<>(accessor, value)); return this; }
        public SynchedEntityData build() { return new SynchedEntityData(items); }
    }
}
