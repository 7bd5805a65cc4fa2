// Stand-in for Minecraft 1.21.1 (host): EntryListWidget (class_350) and its Entry (class_351): rows of itemHeight, scrolled; clicks go to the row under the mouse.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rows start 4 below the top with no header height, which the real list adds to row positions and
 * to the content height. The scrollbar also cannot be grabbed and dragged here, unlike in the real
 * list.
 */
public abstract class class_350<E extends class_350.class_351<E>> extends class_339 implements class_4069 {
	/** client */
	protected final class_310 field_22740;
	/** itemHeight */
	protected final int field_22741;
	private final List<E> children = new ArrayList<>();
	private double scrollAmount;
	private E focused;
	private boolean dragging;

	public class_350(class_310 client, int width, int height, int y, int itemHeight) {
		super(0, y, width, height, class_2561.method_43473());
		this.field_22740 = client;
		this.field_22741 = itemHeight;
	}

	@Override
	public List<E> method_25396() {
		return children;
	}

	/** addEntry(entry): appended; returns its index. */
	protected int method_25321(E entry) {
		children.add(entry);
		entry.list = this;
		return children.size() - 1;
	}

	/** getRowWidth() */
	public int method_25322() {
		return 220;
	}

	/** getRowLeft(): rows centred in the list. */
	public int method_25342() {
		return method_46426() + field_22758 / 2 - method_25322() / 2 + 2;
	}

	/** getScrollbarX() */
	protected int method_25329() {
		return method_25342() + method_25322() + 6;
	}

	/** getRowTop(index) */
	protected int method_25337(int index) {
		return method_46427() + 4 - (int) scrollAmount + index * field_22741;
	}

	/** getMaxPosition(): the height of all rows. */
	protected int method_25317() {
		return children.size() * field_22741;
	}

	/** getMaxScroll() */
	public int method_25331() {
		return Math.max(0, method_25317() - (field_22759 - 4));
	}

	/** getScrollAmount() */
	public double method_25341() {
		return scrollAmount;
	}

	/** setScrollAmount(amount): kept within 0..getMaxScroll(). */
	public void method_25307(double amount) {
		scrollAmount = Math.max(0, Math.min(amount, method_25331()));
	}

	/** getEntryAtPosition(x, y): the row under the point, or null. */
	protected E method_25308(double x, double y) {
		if (!method_25405(x, y) || x < method_25342() || x >= method_25342() + method_25322()) {
			return null;
		}
		int offset = (int) Math.floor(y - method_46427()) + (int) scrollAmount - 4;
		int index = offset / field_22741;
		return offset >= 0 && index < children.size() ? children.get(index) : null;
	}

	/** drawMenuListBackground(context) */
	protected void method_57715(class_332 context) {
		context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0x40000000);
	}

	/** drawHeaderAndFooterSeparators(context) */
	protected void method_57713(class_332 context) {
		context.method_25294(method_46426(), method_46427() - 1, method_46426() + field_22758, method_46427(), 0x40FFFFFF);
		context.method_25294(method_46426(), method_46427() + field_22759, method_46426() + field_22758,
				method_46427() + field_22759 + 1, 0x40FFFFFF);
	}

	/** renderWidget: background, the visible rows inside a scissor, separators and the scrollbar. */
	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		E hovered = method_25405(mouseX, mouseY) ? method_25308(mouseX, mouseY) : null;
		method_57715(context);
		int top = method_46427();
		int bottom = top + field_22759;
		context.method_44379(method_46426(), top, method_46426() + field_22758, bottom);
		for (int i = 0; i < children.size(); i++) {
			int rowTop = method_25337(i);
			if (rowTop + field_22741 >= top && rowTop <= bottom) {
				E entry = children.get(i);
				entry.method_25343(context, i, rowTop, method_25342(), method_25322(), field_22741 - 4, mouseX, mouseY,
						Objects.equals(hovered, entry), delta);
			}
		}
		context.method_44380();
		method_57713(context);
		int maxScroll = method_25331();
		if (maxScroll > 0) {
			// The real list also caps the bar at the list height minus 8; here only the lower
			// bound of 32 applies.
			int barHeight = Math.max(32, field_22759 * field_22759 / method_25317());
			int barTop = top + (int) scrollAmount * (field_22759 - barHeight) / maxScroll;
			context.method_25294(method_25329(), barTop, method_25329() + 6, barTop + barHeight, 0xFFA0A0A0);
		}
	}

	/** isMouseOver: inside the list's box. */
	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return mouseX >= method_46426() && mouseX < method_46426() + field_22758 && mouseY >= method_46427()
				&& mouseY < method_46427() + field_22759;
	}

	/** mouseClicked: the row under the mouse gets the click; a row that takes it gets the focus. */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		E entry = method_25308(mouseX, mouseY);
		if (entry != null && entry.method_25402(mouseX, mouseY, button)) {
			method_25395(entry);
			method_25398(true);
			return true;
		}
		// When no row takes the click this returns false, where the real list returns whether its
		// scrollbar was grabbed.
		return false;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0) {
			dragging = false;
		}
		if (focused != null) {
			focused.method_25406(mouseX, mouseY, button);
		}
		return false;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return focused != null && dragging && button == 0
				&& focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	/** mouseScrolled: half a row per scroll step. */
	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		method_25307(scrollAmount - verticalAmount * field_22741 / 2.0);
		return true;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		return focused != null && focused.method_25400(chr, modifiers);
	}

	@Override
	public E method_25399() {
		return focused;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void method_25395(class_364 element) {
		// Focusing a row here only moves the focus; the real list also makes it the selected row.
		focused = class_362.refocus(focused, (E) element);
	}

	@Override
	public boolean method_25397() {
		return dragging;
	}

	@Override
	public void method_25398(boolean dragging) {
		this.dragging = dragging;
	}

	@Override
	public void method_25365(boolean focused) {
		super.method_25365(focused);
		if (!focused) {
			method_25395(null);
		}
	}

	public abstract static class class_351<E extends class_351<E>> implements class_364 {
		class_350<E> list;

		/** render(context, index, y, x, entryWidth, entryHeight, mouseX, mouseY, hovered, tickDelta) */
		public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
				int mouseX, int mouseY, boolean hovered, float tickDelta);

		/** isMouseOver: this is the row of the list under the point. */
		@Override
		public boolean method_25405(double mouseX, double mouseY) {
			return list != null && Objects.equals(list.method_25308(mouseX, mouseY), this);
		}

		@Override
		public void method_25365(boolean focused) {
		}
	}
}
