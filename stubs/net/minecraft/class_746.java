// Stand-in for Minecraft 1.21.1 (host): ClientPlayerEntity (class_746), flattened: name, UUID and game profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class class_746 {
	private final GameProfile profile;

	public class_746(GameProfile profile) {
		this.profile = profile;
	}

	/** getName(): the profile name. */
	public class_2561 method_5477() {
		return class_2561.method_43470(profile.getName());
	}

	/** getUuid() */
	public UUID method_5667() {
		return profile.getId();
	}

	/** getGameProfile() */
	public GameProfile method_7334() {
		return profile;
	}

	/** Stand-in record: the messages sent to this player's chat, in order. */
	public final java.util.List<class_2561> chat = new java.util.ArrayList<>();

	/** sendMessage(Text, overlay): into chat, or over the hotbar (not kept) when overlay. */
	public void method_7353(class_2561 message, boolean overlay) {
		if (!overlay) {
			chat.add(message);
		}
	}
}
