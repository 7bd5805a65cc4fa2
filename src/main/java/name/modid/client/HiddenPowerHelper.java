package name.modid.client;

import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.HiddenPowerUtil;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

public final class HiddenPowerHelper {
    private HiddenPowerHelper() {
    }

    
    public static boolean isHiddenPower(MoveTemplate t) {
        try {
            return t != null
                && t.getName().toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z]", "").equals("hiddenpower");
        } catch (Throwable ignored) {}
        return false;
    }

    
    // Move context used by resolve() when no explicit context is passed.
    public static final ThreadLocal<Object> CTX = new ThreadLocal<>();

    
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    
    // Ability type-conversion. Pixilate/Aerilate/Refrigerate/Galvanize/Dragonize
    // turn the user's Normal-type moves into that type, except for these moves.
    private static final Set<String> ATE_EXEMPT = Set.of(
        "judgment", "multiattack", "naturalgift", "revelationdance", "technoblast",
        "terrainpulse", "weatherball");

    public static String ateType(String ability) {
        return switch (norm(ability)) {
            case "pixilate"     -> "fairy";
            case "aerilate"     -> "flying";
            case "refrigerate"  -> "ice";
            case "galvanize"    -> "electric";
            case "dragonize"    -> "dragon";
            default             -> null;
        };
    }

    
    // The type a move takes after ability conversion, or null for no change.
    // Normalize makes every move Normal-type (minus a few exemptions);
    // Pixilate-likes only convert Normal moves into their type.
    private static final Set<String> NORMALIZE_EXEMPT = Set.of(
        "judgment", "multiattack", "naturalgift", "revelationdance", "struggle",
        "technoblast", "terrainpulse", "weatherball", "hiddenpower");

    public static String abilityConvertedType(String moveId, String baseTypeName, String ability) {
        String id = norm(moveId), ab = norm(ability);
        if (ab.equals("normalize")) return NORMALIZE_EXEMPT.contains(id) ? null : "normal";
        String ate = ateType(ab);
        if (ate != null && "normal".equals(norm(baseTypeName)) && !ATE_EXEMPT.contains(id)) return ate;
        return null;
    }

    // Power multiplier for a move whose type the ability converts (1.2), else 1.0.
    public static double typeChangeBoost(MoveTemplate t, String ability) {
        try {
            if (t == null || BuildInference.isStatus(t)) return 1.0;
            String base = baseType(t, null).getName();
            return abilityConvertedType(t.getName(), base, ability) != null ? 1.2 : 1.0;
        } catch (Throwable ignored) {}
        return 1.0;
    }

    
    // Base power for calcs. For variable-power moves of the player's active
    // Pokemon, the top of MovePower's player range; otherwise rawPower.
    public static double power(MoveTemplate t, Object ctx) {
        double raw = rawPower(t, ctx);
        try {
            if (t == null || !MovePower.isVariable(t.getName())) return raw;
            if (!isActiveMine(ctx)) return raw;
            double[] range = MovePower.playerPowerRange(t);
            return range[1];
        } catch (Throwable ignored) {}
        return raw;
    }

    
    // True when the context resolves to the player's active Pokemon. Compared by
    // UUID, since a party cache can hold copies of the same Pokemon.
    static boolean isActiveMine(Object ctx) {
        try {
            Pokemon p = resolve(ctx);
            ClientBattlePokemon mine = MoveInsights.activeMine();
            Pokemon party = mine != null ? PartyInfoSideRenderer
                .findPartyPokemonForBattlePokemon(mine) : null;
            return p != null && party != null && party.getUuid().equals(p.getUuid());
        } catch (Throwable ignored) { return false; }
    }

    
    public static double rawPower(MoveTemplate t, Object ctx) {
        if (t == null) return 0;
        String id = norm(t.getName());
        if (id.equals("return") || id.equals("frustration")) {
            int f = -1;
            try {
                Pokemon p = resolve(ctx);
                if (p != null) f = p.getFriendship();
            } catch (Throwable ignored) {}
            return friendshipPower(id, f);
        }
        return t.getPower();
    }

    
    // Return/Frustration power from friendship (0-255); a negative friendship means
    // unknown and gives the maximum power. -1 for any other move.
    public static double friendshipPower(String moveId, int friendship) {
        String id = norm(moveId);
        if (id.equals("return")) {
            int f = friendship < 0 ? 255 : Math.min(255, friendship);
            return Math.max(1, (int) (f * 10 / 25.0));
        }
        if (id.equals("frustration")) {
            int f = friendship < 0 ? 0 : Math.min(255, friendship);
            return Math.max(1, (int) ((255 - f) * 10 / 25.0));
        }
        return -1;
    }

    
    // Power for an opponent's move: Return/Frustration at unknown friendship
    // (their maximum); the template power for everything else.
    public static double opponentPower(MoveTemplate t) {
        double p = t == null ? 0 : friendshipPower(t.getName(), -1);
        return p > 0 ? p : (t == null ? 0 : t.getPower());
    }

    
    // The player Pokemon's effective ability: a tracked temporary ability or a
    // battle-form override while it is the active Pokemon, else its own ability.
    // Normalized id; "" when unknowable.
    public static String playerAbility(Pokemon p) {
        if (p == null) return "";
        try {
            ClientBattlePokemon mine = MoveInsights.activeMine();
            if (mine != null) {
                Pokemon party = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(mine);
                if (party != null && party.getUuid().equals(p.getUuid())) {
                    // Temporarily changed ability (Trace, Skill Swap, ...).
                    ItemAbilityTracker.State st =
                        ItemAbilityTracker.get("player", mine);
                    if (st != null && st.abilityTemporary && st.abilityId != null)
                        return norm(st.abilityId);
                    AbilityTemplate o =
                        FormAbilityHelper.battleFormAbilityOverride(p, mine);
                    if (o != null) return norm(o.getName());
                }
            }
        } catch (Throwable ignored) {}
        try { return norm(p.getAbility().getName()); } catch (Throwable ignored) {}
        return "";
    }

    
    // Ability for an attacker — the player's via playerAbility(); otherwise the
    // given fallback.
    public static String attackerAbility(Object ctx, String fallback) {
        try {
            Pokemon p = resolve(ctx);
            if (p != null) {
                String ab = playerAbility(p);
                if (!ab.isEmpty()) return ab;
            }
        } catch (Throwable ignored) {}
        return fallback == null ? "" : fallback;
    }

    
    // Effective (possibly ability-converted) type for a move.
    public static ElementalType effective(MoveTemplate t) {
        return effective(t, null);
    }

    public static ElementalType effective(MoveTemplate t, Object ctx) {
        ElementalType base = baseType(t, ctx);
        try {
            if (t == null || BuildInference.isStatus(t)) return base;
            Pokemon p = resolve(ctx);
            if (p == null) return base; // no resolvable Pokemon — unknown ability
            String converted = abilityConvertedType(t.getName(), base.getName(),
                playerAbility(p));
            if (converted == null) return base;
            ElementalType ct = ElementalTypes.get(converted);
            return ct != null ? ct : base;
        } catch (Throwable ignored) {}
        return base;
    }

    
    // The move's type for the context Pokemon — Hidden Power derived per user,
    // variable moves and Raging Bull/Revelation Dance/Aura Wheel via
    // MovePower's type override.
    public static ElementalType baseType(MoveTemplate t, Object ctx) {
        if (t == null) return ElementalTypes.NORMAL;
        if (!isHiddenPower(t)) {
            try {
                if (MovePower.isVariable(t.getName())
                    || "ragingbull".equals(norm(t.getName()))
                    || "revelationdance".equals(norm(t.getName()))
                    || "aurawheel".equals(norm(t.getName()))) {
                    String override = MovePower
                        .playerTypeOverride(t, resolve(ctx));
                    if (override != null) {
                        ElementalType ot = ElementalTypes.get(override);
                        if (ot != null) return ot;
                    }
                }
            } catch (Throwable ignored) {}
            return t.getElementalType();
        }
        try {
            Pokemon p = resolve(ctx);
            if (p != null) {
                ElementalType derived = HiddenPowerUtil.getHiddenPowerType(p);
                if (derived != null) return derived;
            }
        } catch (Throwable ignored) {}
        return t.getElementalType();
    }

    
    static Pokemon resolve(Object ctx) {
        if (ctx == null) ctx = CTX.get(); // in-flight fallback
        try {
            if (ctx instanceof Pokemon) return (Pokemon) ctx;
            if (ctx instanceof ClientBattlePokemon) {
                return PartyInfoSideRenderer
                    .findPartyPokemonForBattlePokemon((ClientBattlePokemon) ctx);
            } else if (ctx != null) {
                // Other owners may expose getPokemon().
                Method m = ctx.getClass().getMethod("getPokemon");
                Object o = m.invoke(ctx);
                if (o instanceof Pokemon) return (Pokemon) o;
            }
        } catch (Throwable ignored) {}
        // Last resort: the player's active Pokemon.
        try {
            ClientBattlePokemon mine = MoveInsights.activeMine();
            return mine != null ? PartyInfoSideRenderer
                .findPartyPokemonForBattlePokemon(mine) : null;
        } catch (Throwable ignored) {}
        return null;
    }
}
