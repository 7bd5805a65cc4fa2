// Stand-in for Cobblemon 1.7 (host): one evolution of a species (the project only asks whether a form has any).
package com.cobblemon.mod.common.pokemon.evolution;

public class Evolution {
}
