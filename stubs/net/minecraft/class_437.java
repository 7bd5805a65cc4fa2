// Stand-in for Minecraft 1.21.1 (host): Screen (class_437): children, drawables, init at a size, Escape closes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 {
	/** title */
	protected final class_2561 field_22785;
	/** client */
	protected class_310 field_22787;
	/** textRenderer */
	protected class_327 field_22793;
	/** width */
	public int field_22789;
	/** height */
	public int field_22790;

	private final List<class_364> children = new ArrayList<>();
	private final List<class_4068> drawables = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	/** getTitle() */
	public class_2561 method_25440() {
		return field_22785;
	}

	/** init(client, width, height): sets the client, font and size, drops the old widgets and runs init(). */
	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		method_37067();
		method_25395(null);
		method_25426();
	}

	/** init(): adds the widgets. */
	protected void method_25426() {
	}

	/** render: the background, then every drawable child in the order added. */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context, mouseX, mouseY, delta);
		for (class_4068 drawable : List.copyOf(drawables)) {
			drawable.method_25394(context, mouseX, mouseY, delta);
		}
	}

	/** renderBackground: dims the whole screen. */
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(0, 0, field_22789, field_22790, 0x80000000);
	}

	/** tick() */
	public void method_25393() {
	}

	/** close(): back to no screen. */
	public void method_25419() {
		field_22787.method_1507(null);
	}

	/** shouldCloseOnEsc() */
	public boolean method_25422() {
		return true;
	}

	/** removed(): called when another screen replaces this one. */
	public void method_25432() {
	}

	/** keyPressed: Escape (256) closes, other keys go to the focused child. */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256 && method_25422()) {
			method_25419();
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public List<? extends class_364> method_25396() {
		return children;
	}

	/** addDrawableChild: drawn, takes input, selectable. */
	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		drawables.add(child);
		children.add(child);
		return child;
	}

	/** addSelectableChild: takes input, not drawn. */
	protected <T extends class_364 & class_6379> T method_25429(T child) {
		children.add(child);
		return child;
	}

	/** clearChildren() */
	protected void method_37067() {
		drawables.clear();
		children.clear();
	}
}
