// Example host (not part of the mod): runs the mod's mixin handlers where the game would weave them in.
// It reads the mod's mixin config and each mixin's annotations from its class file (@Mixin is not
// visible to reflection). Supported are @Inject handlers at HEAD and RETURN of void methods, which is
// what the mod's hooks into the host use; a cancelled HEAD skips the method. Two ways in: head() runs
// the HEAD handlers for a call the host is about to make; WeavingClassLoader puts calls to hook() at
// the start and end of every targeted method, as the game's mixin transformer would.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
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
	/** One @Inject handler: the classes and methods it targets, where, and the handler method itself. */
	record Handler(List<String> targets, List<String> selectors, boolean atHead, boolean cancellable,
			String mixinClass, String name, String desc) {
		boolean matches(String owner, String method, String methodDesc) {
			if (!targets.contains(owner)) return false;
			for (String selector : selectors) {
				int paren = selector.indexOf('(');
				if (paren < 0 ? selector.equals(method)
						: selector.substring(0, paren).equals(method) && selector.substring(paren).equals(methodDesc)) {
					return true;
				}
			}
			return false;
		}
	}

	private static volatile MixinWeaver active;

	final List<Handler> handlers = new ArrayList<>();

	/** Reads a mixin config (package + mixins/client entries) from the classpath, loading no mixin class. */
	public static MixinWeaver load(String configResource) throws IOException {
		return load(configResource, MixinWeaver.class.getClassLoader());
	}

	static MixinWeaver load(String configResource, ClassLoader resources) throws IOException {
		MixinWeaver weaver = new MixinWeaver();
		JsonObject config;
		try (InputStream in = resources.getResourceAsStream(configResource)) {
			if (in == null) throw new IllegalStateException("mixin config not found: " + configResource);
			config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String pkg = config.get("package").getAsString();
		for (String section : new String[]{"mixins", "client"}) {
			if (!config.has(section)) continue;
			for (JsonElement name : config.getAsJsonArray(section)) {
				weaver.read(pkg + "." + name.getAsString(), resources);
			}
		}
		return weaver;
	}

	/** Makes this weaver the one that woven methods call. */
	public MixinWeaver activate() {
		active = this;
		return this;
	}

	private void read(String mixinClass, ClassLoader resources) throws IOException {
		ClassNode node = new ClassNode();
		try (InputStream in = resources.getResourceAsStream(mixinClass.replace('.', '/') + ".class")) {
			if (in == null) throw new IllegalStateException("mixin class not found: " + mixinClass);
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		AnnotationNode mixin = find(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
		if (mixin == null) return;
		List<String> targets = new ArrayList<>();
		for (Type t : MixinWeaver.<List<Type>>value(mixin, "value", List.of())) targets.add(t.getClassName());
		targets.addAll(MixinWeaver.<List<String>>value(mixin, "targets", List.of()));
		for (MethodNode m : node.methods) {
			AnnotationNode inject = find(m.visibleAnnotations, m.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
			// Only handlers taking a plain CallbackInfo: those of void methods.
			if (inject == null || !m.desc.endsWith("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V")) continue;
			for (AnnotationNode at : MixinWeaver.<List<AnnotationNode>>value(inject, "at", List.of())) {
				String where = value(at, "value", "");
				if (where.equals("HEAD") || where.equals("RETURN")) {
					handlers.add(new Handler(targets, MixinWeaver.<List<String>>value(inject, "method", List.of()), where.equals("HEAD"),
							value(inject, "cancellable", false), mixinClass, m.name, m.desc));
				}
			}
		}
	}

	/** Whether some handler targets this class. */
	boolean targetsClass(String owner) {
		for (Handler h : handlers) if (h.targets().contains(owner)) return true;
		return false;
	}

	/** Whether some handler targets this method (owner as a class name). */
	boolean weaves(String owner, String method, String desc) {
		for (Handler h : handlers) if (h.matches(owner, method, desc)) return true;
		return false;
	}

	/**
	 * Runs the HEAD handlers for {@code target.method(args)} (target is the instance, or the Class for a
	 * static method). Returns false when a handler cancelled the call.
	 */
	public boolean head(Object target, String method, Object... args) throws Throwable {
		Class<?> owner = target instanceof Class<?> c ? c : target.getClass();
		return run(owner.getName(), method, null, true, args);
	}

	/** Called by woven methods at their start (head) and before they return. False: skip the method. */
	public static boolean hook(String owner, String method, String desc, boolean head, Object[] args) throws Throwable {
		MixinWeaver weaver = active;
		return weaver == null || weaver.run(owner, method, desc, head, args);
	}

	private boolean run(String owner, String method, String desc, boolean head, Object[] args) throws Throwable {
		boolean proceed = true;
		for (Handler h : handlers) {
			// head() passes no descriptor: there the method name alone selects.
			boolean selected = desc != null ? h.matches(owner, method, desc) : h.targets().contains(owner) && namesMethod(h, method);
			if (h.atHead() != head || !selected) continue;
			Class<?> mixin = Class.forName(h.mixinClass(), true, MixinWeaver.class.getClassLoader());
			Method handler = null;
			for (Method m : mixin.getDeclaredMethods()) {
				if (m.getName().equals(h.name()) && Type.getMethodDescriptor(m).equals(h.desc())) handler = m;
			}
			if (handler == null) continue;
			handler.setAccessible(true);
			CallbackInfo ci = new CallbackInfo(method, h.cancellable());
			Object[] callArgs;
			if (handler.getParameterCount() == args.length + 1) {
				callArgs = Arrays.copyOf(args, args.length + 1);
				callArgs[args.length] = ci;
			} else if (handler.getParameterCount() == 1) {
				callArgs = new Object[]{ci};
			} else {
				continue;
			}
			Object instance = null;
			if (!Modifier.isStatic(handler.getModifiers())) {
				Constructor<?> ctor = mixin.getDeclaredConstructor();
				ctor.setAccessible(true);
				instance = ctor.newInstance();
			}
			try {
				handler.invoke(instance, callArgs);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (ci.isCancelled()) proceed = false;
		}
		return proceed;
	}

	private static boolean namesMethod(Handler h, String method) {
		for (String selector : h.selectors()) {
			int paren = selector.indexOf('(');
			if ((paren < 0 ? selector : selector.substring(0, paren)).equals(method)) return true;
		}
		return false;
	}

	private static AnnotationNode find(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
		for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
			if (annotations == null) continue;
			for (AnnotationNode a : annotations) if (a.desc.equals(desc)) return a;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T value(AnnotationNode a, String name, T fallback) {
		if (a.values != null) {
			for (int i = 0; i + 1 < a.values.size(); i += 2) {
				if (a.values.get(i).equals(name)) return (T) a.values.get(i + 1);
			}
		}
		return fallback;
	}
}
