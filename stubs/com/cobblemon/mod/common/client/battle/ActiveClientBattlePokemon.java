// Stand-in for Cobblemon 1.7 (host): one active slot of an actor, with its battle tile's position.
package com.cobblemon.mod.common.client.battle;

public class ActiveClientBattlePokemon {
	/** Tile slide speed in pixels per tick. */
	private static final float SLIDE_SPEED = 12f;

	private final ClientBattleActor actor;
	private ClientBattlePokemon battlePokemon;
	private float invisibleX;
	private float xDisplacement;

	public ActiveClientBattlePokemon(ClientBattleActor actor, ClientBattlePokemon battlePokemon) {
		this.actor = actor;
		this.battlePokemon = battlePokemon;
	}

	public ClientBattleActor getActor() {
		return actor;
	}

	public String getActorShowdownId() {
		return actor.getShowdownId();
	}

	/** null while the slot is empty. */
	public ClientBattlePokemon getBattlePokemon() {
		return battlePokemon;
	}

	public void setBattlePokemon(ClientBattlePokemon battlePokemon) {
		this.battlePokemon = battlePokemon;
		if (battlePokemon != null) battlePokemon.setActor(actor);
	}

	public void setInvisibleX(float invisibleX) {
		this.invisibleX = invisibleX;
	}

	public float getXDisplacement() {
		return xDisplacement;
	}

	public void setXDisplacement(float xDisplacement) {
		this.xDisplacement = xDisplacement;
	}

	/** While the slot is empty the tile slides toward its hidden position. */
	public void animate(float deltaTicks) {
		if (battlePokemon != null) return;
		float step = SLIDE_SPEED * deltaTicks;
		float gap = invisibleX - xDisplacement;
		xDisplacement += Math.max(-step, Math.min(step, gap));
	}
}
