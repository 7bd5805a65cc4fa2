// Stand-in for Minecraft 1.21.1 (host): Language (class_2477), the en_us table read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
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

	/** hasTranslation(key) */
	public boolean method_4678(String key) {
		return translations.containsKey(key);
	}

	/** get(key): the translation, or the key itself when there is none. */
	public String method_4679(String key) {
		return translations.getOrDefault(key, key);
	}

	/** Every assets/<namespace>/lang/en_us.json; the earlier classpath entry wins a key both define. */
	private static Map<String, String> load() {
		Map<String, String> table = new HashMap<>();
		Set<String> seen = new HashSet<>();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = class_2477.class.getClassLoader();
			}
			Enumeration<URL> roots = loader.getResources("assets");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if ("file".equals(root.getProtocol())) {
					readDirectory(Paths.get(root.toURI()), table, seen);
				} else if ("jar".equals(root.getProtocol())) {
					JarURLConnection connection = (JarURLConnection) root.openConnection();
					connection.setUseCaches(false);
					try (JarFile jar = connection.getJarFile()) {
						readJar(jar, table, seen);
					}
				}
			}
			// Jars without an "assets/" directory entry are not returned above.
			for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
				if (entry.endsWith(".jar") && new File(entry).isFile()) {
					try (JarFile jar = new JarFile(entry)) {
						readJar(jar, table, seen);
					}
				} else if (!entry.isEmpty() && new File(entry, "assets").isDirectory()) {
					readDirectory(Paths.get(entry, "assets"), table, seen);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return table;
	}

	private static void readDirectory(Path assets, Map<String, String> table, Set<String> seen) throws IOException {
		List<Path> namespaces;
		try (Stream<Path> list = Files.list(assets)) {
			namespaces = list.sorted().toList();
		}
		for (Path namespace : namespaces) {
			Path file = namespace.resolve(FILE);
			if (Files.isRegularFile(file) && seen.add(file.toAbsolutePath().normalize().toString())) {
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					read(reader, table);
				}
			}
		}
	}

	private static void readJar(JarFile jar, Map<String, String> table, Set<String> seen) throws IOException {
		for (JarEntry entry : Collections.list(jar.entries())) {
			String name = entry.getName();
			if (name.startsWith("assets/") && name.endsWith("/" + FILE)
					&& name.chars().filter(c -> c == '/').count() == 3
					&& seen.add(jar.getName() + "!" + name)) {
				try (InputStream in = jar.getInputStream(entry);
					 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					read(reader, table);
				}
			}
		}
	}

	private static void read(Reader reader, Map<String, String> table) {
		JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			table.putIfAbsent(e.getKey(), e.getValue().getAsString());
		}
	}
}
