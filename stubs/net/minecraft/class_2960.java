// Stand-in for Minecraft 1.21.1 (host): Identifier (class_2960), "namespace:path" with value equality.
package net.minecraft;

public final class class_2960 {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** of(String): splits at ':'; without one the namespace is "minecraft". Throws on invalid characters. */
	public static class_2960 method_60654(String id) {
		int colon = id.indexOf(':');
		// With a leading colon the namespace stays empty here (":stone" prints as ":stone"),
		// whereas Minecraft falls back to "minecraft".
		return colon < 0 ? method_60655("minecraft", id) : method_60655(id.substring(0, colon), id.substring(colon + 1));
	}

	/** of(String namespace, String path) */
	public static class_2960 method_60655(String namespace, String path) {
		if (!valid(namespace, false) || !valid(path, true)) {
			throw new class_151("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
		}
		return new class_2960(namespace, path);
	}

	private static boolean valid(String s, boolean slashAllowed) {
		if (s.isEmpty() && !slashAllowed) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| (slashAllowed && c == '/');
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** getPath() */
	public String method_12832() {
		return path;
	}

	/** getNamespace() */
	public String method_12836() {
		return namespace;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
