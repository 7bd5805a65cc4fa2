// Stand-in for Minecraft 1.21.1 (host): MatrixStack (class_4587), a stack of translate/scale transforms that DrawContext applies to what it records.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
	/** Each entry: scaleX, scaleY, scaleZ, translateX, translateY, translateZ. */
	private final Deque<float[]> stack = new ArrayDeque<>();

	public class_4587() {
		stack.addLast(new float[] {1, 1, 1, 0, 0, 0});
	}

	/** push() */
	public void method_22903() {
		stack.addLast(stack.getLast().clone());
	}

	/** pop(): the bottom entry cannot be popped. */
	public void method_22909() {
		if (stack.size() == 1) {
			throw new IllegalStateException("MatrixStack pop without push");
		}
		stack.removeLast();
	}

	/** translate(float, float, float) */
	public void method_46416(float x, float y, float z) {
		float[] m = stack.getLast();
		m[3] += m[0] * x;
		m[4] += m[1] * y;
		m[5] += m[2] * z;
	}

	/** scale(float, float, float) */
	public void method_22905(float x, float y, float z) {
		float[] m = stack.getLast();
		m[0] *= x;
		m[1] *= y;
		m[2] *= z;
	}

	/** Stand-in helper: x in screen space. */
	public float transformX(float x) {
		float[] m = stack.getLast();
		return m[3] + m[0] * x;
	}

	/** Stand-in helper: y in screen space. */
	public float transformY(float y) {
		float[] m = stack.getLast();
		return m[4] + m[1] * y;
	}

	/** Stand-in helper: the current z translation. */
	public float translationZ() {
		return stack.getLast()[5];
	}
}
