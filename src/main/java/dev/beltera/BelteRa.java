/*
 * Registers the mod's marker block, four items, an arrival entity type and a creative tab, and
 * wires server hooks for config, networking, profile reloads, per-tick project updates, joins and
 * block breaks. The static fields are registered in declaration order during class initialization,
 * before onInitialize runs. onInitialize connects the remaining parts to Fabric events, and most
 * game logic is handed to Projects. Block breaks pass through two BEFORE hooks in turn: one may
 * cancel a marker break, the other reports the break to projects.
 */
package dev.beltera;

import com.mojang.logging.LogUtils;

import dev.beltera.config.Config;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.network.Network;
import dev.beltera.platform.GameActions;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Projects;
import dev.beltera.test.RuntimeSelfTest;

import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.DataResourceLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.slf4j.Logger;

/**
 * Registers the Biome Journal, the boundary marker and the mod's server hooks.
 */
public final class BelteRa implements ModInitializer {
	public static final Logger LOG = LogUtils.getLogger();

	private static Identifier id(String path) {
		// Every identifier goes into the beltera namespace, so id("biome_core") parses
		// "beltera:biome_core".
		return Identifier.parse("beltera:" + path);
	}

	/**
	 * Wraps a value that is already registered so fields can be handed out as a Supplier, and get
	 * returns that same instance every time.
	 */
	public record Handle<T>(T value) implements Supplier<T> {
		@Override
		public T get() {
			return value;
		}
	}

	private static <T> Handle<T> handle(T value) {
		return new Handle<>(value);
	}

	/**
	 * setId uses the same identifier the block is registered under, the light level is 11 for
	 * every state, and the push reaction comes from GameActions.immovable().
	 */
	public static final Handle<Block> BOUNDARY_MARKER = handle(Registry.register(BuiltInRegistries.BLOCK,
			id("boundary_marker"), new BoundaryMarkerBlock(BlockBehaviour.Properties.of()
			.setId(ResourceKey.create(Registries.BLOCK, id("boundary_marker"))).strength(1F).sound(SoundType.AMETHYST).lightLevel(s -> 11)
			.pushReaction(GameActions.immovable()))));

	private static Item.Properties item(String name) {
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)));
	}

	public static final Handle<Item> JOURNAL = handle(Registry.register(BuiltInRegistries.ITEM, id("biome_journal"), new BiomeJournalItem(
			item("biome_journal").stacksTo(1).rarity(Rarity.RARE))));
	/**
	 * Must stay below BOUNDARY_MARKER: static fields initialize top to bottom, and this item reads
	 * BOUNDARY_MARKER.get() when it is built.
	 */
	public static final Handle<Item> BOUNDARY_MARKER_ITEM = handle(Registry.register(BuiltInRegistries.ITEM, id("boundary_marker"),
			new BoundaryMarkerItem(BOUNDARY_MARKER.get(), item("boundary_marker").stacksTo(32).rarity(Rarity.RARE))));
	public static final Handle<Item> BIOME_CORE = handle(Registry.register(BuiltInRegistries.ITEM, id("biome_core"), new Item(
			item("biome_core").rarity(Rarity.UNCOMMON))));
	public static final Handle<Item> DEBUG_FINISH_STICK = handle(Registry.register(BuiltInRegistries.ITEM, id("debug_finish_stick"),
			new DebugFinishStickItem(item("debug_finish_stick").stacksTo(1).rarity(Rarity.EPIC))));
	/**
	 * A half-block entity with noSave and noSummon, updated to tracking clients every 20 ticks
	 * within a tracking range of 8.
	 */
	public static final Handle<EntityType<BiomeArrivalEntity>> BIOME_ARRIVAL = handle(Registry.register(BuiltInRegistries.ENTITY_TYPE,
			id("biome_arrival"), EntityType.Builder.of(BiomeArrivalEntity::new, MobCategory.MISC).sized(.5F, .5F).clientTrackingRange(8)
			.updateInterval(20).noSave().noSummon().build(ResourceKey.create(Registries.ENTITY_TYPE, id("biome_arrival")))));

	/**
	 * Returns true for any block that is not a marker, and Projects.markerBroken is never
	 * consulted for those because of the short-circuit; for a marker the break is allowed only
	 * when markerBroken returns false.
	 */
	public static boolean allowMarkerBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
		return !level.getBlockState(pos).is(BOUNDARY_MARKER.get()) || !Projects.markerBroken(player, pos);
	}

	@Override
	public void onInitialize() {
		Config.load();
		Network.register();
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("main"), FabricCreativeModeTab.builder()
				.title(Component.translatable("itemGroup.beltera")).icon(() -> JOURNAL.get().getDefaultInstance())
				.displayItems((p, o) -> {
					o.accept(JOURNAL.get());
					o.accept(BOUNDARY_MARKER_ITEM.get());
					o.accept(BIOME_CORE.get());
					o.accept(DEBUG_FINISH_STICK.get());
				}).build());
		// Profiles is reloaded with server data packs under the identifier beltera:profiles.
		DataResourceLoader.get().registerReloadListener(id("profiles"), new Profiles());
		ServerTickEvents.END_SERVER_TICK.register(Projects::tick);
		// Clears project state when a server stops, so a later server started in the same process
		// does not inherit its projects.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> Projects.clear());
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// Runs only when the JVM was started with -Dbeltera.selftest=true.
			if (Boolean.getBoolean("beltera.selftest")) RuntimeSelfTest.run(server);
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayer player = handler.player;
			// A journal is granted only when the inventory has none, so rejoining does not stack
			// copies; if the inventory is full it is dropped instead.
			if (!player.getInventory().contains(s -> s.is(JOURNAL.get()))) {
				ItemStack journal = JOURNAL.get().getDefaultInstance();
				if (!player.getInventory().add(journal)) GameActions.drop(player, journal);
			}
		});
		// Returning false cancels the break; client levels and non-server players always pass, and
		// only server-side breaks reach allowMarkerBreak.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> !(level instanceof ServerLevel server)
				|| !(player instanceof ServerPlayer sp)
				|| allowMarkerBreak(server, pos, sp));
		// A break can change a project's requirements. It is judged while the block still stands,
		// so the project can tell whether the block counted, and rescans after the break.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> {
			// Always returns true so this hook never cancels; because it is registered after the
			// marker hook, a break that hook cancels does not get this far.
			if (level instanceof ServerLevel server) Projects.changed(server, pos, false);
			return true;
		});
	}
}
