// Stand-in for Mod Menu (host): ModMenuApi, the "modmenu" entrypoint type; Mod Menu asks it for the screen its config button opens.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
	/** The factory of the mod's config screen; by default there is none (it gives null). */
	default ConfigScreenFactory<?> getModConfigScreenFactory() {
		return parent -> null;
	}
}
