// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    /**
     * The factory gives null, so create and spawn give null for players; unlike Minecraft's player
     * type, this one is not marked noSave or noSummon, so canSerialize and canSummon report true.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.of(ItemEntity::new, MobCategory.MISC).sized(.25F, .25F));

    static {
        // Every mob here is a plain LivingEntity sized 0.9 by 1.4 and registered in name order,
        // unlike Minecraft, where each type has its own class and size.
        Map.ofEntries(
                Map.entry("pig", MobCategory.CREATURE), Map.entry("cow", MobCategory.CREATURE), Map.entry("sheep", MobCategory.CREATURE),
                Map.entry("chicken", MobCategory.CREATURE), Map.entry("rabbit", MobCategory.CREATURE), Map.entry("horse", MobCategory.CREATURE),
                Map.entry("donkey", MobCategory.CREATURE), Map.entry("llama", MobCategory.CREATURE), Map.entry("wolf", MobCategory.CREATURE),
                Map.entry("fox", MobCategory.CREATURE), Map.entry("cat", MobCategory.CREATURE), Map.entry("ocelot", MobCategory.CREATURE),
                Map.entry("parrot", MobCategory.CREATURE), Map.entry("panda", MobCategory.CREATURE), Map.entry("polar_bear", MobCategory.CREATURE),
                Map.entry("goat", MobCategory.CREATURE), Map.entry("frog", MobCategory.CREATURE), Map.entry("turtle", MobCategory.CREATURE),
                Map.entry("camel", MobCategory.CREATURE), Map.entry("armadillo", MobCategory.CREATURE), Map.entry("mooshroom", MobCategory.CREATURE),
                Map.entry("bee", MobCategory.CREATURE), Map.entry("sniffer", MobCategory.CREATURE), Map.entry("strider", MobCategory.CREATURE),
                Map.entry("bat", MobCategory.AMBIENT), Map.entry("axolotl", MobCategory.AXOLOTLS), Map.entry("glow_squid", MobCategory.UNDERGROUND_WATER_CREATURE),
                Map.entry("squid", MobCategory.WATER_CREATURE), Map.entry("dolphin", MobCategory.WATER_CREATURE), Map.entry("nautilus", MobCategory.WATER_CREATURE),
                Map.entry("cod", MobCategory.WATER_AMBIENT), Map.entry("salmon", MobCategory.WATER_AMBIENT), Map.entry("tropical_fish", MobCategory.WATER_AMBIENT),
                Map.entry("pufferfish", MobCategory.WATER_AMBIENT), Map.entry("zombie", MobCategory.MONSTER), Map.entry("skeleton", MobCategory.MONSTER),
                Map.entry("creeper", MobCategory.MONSTER), Map.entry("spider", MobCategory.MONSTER), Map.entry("enderman", MobCategory.MONSTER),
                Map.entry("slime", MobCategory.MONSTER), Map.entry("witch", MobCategory.MONSTER), Map.entry("drowned", MobCategory.MONSTER),
                Map.entry("husk", MobCategory.MONSTER), Map.entry("stray", MobCategory.MONSTER), Map.entry("bogged", MobCategory.MONSTER),
                Map.entry("magma_cube", MobCategory.MONSTER), Map.entry("hoglin", MobCategory.MONSTER), Map.entry("piglin", MobCategory.MONSTER),
                Map.entry("zombified_piglin", MobCategory.MONSTER), Map.entry("ghast", MobCategory.MONSTER), Map.entry("blaze", MobCategory.MONSTER),
                Map.entry("wither_skeleton", MobCategory.MONSTER), Map.entry("shulker", MobCategory.MONSTER), Map.entry("warden", MobCategory.MONSTER),
                Map.entry("creaking", MobCategory.MONSTER))
            .entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEach(e -> register(e.getKey(), Builder.<LivingEntity>of(LivingEntity::new, e.getValue()).sized(.9F, 1.4F)));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final boolean canSerialize, canSummon;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean canSerialize, boolean canSummon) {
        this.factory = factory; this.category = category; this.width = width; this.height = height; this.canSerialize = canSerialize; this.canSummon = canSummon;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public MobCategory getCategory() { return category; }
    public float width() { return width; }
    public float height() { return height; }
    public boolean canSerialize() { return canSerialize; }
    public boolean canSummon() { return canSummon; }
    /**
     * The spawn reason is ignored, and so are feature flags, which in Minecraft make create give
     * null for a type the level has not enabled.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

    /** Makes the entity at the centre of the block and adds it to the level; null when it could not be added. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // This stub only places the entity at the block centre, while Minecraft's spawn also gives
        // a random yaw and finalizes a mob's spawn before adding it.
        entity.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        return level.addFreshEntity(entity) ? entity : null;
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = .6F, height = 1.8F;
        private boolean serialize = true, summon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        /**
         * This stub ignores both the tracking range and the update interval, which Minecraft
         * stores on the type for network tracking.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, width, height, serialize, summon); }
    }
}
