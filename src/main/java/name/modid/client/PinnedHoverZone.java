package name.modid.client;

/**
 * A hover area recorded by a panel in panel-local coordinates: {@code kind} is "ability", "item",
 * "move", "modifiers" or "speed", {@code id} what the tooltip is about and {@code payload} extra data
 * for it (an item stack, a threat, a speed report...).
 */
public record PinnedHoverZone(int x1, int y1, int x2, int y2, String kind, String id, Object payload) {
	public PinnedHoverZone(int x1, int y1, int x2, int y2, String kind, String id) {
		this(x1, y1, x2, y2, kind, id, null);
	}

	/** Right and bottom edges are exclusive. */
	public boolean contains(double x, double y) {
		return x >= x1 && x < x2 && y >= y1 && y < y2;
	}
}
