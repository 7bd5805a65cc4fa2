// Stand-in for Minecraft 1.21.1 (host): Language (class_2477), the en_us table read from every assets/*/lang/en_us.json in the classpath's folders.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class class_2477 {
	private static final String FILE = "lang/en_us.json";
	private static volatile class_2477 instance;

	private final Map<String, String> translations;

	private class_2477(Map<String, String> translations) {
		this.translations = Collections.unmodifiableMap(translations);
	}

	/** getInstance(): loaded on first use. */
	public static class_2477 method_10517() {
		class_2477 current = instance;
		if (current == null) {
			synchronized (class_2477.class) {
				if (instance == null) {
					instance = new class_2477(load());
				}
				current = instance;
			}
		}
		return current;
	}

	/** get(key): the translation, or the key itself when there is none. */
	public String method_4679(String key) {
		return translations.getOrDefault(key, key);
	}

	/** Every assets/<namespace>/lang/en_us.json; the earlier classpath entry wins a key both define. */
	private static Map<String, String> load() {
		Map<String, String> table = new HashMap<>();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = class_2477.class.getClassLoader();
			}
			Enumeration<URL> roots = loader.getResources("assets");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				// Roots inside jar files are skipped, so only translations in plain folders load
				// here, whereas Minecraft also reads language files packed in jars.
				if ("file".equals(root.getProtocol())) {
					readDirectory(Paths.get(root.toURI()), table);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return table;
	}

	private static void readDirectory(Path assets, Map<String, String> table) throws IOException {
		List<Path> namespaces;
		try (Stream<Path> list = Files.list(assets)) {
			namespaces = list.sorted().toList();
		}
		for (Path namespace : namespaces) {
			Path file = namespace.resolve(FILE);
			if (Files.isRegularFile(file)) {
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					read(reader, table);
				}
			}
		}
	}

	private static void read(Reader reader, Map<String, String> table) {
		JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			// Strings are kept as written here, whereas Minecraft's loader rewrites %d and %f
			// tokens to %s before storing them.
			table.putIfAbsent(e.getKey(), e.getValue().getAsString());
		}
	}
}
