// Stand-in for Cobblemon 1.7 (host): the move registry, holding the moves a caller registers.
// Members are static here because the project calls them that way; INSTANCE serves its reflection.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Moves {
	public static final Moves INSTANCE = new Moves();
	private static final Map<String, MoveTemplate> BY_NAME = new LinkedHashMap<>();

	private Moves() {
	}

	public static synchronized void register(MoveTemplate move) {
		BY_NAME.put(move.getName().toLowerCase(Locale.ROOT), move);
	}

	/** Looked up lower-cased; null when unknown. */
	public static synchronized MoveTemplate getByName(String name) {
		return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
	}

	public static synchronized List<MoveTemplate> all() {
		return new ArrayList<>(BY_NAME.values());
	}
}
