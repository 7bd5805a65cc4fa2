package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemLookupTest {
	private static class_1792 item(String id) {
		class_2960 key = class_2960.method_60654(id);
		return class_7923.field_41178.method_10250(key)
				? class_7923.field_41178.method_10223(key)
				: class_2378.method_10230(class_7923.field_41178, key, new class_1792());
	}

	/**
	 * The game registers every item before the first lookup, which builds the name table once.
	 * Tests share one JVM and register items late, so the table is dropped before this test.
	 */
	@BeforeEach
	void forgetNameTable() throws Exception {
		Field built = ItemLookup.class.getDeclaredField("built");
		built.setAccessible(true);
		built.setBoolean(null, false);
		Field byName = ItemLookup.class.getDeclaredField("BY_NAME");
		byName.setAccessible(true);
		((Map<?, ?>) byName.get(null)).clear();
	}

	@Test
	void itemIsFoundByItsDisplayName() {
		class_1792 scarf = item("cobblemon:choice_scarf");
		item("cobblemon:leftovers");
		assertSame(scarf, ItemLookup.byDisplayName("choice-scarf").method_7909());
		assertNull(ItemLookup.byDisplayName("Rocky Helmet"));
	}
}
