// Stand-in for Cobblemon 1.7 (host): a slot's new health (flat for the own side, a 0..1 ratio otherwise).
package com.cobblemon.mod.common.net.messages.client.battle;

public class BattleHealthChangePacket {
	private final String pnx;
	private final float newHealth;
	private final Float newMaxHealth;

	/** newMaxHealth may be null when the maximum is unchanged. */
	public BattleHealthChangePacket(String pnx, float newHealth, Float newMaxHealth) {
		this.pnx = pnx;
		this.newHealth = newHealth;
		this.newMaxHealth = newMaxHealth;
	}

	public String getPnx() {
		return pnx;
	}

	public float getNewHealth() {
		return newHealth;
	}

	public Float getNewMaxHealth() {
		return newMaxHealth;
	}
}
