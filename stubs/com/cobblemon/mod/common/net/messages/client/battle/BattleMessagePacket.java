// Stand-in for Cobblemon 1.7 (host): battle log lines from the server, as texts (mostly cobblemon.battle.* translatables).
package com.cobblemon.mod.common.net.messages.client.battle;

import java.util.List;

import net.minecraft.class_2561;

public class BattleMessagePacket {
	private final List<class_2561> messages;

	public BattleMessagePacket(List<class_2561> messages) {
		this.messages = List.copyOf(messages);
	}

	public List<class_2561> getMessages() {
		return messages;
	}
}
