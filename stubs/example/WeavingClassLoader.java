// Example host (not part of the mod): loads the game (stand-ins, the mod, libraries) from the classpath
// and, like the game's mixin transformer, weaves the mod's mixins into the classes they target. A
// targeted void method keeps its body under another name; in its place comes one that runs the HEAD
// handlers (returning at once when one cancelled), calls the body, then runs the RETURN handlers.
package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class WeavingClassLoader extends URLClassLoader {
	private static final String SUFFIX = "$mixinOriginal";
	private final MixinWeaver weaver;

	WeavingClassLoader(URL[] classpath, ClassLoader parent, MixinWeaver weaver) {
		super(classpath, parent);
		this.weaver = weaver;
	}

	/** The JDK comes from the parent; everything else is loaded (and woven) here. */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")) {
					return super.loadClass(name, resolve);
				}
				try {
					c = findClass(name);
				} catch (ClassNotFoundException notHere) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes;
		try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) throw new ClassNotFoundException(name);
			bytes = in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
		bytes = weave(name, bytes);
		return defineClass(name, bytes, 0, bytes.length);
	}

	private byte[] weave(String className, byte[] bytes) {
		if (!weaver.targetsClass(className)) return bytes;
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		List<MethodNode> added = new ArrayList<>();
		for (MethodNode m : node.methods) {
			// Only concrete void methods other than constructors and static initialisers are woven
			// here, whereas SpongePowered Mixin also injects into non-void methods (through
			// CallbackInfoReturnable) and into constructors.
			if ((m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || !m.desc.endsWith(")V")
					|| m.name.startsWith("<") || !weaver.weaves(className, m.name, m.desc)) continue;
			added.add(wrapper(node.name, m));
			// The original body stays in the class as a renamed private method, and a new method
			// under the original name calls it between the hooks, whereas Mixin writes the
			// callback calls into the target method's own bytecode.
			m.name = m.name + SUFFIX;
			m.access = (m.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
		}
		if (added.isEmpty()) return bytes;
		node.methods.addAll(added);
		ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(out);
		return out.toByteArray();
	}

	/** The method in place of m: hook(HEAD), return if cancelled, the original body, hook(RETURN). */
	private static MethodNode wrapper(String owner, MethodNode m) {
		boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
		MethodNode w = new MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(new String[0]));
		InsnList code = w.instructions;
		LabelNode proceed = new LabelNode();
		hook(code, owner, m, true, isStatic);
		code.add(new JumpInsnNode(Opcodes.IFNE, proceed));
		code.add(new InsnNode(Opcodes.RETURN));
		code.add(proceed);
		code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
		int slot = 0;
		if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, slot++));
		for (Type t : Type.getArgumentTypes(m.desc)) {
			code.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
			slot += t.getSize();
		}
		code.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, m.name + SUFFIX, m.desc, false));
		hook(code, owner, m, false, isStatic);
		code.add(new InsnNode(Opcodes.POP));
		code.add(new InsnNode(Opcodes.RETURN));
		return w;
	}

	/** MixinWeaver.hook(owner, name, desc, head, new Object[]{args...}), leaving its boolean. */
	private static void hook(InsnList code, String owner, MethodNode m, boolean head, boolean isStatic) {
		code.add(new LdcInsnNode(owner.replace('/', '.')));
		code.add(new LdcInsnNode(m.name));
		code.add(new LdcInsnNode(m.desc));
		code.add(new InsnNode(head ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
		Type[] args = Type.getArgumentTypes(m.desc);
		code.add(new IntInsnNode(Opcodes.SIPUSH, args.length));
		code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
		int slot = isStatic ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			code.add(new InsnNode(Opcodes.DUP));
			code.add(new IntInsnNode(Opcodes.SIPUSH, i));
			code.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
			box(code, args[i]);
			code.add(new InsnNode(Opcodes.AASTORE));
			slot += args[i].getSize();
		}
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "example/MixinWeaver", "hook",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z[Ljava/lang/Object;)Z", false));
	}

	private static void box(InsnList code, Type t) {
		String boxed = switch (t.getSort()) {
			case Type.BOOLEAN -> "java/lang/Boolean";
			case Type.BYTE -> "java/lang/Byte";
			case Type.CHAR -> "java/lang/Character";
			case Type.SHORT -> "java/lang/Short";
			case Type.INT -> "java/lang/Integer";
			case Type.FLOAT -> "java/lang/Float";
			case Type.LONG -> "java/lang/Long";
			case Type.DOUBLE -> "java/lang/Double";
			default -> null;
		};
		if (boxed != null) {
			code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, boxed, "valueOf", "(" + t.getDescriptor() + ")L" + boxed + ";", false));
		}
	}
}
