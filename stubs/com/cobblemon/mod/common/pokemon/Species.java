// Stand-in for Cobblemon 1.7 (host): a species with its base stats, forms, evolutions and level-up moves.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.pokemon.evolution.Evolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

public class Species {
	private final class_2960 resourceIdentifier;
	private final String name;
	private final Map<Stat, Integer> baseStats;
	private final FormData standardForm;
	private final List<FormData> forms = new ArrayList<>();
	private final Set<Evolution> evolutions = new LinkedHashSet<>();
	private final NavigableMap<Integer, List<String>> levelUpMoves = new TreeMap<>();

	/** A species in the cobblemon namespace, e.g. new Species("Charizard", stats) is cobblemon:charizard. */
	public Species(String name, Map<Stat, Integer> baseStats) {
		this(class_2960.method_60655("cobblemon", name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")), name, baseStats);
	}

	public Species(class_2960 resourceIdentifier, String name, Map<Stat, Integer> baseStats) {
		this.resourceIdentifier = resourceIdentifier;
		this.name = name;
		this.baseStats = new HashMap<>(baseStats);
		this.standardForm = new FormData("Normal", Map.of());
		addForm(standardForm);
	}

	public class_2960 getResourceIdentifier() {
		return resourceIdentifier;
	}

	/** The English name, e.g. "Charizard". */
	public String getName() {
		return name;
	}

	public class_5250 getTranslatedName() {
		return class_2561.method_43471(resourceIdentifier.method_12836() + ".species." + resourceIdentifier.method_12832() + ".name");
	}

	/** Lower-case letters and digits of the name, prefixed by the namespace outside cobblemon. */
	public String showdownId() {
		String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		String ns = resourceIdentifier.method_12836();
		return "cobblemon".equals(ns) ? id : ns + id;
	}

	public Map<Stat, Integer> getBaseStats() {
		return Collections.unmodifiableMap(baseStats);
	}

	public FormData getStandardForm() {
		return standardForm;
	}

	public List<FormData> getForms() {
		return Collections.unmodifiableList(forms);
	}

	/** The last form whose aspects are all in {@code aspects}; the standard form when none is. */
	public FormData getForm(Set<String> aspects) {
		FormData found = standardForm;
		for (FormData f : forms) {
			if (!f.getAspects().isEmpty() && aspects != null && aspects.containsAll(f.getAspects())) found = f;
		}
		return found;
	}

	/** Adds a form (e.g. "Mega-X") to this species. */
	public void addForm(FormData form) {
		form.setSpecies(this);
		forms.add(form);
	}

	public Set<Evolution> getEvolutions() {
		return evolutions;
	}

	/** Moves learned by level up, in learn order. */
	public void addLevelUpMove(int level, String moveId) {
		levelUpMoves.computeIfAbsent(level, l -> new ArrayList<>()).add(moveId);
	}

	public NavigableMap<Integer, List<String>> getLevelUpMoves() {
		return Collections.unmodifiableNavigableMap(levelUpMoves);
	}

	@Override
	public String toString() {
		return name;
	}
}
