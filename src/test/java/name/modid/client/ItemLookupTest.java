/*
 * Checks that ItemLookup.byDisplayName finds a registered item from a display-style name and
 * returns null when no item matches.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class ItemLookupTest {
	private static class_1792 item(String id) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60654(id), new class_1792());
	}

	@Test
	void itemIsFoundByItsDisplayName() {
		class_1792 scarf = item("cobblemon:choice_scarf");
		item("cobblemon:leftovers");
		// The hyphenated query resolves to the choice_scarf registration, not to leftovers.
		// method_7909 on the result is compared by identity with the registered instance.
		assertSame(scarf, ItemLookup.byDisplayName("choice-scarf").method_7909());
		assertNull(ItemLookup.byDisplayName("Rocky Helmet"));
	}
}
