// Stand-in for Fabric Loader (host): ClientModInitializer, the "client" entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}
