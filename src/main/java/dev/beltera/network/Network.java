/*
 * Carries mod traffic between client and server as two custom payloads: a serverbound Request
 * holding an action number and a short string, and a clientbound State holding a JSON string.
 * register() must run before either type is sent or received. On the server, incoming requests
 * with an action in range are passed to Projects.request along with the sending player. The client
 * side works only through the replaceable static hooks, so request() sends nothing until
 * clientSender is set.
 */
package dev.beltera.network;

import dev.beltera.project.Projects;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class Network {
	/**
	 * These hooks default to no-op lambdas so calls are harmless before anything replaces them.
	 */
	public static Runnable clientOpen = () -> {};
	public static Runnable clientJournalOpen = () -> {};
	public static Consumer<String> clientReceiver = s -> {};
	public static Consumer<Request> clientSender = s -> {};

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (payload, context) -> {
			// Actions outside 0 to 12 are dropped without a reply; for example, action 13 never
			// reaches Projects.request.
			if (payload.action() >= 0 && payload.action() <= 12) Projects.request(context.player(), payload.action(), payload.value());
		});
	}

	/**
	 * The canSend check skips players whose connection has not declared the State type, instead of
	 * sending to them anyway.
	 */
	public static void sendState(ServerPlayer player, String json) { if (ServerPlayNetworking.canSend(player, State.TYPE)) ServerPlayNetworking.send(player, new State(json)); }
	public static void request(int action, String value) { clientSender.accept(new Request(action, value)); }

	public record Request(int action, String value) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("beltera:request_v4"));
		/**
		 * Writes the action as a VarInt, then the value as a string capped at 256 characters, and
		 * reads them back in the same order with the same cap.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buf, value) -> { buf.writeVarInt(value.action); buf.writeUtf(value.value, 256); }, buf -> new Request(buf.readVarInt(), buf.readUtf(256)));
		public CustomPacketPayload.Type<Request> type() { return TYPE; }
	}
	public record State(String json) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("beltera:state_v4"));
		/**
		 * Both the writer and the reader cap the JSON at 262144 characters.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buf, value) -> buf.writeUtf(value.json, 262144), buf -> new State(buf.readUtf(262144)));
		public CustomPacketPayload.Type<State> type() { return TYPE; }
	}
}
