// Example host (not part of the mod): runs the mod's mixin handlers where the game would weave them in.
// It reads the mod's mixin config from the classpath and each mixin's annotations from its class file
// (they are not visible to reflection); for a call the host is about to make it runs every
// @Inject(at = HEAD) handler whose mixin targets that class and method, in config order. The host
// skips the original call when a cancellable handler cancelled it.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinWeaver {
	private record Handler(List<String> targets, String[] selectors, boolean cancellable, Method method) {}

	private final List<Handler> handlers = new ArrayList<>();

	/** Reads a mixin config (package + mixins/client entries) and the HEAD injectors of its mixins. */
	public static MixinWeaver load(String configResource) throws Exception {
		MixinWeaver weaver = new MixinWeaver();
		JsonObject config;
		try (InputStream in = MixinWeaver.class.getResourceAsStream("/" + configResource)) {
			if (in == null) throw new IllegalStateException("mixin config not found: " + configResource);
			config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String pkg = config.get("package").getAsString();
		for (String section : new String[]{"mixins", "client"}) {
			if (!config.has(section)) continue;
			for (JsonElement name : config.getAsJsonArray(section)) {
				weaver.read(Class.forName(pkg + "." + name.getAsString()));
			}
		}
		return weaver;
	}

	private void read(Class<?> mixin) throws Exception {
		ClassNode node = new ClassNode();
		try (InputStream in = mixin.getResourceAsStream("/" + mixin.getName().replace('.', '/') + ".class")) {
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		List<String> targets = new ArrayList<>();
		AnnotationNode mixinAnn = find(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
		if (mixinAnn == null) return;
		for (Type t : this.<List<Type>>value(mixinAnn, "value", List.of())) targets.add(t.getClassName());
		targets.addAll(this.<List<String>>value(mixinAnn, "targets", List.of()));
		for (MethodNode m : node.methods) {
			AnnotationNode inject = find(m.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
			if (inject == null) continue;
			boolean head = false;
			for (AnnotationNode at : this.<List<AnnotationNode>>value(inject, "at", List.of())) {
				head |= "HEAD".equals(value(at, "value", ""));
			}
			if (!head) continue;
			for (Method method : mixin.getDeclaredMethods()) {
				if (method.getName().equals(m.name) && Type.getMethodDescriptor(method).equals(m.desc)) {
					method.setAccessible(true);
					handlers.add(new Handler(targets, this.<List<String>>value(inject, "method", List.of()).toArray(new String[0]),
							value(inject, "cancellable", false), method));
				}
			}
		}
	}

	/**
	 * Runs the HEAD handlers for {@code target.method(args)} (target is the instance, or the Class for a
	 * static method). Returns false when a handler cancelled the call.
	 */
	public boolean head(Object target, String method, Object... args) throws Exception {
		String targetClass = (target instanceof Class<?> c ? c : target.getClass()).getName();
		boolean proceed = true;
		for (Handler h : handlers) {
			if (!h.targets().contains(targetClass) || !namesMethod(h.selectors(), method)
					|| h.method().getParameterCount() != args.length + 1) continue;
			CallbackInfo ci = new CallbackInfo(method, h.cancellable());
			Object[] callArgs = Arrays.copyOf(args, args.length + 1);
			callArgs[args.length] = ci;
			Object instance = null;
			if (!Modifier.isStatic(h.method().getModifiers())) {
				Constructor<?> ctor = h.method().getDeclaringClass().getDeclaredConstructor();
				ctor.setAccessible(true);
				instance = ctor.newInstance();
			}
			h.method().invoke(instance, callArgs);
			if (ci.isCancelled()) proceed = false;
		}
		return proceed;
	}

	private static boolean namesMethod(String[] selectors, String method) {
		for (String selector : selectors) {
			int paren = selector.indexOf('(');
			if ((paren < 0 ? selector : selector.substring(0, paren)).equals(method)) return true;
		}
		return false;
	}

	private static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
		if (annotations == null) return null;
		for (AnnotationNode a : annotations) if (a.desc.equals(desc)) return a;
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T value(AnnotationNode a, String name, T fallback) {
		if (a.values != null) {
			for (int i = 0; i + 1 < a.values.size(); i += 2) {
				if (a.values.get(i).equals(name)) return (T) a.values.get(i + 1);
			}
		}
		return fallback;
	}
}
