// Stand-in for Fabric Loader (host): FabricLoader. Its directories and loaded mods are set through FabricLoaderImpl (tests point them at a temp folder).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	/** The game directory; the config directory lies in it unless set apart. */
	Path getGameDir();

	/** The config directory, created when missing. */
	Path getConfigDir();

	boolean isModLoaded(String id);
}
