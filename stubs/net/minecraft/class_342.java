// Stand-in for Minecraft 1.21.1 (host): TextFieldWidget (class_342): typed characters go in at the cursor while it is focused, up to the maximum length.
package net.minecraft;

public class class_342 extends class_339 {
	private final class_327 textRenderer;
	private String text = "";
	private int maxLength = 32;
	private boolean focusUnlocked = true;
	private int cursor;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
		this.textRenderer = textRenderer;
	}

	/** setMaxLength(int): cuts the current text when longer. */
	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
			cursor = Math.min(cursor, text.length());
		}
	}

	/** setText(String): cut to the maximum length; the cursor goes to the end. */
	public void method_1852(String text) {
		this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
		this.cursor = this.text.length();
	}

	/** getText() */
	public String method_1882() {
		return text;
	}

	/** setFocusUnlocked(boolean): when false, the field does not give its focus up. */
	public void method_1856(boolean focusUnlocked) {
		this.focusUnlocked = focusUnlocked;
	}

	/** write(String): inserts at the cursor what fits under the maximum length. */
	public void method_1867(String insert) {
		StringBuilder allowed = new StringBuilder();
		for (char c : insert.toCharArray()) {
			if (validChar(c)) {
				allowed.append(c);
			}
		}
		int room = maxLength - text.length();
		String part = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
		text = text.substring(0, cursor) + part + text.substring(cursor);
		cursor += part.length();
	}

	private static boolean validChar(char c) {
		return c != '\u00a7' && c >= ' ' && c != 127;
	}

	/** isActive(): visible and focused. */
	public boolean method_20315() {
		return field_22764 && method_25370();
	}

	@Override
	public void method_25365(boolean focused) {
		if (focusUnlocked || focused) {
			super.method_25365(focused);
		}
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (!method_20315()) {
			return false;
		}
		if (validChar(chr)) {
			method_1867(Character.toString(chr));
			return true;
		}
		return false;
	}

	/** Backspace, Delete, arrows, Home and End while active. */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!method_20315()) {
			return false;
		}
		switch (keyCode) {
			case 259 -> {
				if (cursor > 0) {
					text = text.substring(0, cursor - 1) + text.substring(cursor);
					cursor--;
				}
			}
			case 261 -> {
				if (cursor < text.length()) {
					text = text.substring(0, cursor) + text.substring(cursor + 1);
				}
			}
			case 262 -> cursor = Math.min(text.length(), cursor + 1);
			case 263 -> cursor = Math.max(0, cursor - 1);
			case 268 -> cursor = 0;
			case 269 -> cursor = text.length();
			default -> {
				return false;
			}
		}
		return true;
	}

	/** A click puts the cursor at the clicked character. */
	@Override
	public void method_25348(double mouseX, double mouseY) {
		int offset = (int) mouseX - method_46426() - 4;
		int position = 0;
		int width = 0;
		while (position < text.length() && width + textRenderer.charWidth(text.charAt(position)) / 2 <= offset) {
			width += textRenderer.charWidth(text.charAt(position));
			position++;
		}
		cursor = position;
	}

	/** renderWidget: border, background and the text. */
	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
		context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
		context.method_51433(textRenderer, text, x + 4, y + (field_22759 - 8) / 2, 0xFFE0E0E0, true);
	}
}
