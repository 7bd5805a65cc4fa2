// Stand-in for Fabric Loader (host): the one FabricLoader. Directories: set here, else the system property "fabric.gameDir", else the working directory.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	private volatile Path gameDir;
	private volatile Path configDir;
	private final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

	@Override
	public Path getGameDir() {
		Path dir = gameDir;
		return dir != null ? dir : Paths.get(System.getProperty("fabric.gameDir", System.getProperty("user.dir")));
	}

	@Override
	public Path getConfigDir() {
		Path dir = configDir != null ? configDir : getGameDir().resolve("config");
		try {
			return Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("Creating config directory " + dir, e);
		}
	}

	@Override
	public boolean isModLoaded(String id) {
		return loadedMods.contains(id);
	}

	/** Sets the game directory (null: back to the default). */
	public void setGameDir(Path dir) {
		this.gameDir = dir;
	}

	/** Sets the config directory (null: gameDir/config). */
	public void setConfigDir(Path dir) {
		this.configDir = dir;
	}

	/** Marks a mod as loaded or not. */
	public void setModLoaded(String id, boolean loaded) {
		if (loaded) {
			loadedMods.add(id);
		} else {
			loadedMods.remove(id);
		}
	}
}
