// Stand-in for Fabric API (host): send() encodes the payload with the codec registered for its
// type (unregistered types are refused, as in Fabric) and records it in SENT, where a run reads
// what went to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
	/** Every payload sent to the server, in order, with its encoded bytes. */
	public static final List<Sent> SENT = new ArrayList<>();

	public record Sent(class_8710 payload, byte[] bytes) {}

	public static void send(class_8710 payload) {
		sendTyped(payload);
	}

	@SuppressWarnings("unchecked")
	private static <T extends class_8710> void sendTyped(class_8710 payload) {
		class_8710.class_9154<T> id = (class_8710.class_9154<T>) payload.method_56479();
		class_9139<? super class_9129, T> codec = PayloadTypeRegistry.playC2S().get(id);
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + id + " is not registered for client to server");
		}
		class_9129 buf = new class_9129();
		codec.encode(buf, (T) payload);
		SENT.add(new Sent(payload, buf.toByteArray()));
	}
}
