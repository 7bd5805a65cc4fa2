/*
 * Estimates on the client how much of a defender's HP one use of a move will take, and turns that
 * estimate into styled text. calculatePreview reads attacker and defender snapshots, plus the
 * current weather, terrain and Wonder Room state from BattleMessageSubscriber. It brackets the
 * defender's unknown spread between minimum and maximum IV/EV/nature stats and folds abilities,
 * items, status, weather and terrain into one multiplier. It then runs totalDamageForHits twice: a
 * low roll against the bulkier bound and a full roll against the frailer bound. The result is
 * capped at current HP, converted to percentages and classified into a KO key and colour,
 * optionally replaced by DamageRefiner, and rendered by the two build methods; the static
 * hit-profile table also serves hitRange and hitPowers.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Static-only utility; apart from the hit-profile table built once at class load, it holds no
 * state, and all battle state comes from the context records and BattleMessageSubscriber.
 */
public final class MoveDamagePreviewCalculator {
    /**
     * Lowest random roll: the minimum estimate multiplies each hit by 0.85, while the maximum uses
     * 1.0.
     */
    private static final double LOW_DAMAGE_ROLL = 0.85D;
    /**
     * Peak-percent bounds for the range colour: below 25 uses the low colour, 25 to 49 the medium
     * one, and 50 and up the high one.
     */
    private static final int LOW_PREVIEW_DAMAGE_THRESHOLD = 25;
    private static final int HIGH_PREVIEW_DAMAGE_THRESHOLD = 50;
    private static final int COLOR_PREVIEW_DAMAGE_LOW = 0x55FF55;
    private static final int COLOR_PREVIEW_DAMAGE_MEDIUM = 0xF8D030;
    private static final int COLOR_PREVIEW_DAMAGE_HIGH = 0xFF5555;

    /**
     * Spread bounds used to bracket the defender's unknown stats: the max set (31 IV, 252 EV, 1.1
     * nature) gives the bulkiest defender and the min set the frailest.
     */
    private static final int MIN_IV = 0;
    private static final int MAX_IV = 31;
    private static final int MIN_EV = 0;
    private static final int MAX_EV = 252;
    private static final double MIN_NATURE = 0.9D;
    private static final double MAX_NATURE = 1.1D;

    /**
     * Keyed by normalized move name with no spaces; built once during class initialisation and
     * only read afterwards.
     */
    private static final Map<String, HitProfile> MULTI_HIT_PROFILES = createMultiHitProfiles();

    // Moves that are affected by Strong Jaw / Ironfist.
    private static final Set<String> BITING_MOVES = Set.of(
            "bite", "crunch", "firefang", "icefang", "thunderfang", "poisonfang",
            "psychicfangs", "fishiousrend", "boltbeak", "hyperfang");
    /**
     * Entries must match normalizeKey output, which lowercases and trims but keeps inner spaces
     * and punctuation, so names are stored already squashed together.
     */
    private static final Set<String> PUNCHING_MOVES = Set.of(
            "armthrust", "bulletpunch", "cometpunch", "doubleironbash", "drainpunch",
            "dynamicpunch", "firepunch", "focuspunch", "hammerarm", "icepunch",
            "machpunch", "megapunch", "meteormash", "plasmafists", "poweruppunch",
            "shadowpunch", "skyuppercut", "thunderpunch", "wickedblow", "zipzap");

    private MoveDamagePreviewCalculator() {
    }

    /**
     * Returns null whenever no damage can be shown: a missing input, immunity, a move with no
     * positive power, a non-positive attack stat, missing defender base stats, or a final
     * multiplier of zero or less. Otherwise both returned percentages are at least 0.
     */
    public static DamagePreview calculatePreview(
            AttackContext attacker,
            DefenceContext defender,
            MoveTemplate move,
            float typeEffectiveness,
            float stabMultiplier
    ) {
        if (attacker == null || defender == null || move == null) {
            return null;
        }
        // An effectiveness of 0 means immunity; negative values are treated the same way.
        if (typeEffectiveness <= 0.0F) {
            return null;
        }

        // Power is checked through HiddenPowerHelper, so moves it resolves are judged on that
        // value; zero or less means there is no damage to estimate.
        if (HiddenPowerHelper.power(move, null) <= 0.0D) {
            return null;
        }

        boolean isPhysical = isPhysical(move);
        boolean isBodyPress = "bodypress".equals(normalizeKey(move.getName()));
        int attackStage = 0;
        // Level is floored at 1, so the level factor in calcBaseDamage never drops below 2.
        int attackLevel = Math.max(1, attacker.level());
        int attackStat;
        if (isBodyPress) {
            // Body Press uses the user's defence stat as the attack stat.
            attackStat = attacker.defenceStat();
            attackStage = attacker.defenceStage();
        } else {
            attackStat = isPhysical ? attacker.attackStat() : attacker.specialAttackStat();
            attackStage = isPhysical ? attacker.attackStage() : attacker.specialAttackStage();
        }
        if (attackStat <= 0) {
            return null;
        }
        // Applies the stage multiplier first, then floors. For example, Attack 120 at +1 gives
        // floor(120 × 1.5) = 180. Every later scaling re-floors and keeps the stat at least 1.
        int attackEffectiveStat = Math.max(1, (int) Math.floor(attackStat * statStageMultiplier(attackStage)));

        String attackerAbility = normalizeKey(HiddenPowerHelper.attackerAbility(null, attacker.abilityName()));
        String heldItemId = normalizeKey(attacker.heldItemId());
        // Attack-boosting abilities and Choice items are skipped for Body Press.
        if (!isBodyPress) {
            // The doubling and the 1.5× abilities are exclusive, but Choice Band stacks on either.
            // For example, 180 with Huge Power becomes 360, then floor(360 × 1.5) = 540 with the
            // Band.
            if (isPhysical) {
                // Huge Power / Pure Power doubles the Attack stat before damage is calculated.
                if ("hugepower".equals(attackerAbility) || "purepower".equals(attackerAbility)) {
                    attackEffectiveStat = Math.max(1, attackEffectiveStat * 2);
                } else if ("gorillatactics".equals(attackerAbility) || "hustle".equals(attackerAbility)) {
                    attackEffectiveStat = Math.max(1, (int) Math.floor(attackEffectiveStat * 1.5D));
                }
                if ("choice_band".equals(heldItemId)) {
                    attackEffectiveStat = Math.max(1, (int) Math.floor(attackEffectiveStat * 1.5D));
                }
            } else {
                if ("choice_specs".equals(heldItemId)) {
                    attackEffectiveStat = Math.max(1, (int) Math.floor(attackEffectiveStat * 1.5D));
                }
            }
        }

        // Defeatist halves the effective Attack/Special Attack stat when the attacker is at or below half HP.
        float attackerHpRatioForStat = attacker.hpRatio();
        // The ratio must be above 0, so a ratio of 0 does not trigger this; exactly 0.5 does.
        if ("defeatist".equals(attackerAbility)
                && attackerHpRatioForStat > 0.0F && attackerHpRatioForStat <= 0.5F) {
            attackEffectiveStat = Math.max(1, attackEffectiveStat / 2);
        }

        int defLevel = Math.max(1, defender.level());

        // Wonder Room is read as global battle state, so any active turns swap which defence the
        // move hits.
        boolean wonderRoom = BattleMessageSubscriber.getWonderRoomTurns() > 0;

        // Under Wonder Room the base stat and its stage are swapped together, so the stage always
        // belongs to the stat actually used.
        int defBaseStat = isPhysical ? defender.baseDefence() : defender.baseSpecialDefence();
        int baseStatStage = isPhysical ? defender.defenceStage() : defender.specialDefenceStage();
        if (wonderRoom) {
            defBaseStat = isPhysical ? defender.baseSpecialDefence() : defender.baseDefence();
            baseStatStage = isPhysical ? defender.specialDefenceStage() : defender.defenceStage();
        }
        // Both base stats are needed for the bracket below; without them no preview is produced.
        if (defBaseStat <= 0 || defender.baseHp() <= 0) {
            return null;
        }

        double defStageMultiplier = statStageMultiplier(baseStatStage);
        // The defender's real spread is unknown, so two bounds are built. For example, base 100 at
        // level 50 gives 167 with the max spread and 94 with the min spread, before the stage
        // multiplier.
        double defenceStatUpper = calcNonHpStat(defBaseStat, MAX_IV, MAX_EV, MAX_NATURE, defLevel) * defStageMultiplier;
        double defenceStatLower = calcNonHpStat(defBaseStat, MIN_IV, MIN_EV, MIN_NATURE, defLevel) * defStageMultiplier;
        // Sandstorm boosts Rock-type Special Defence by 50%.
        if (!isPhysical && defender.rockType() && isSandstorm(BattleMessageSubscriber.getCurrentWeather())) {
            defenceStatUpper *= 1.5D;
            defenceStatLower *= 1.5D;
        }
        // Flooring happens after the stage and sandstorm multipliers. Each bound is kept at least
        // 1, so the damage division is always defined.
        int defenceStatMax = Math.max(1, (int) Math.floor(defenceStatUpper));
        int defenceStatMin = Math.max(1, (int) Math.floor(defenceStatLower));

        int defaultMaxHp = calcHpStat(defender.baseHp(), MAX_IV, MAX_EV, defLevel);
        if (defaultMaxHp <= 0) {
            return null;
        }
        // Base 100 at level 50 gives 207 HP with the max spread and 160 with the min spread.
        int defaultMinHp = Math.max(1, calcHpStat(defender.baseHp(), MIN_IV, MIN_EV, defLevel));

        float hpRatio = defender.currentHpRatio();
        // A NaN or infinite ratio falls back to full HP. The clamp then keeps it in 0.001..1, so
        // current HP is never computed as 0.
        if (!Float.isFinite(hpRatio)) {
            hpRatio = 1.0F;
        }
        hpRatio = Math.max(0.001F, Math.min(1.0F, hpRatio));

        // An exact max HP below 10 is treated as unavailable. When it is known, both HP bounds
        // collapse to it, so the min and max percentages share one denominator.
        boolean hasActualMaxHp = defender.actualMaxHp() >= 10.0F;
        int maxHp = hasActualMaxHp ? Math.max(1, Math.round(defender.actualMaxHp())) : defaultMaxHp;
        int minHpFromMax = hasActualMaxHp ? maxHp : defaultMinHp;
        // For example, max HP 207 at ratio 0.5 gives round(103.5) = 104 current HP; the floor of 1
        // keeps the KO tests below meaningful.
        int currentHp = Math.max(1, Math.round((float) maxHp * hpRatio));

        // Negative STAB is clamped to 0, which zeroes the product and leads to a null result
        // further down.
        double stab = Math.max(0.0D, (double) stabMultiplier);
        double typeAndStab = typeEffectiveness * stab;
        double weatherModifier = resolveWeatherModifier(move);
        double typeChangeModifier = HiddenPowerHelper.typeChangeBoost(move, attackerAbility);
        // All damage modifiers fold into this one product. Their order does not matter, because
        // each hit's damage is floored only once, after multiplying by the whole product.
        double finalModifier = typeAndStab * weatherModifier * typeChangeModifier;

        finalModifier *= resolveTerrainModifier(move, attacker.grounded(), defender.grounded());

        // Burn halves physical move damage (Guts: attacker's physical moves deal 1.5× instead).
        if (isPhysical && !isBodyPress && isBurned(attacker.statusId())) {
            if ("guts".equals(attackerAbility)) {
                finalModifier *= 1.5D;
            } else {
                finalModifier *= 0.5D;
            }
        }

        // Index 0 is the lower power and index 1 the upper; both are floored to whole numbers.
        double[] powerRange = MovePower.playerPowerRange(move);
        double inPowerMax = powerRange[1];
        double inPowerMin = powerRange[0];
        int maxPower = (int) Math.floor(inPowerMax);
        int minPower = (int) Math.floor(inPowerMin);
        // Facade doubles its power when the attacker is statused (burned, paralyzed, etc.).
        if ("facade".equals(normalizeKey(move.getName())) && isStatused(attacker.statusId())) {
            // A fixed 140 overrides both ends of the power range, whatever MovePower returned.
            maxPower = 140;
            minPower = 140;
        }

        // Keeps minPower in 1..maxPower. For example, a 0..0 range gives minPower 1 while maxPower
        // stays 0; totalDamageForHits then counts 1 per hit, because calcBaseDamage returns 0 for
        // zero power.
        minPower = Math.max(1, Math.min(minPower, maxPower));

        // Technician: 1.5× base power for moves with 60 BP or less.
        if ("technician".equals(attackerAbility) && maxPower > 0 && maxPower <= 60) {
            finalModifier *= 1.5D;
        }

        // Adaptability: same-type attack bonus goes from 1.5× to 2.0×.
        if ("adaptability".equals(attackerAbility) && stabMultiplier > 1.0F && stabMultiplier < 2.0F) {
            finalModifier *= 2.0D / stabMultiplier;
        }

        // The effective type comes from HiddenPowerHelper, so the type-dependent boosts below see
        // the resolved type rather than only the template's listed type.
        String moveTypeKey = normalizeKey(HiddenPowerHelper.effective(move).getName());
        // Type-boost abilities: 1.5× to matching move type.
        if ("transistor".equals(attackerAbility) && "electric".equals(moveTypeKey)) {
            finalModifier *= 1.5D;
        } else if ("dragonsmaw".equals(attackerAbility) && "dragon".equals(moveTypeKey)) {
            finalModifier *= 1.5D;
        }

        // Neuroforce: 1.25× on super-effective hits.
        if ("neuroforce".equals(attackerAbility) && typeEffectiveness > 1.0F) {
            finalModifier *= 1.25D;
        }

        // Strong Jaw: 1.5× on biting moves.
        if ("strongjaw".equals(attackerAbility) && isBitingMove(normalizeKey(move.getName()))) {
            finalModifier *= 1.5D;
        }

        // Ironfist: 1.2× on punching moves.
        if ("ironfist".equals(attackerAbility) && isPunchingMove(normalizeKey(move.getName()))) {
            finalModifier *= 1.2D;
        }

        // Quark Drive (Electric Terrain) / Protosynthesis (Sun/Harsh Sunlight): 1.3× when the
        // stat used for the attack is the attacker's highest.
        if ("quarkdrive".equals(attackerAbility) || "protosynthesis".equals(attackerAbility)) {
            // Terrain and weather are matched by substring here, unlike the exact names in
            // resolveWeatherModifier and resolveTerrainModifier.
            boolean conditionMet = false;
            if ("quarkdrive".equals(attackerAbility)) {
                conditionMet = normalizeKey(BattleMessageSubscriber.getCurrentTerrain()).contains("electric");
            } else {
                String weather = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
                conditionMet = weather.contains("sun") || weather.contains("harsh");
            }
            if (conditionMet) {
                // Compares raw stats without stages or items. Ties count as highest, so Attack
                // equal to Special Attack still qualifies for a physical move.
                int atk = attacker.attackStat();
                int spa = attacker.specialAttackStat();
                int def = attacker.defenceStat();
                if (isBodyPress) {
                    // Body Press uses Defence as effective attack.
                    if (def >= atk && def >= spa) {
                        finalModifier *= 1.3D;
                    }
                } else if (isPhysical) {
                    if (atk >= spa && atk >= def) {
                        finalModifier *= 1.3D;
                    }
                } else {
                    // The special branch compares against Attack and Defence.
                    if (spa >= atk && spa >= def) {
                        finalModifier *= 1.3D;
                    }
                }
            }
        }

        // Solar Power: 1.5× on special moves in Sun/Harsh Sunlight.
        if ("solarpower".equals(attackerAbility) && !isPhysical) {
            // Same substring match as Protosynthesis: any weather name containing sun or harsh
            // counts.
            String weather = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
            if (weather.contains("sun") || weather.contains("harsh")) {
                finalModifier *= 1.5D;
            }
        }

        // Sand Force: 1.3× on rock/ground/steel moves in sandstorm.
        if ("sandforce".equals(attackerAbility) && isSandstorm(BattleMessageSubscriber.getCurrentWeather())) {
            if ("rock".equals(moveTypeKey) || "ground".equals(moveTypeKey) || "steel".equals(moveTypeKey)) {
                finalModifier *= 1.3D;
            }
        }

        // Low-HP type-strength abilities: 1.5× on matching move type when HP ≤ 1/3.
        float attackerHpRatio = attacker.hpRatio();
        // The ratio must be above 0 and at most 1/3; for example, 0.33 qualifies and 0.34 does
        // not.
        if (attackerHpRatio > 0.0F && attackerHpRatio <= 1.0F / 3.0F) {
            // Any other ability yields false, so only the four listed abilities can trigger this
            // boost.
            boolean lowHpBoost = switch (attackerAbility) {
                case "overgrow" -> "grass".equals(moveTypeKey);
                case "blaze" -> "fire".equals(moveTypeKey);
                case "torrent" -> "water".equals(moveTypeKey);
                case "swarm" -> "bug".equals(moveTypeKey);
                default -> false;
            };
            if (lowHpBoost) {
                finalModifier *= 1.5D;
            }
        }

        // Item effects come last. If the product ends at 0 or below, for instance from a zero
        // STAB, no preview is produced.
        finalModifier *= resolveItemDamageModifier(heldItemId, isPhysical, typeEffectiveness, move);
        if (finalModifier <= 0.0D) {
            return null;
        }

        // Moves not in the table get a single-hit profile built on the spot, with the floored
        // power range as each bound's power. Table moves use their stored powers for both bounds.
        HitProfile hitProfile = MULTI_HIT_PROFILES.get(normalizeKey(move.getName()));
        int[] minHitPowers;
        if (hitProfile == null) {
            hitProfile = new HitProfile(1, 1, new int[]{maxPower});
            minHitPowers = new int[]{minPower};
        } else {
            minHitPowers = hitProfile.hitPowers();
        }

        // The minimum pairs the low roll with the bulkiest defence and fewest hits; the maximum
        // pairs a full roll with the frailest defence and most hits. For example, level 50, power
        // 80, attack 150, defence 100 and modifier 1.5 give base 54, then 68 at the low roll and
        // 81 at full.
        int minRangeDamage = totalDamageForHits(attackLevel, attackEffectiveStat, defenceStatMax, finalModifier, LOW_DAMAGE_ROLL,
                hitProfile.minHits(), minHitPowers, minPower);
        int maxRangeDamage = totalDamageForHits(attackLevel, attackEffectiveStat, defenceStatMin, finalModifier, 1.0D,
                hitProfile.maxHits(), hitProfile.hitPowers(), maxPower);

        // Damage above current HP is capped, so the percentages and KO tests never exceed what can
        // actually be lost.
        minRangeDamage = Math.min(minRangeDamage, currentHp);
        maxRangeDamage = Math.min(maxRangeDamage, currentHp);

        // Percentages are rounded to the nearest value; damage that reaches current HP rounds up.
        int minPercent = Math.max(0, minRangeDamage == currentHp
                ? (int) Math.ceil(minRangeDamage * 100.0D / maxHp)
                : (int) Math.round(minRangeDamage * 100.0D / maxHp));
        // The maximum divides by the smaller HP bound. For example, 68 damage against 207 HP
        // rounds to 33%, while capped damage of 104 against 207 rounds up from 50.2 to 51%.
        int maxPercent = Math.max(0, maxRangeDamage == currentHp
                ? (int) Math.ceil(maxRangeDamage * 100.0D / minHpFromMax)
                : (int) Math.round(maxRangeDamage * 100.0D / minHpFromMax));

        final String koTextKey;
        final int koColor;
        // Because damage was capped at current HP, the first two checks only pass on equality. A
        // minimum reaching current HP is a guaranteed KO and a maximum reaching it a possible one;
        // the third case holds when twice the maximum reaches it.
        if (minRangeDamage >= currentHp) {
            koTextKey = "move.battleinfo.ko.one_hit";
            koColor = 0xFFFF5555;
        } else if (maxRangeDamage >= currentHp) {
            koTextKey = "move.battleinfo.ko.possible";
            koColor = 0xFFFFAA00;
        } else if (maxRangeDamage * 2 >= currentHp) {
            koTextKey = "move.battleinfo.ko.two_hit_range";
            koColor = 0xFFF8D030;
        } else {
            koTextKey = "move.battleinfo.ko.unlikely";
            koColor = 0xFF888888;
        }

        // Optional refined preview; falls back to the basic estimate when it yields no result.
        if (ExtrasPlusConfig.get().refinedDamagePreview) {
            // The refiner gets the same attack side and multiplier, plus the defender snapshot and
            // the basic percentages. Only its percentages and KO text replace the basic ones; hit
            // counts always come from the profile.
            DamageRefiner.Result refined = DamageRefiner.refine(new DamageRefiner.Input(
                    attackLevel,
                    attackEffectiveStat,
                    finalModifier,
                    hitProfile.minHits(),
                    hitProfile.maxHits(),
                    hitProfile.hitPowers(),
                    maxPower,
                    isPhysical,
                    wonderRoom,
                    baseStatStage,
                    defender,
                    move,
                    typeEffectiveness,
                    attacker.abilityName(),
                    minPercent,
                    maxPercent
            ));
            if (refined != null) {
                return new DamagePreview(
                        refined.minPercent(), refined.maxPercent(),
                        refined.koKey(), refined.koColor(),
                        hitProfile.minHits(), hitProfile.maxHits()
                );
            }
        }

        return new DamagePreview(
                minPercent,
                maxPercent,
                koTextKey,
                koColor,
                hitProfile.minHits(),
                hitProfile.maxHits()
        );
    }

    /**
     * Returns null for a null preview. Otherwise it builds a separator and sword symbol, the
     * percent range in its range colour, an optional hit suffix, another separator, and the text
     * built from koTextKey in the KO colour.
     */
    public static class_5250 buildInlineComponent(DamagePreview preview) {
        if (preview == null) {
            return null;
        }

        class_5250 rich = class_2561.method_43470(" | \u2694 ").method_27692(class_124.field_1068);
        rich.method_10852(class_2561.method_43470(preview.percentRangeText()).method_27694(style -> style.method_36139(getPreviewRangeColor(preview))));

        String hitSuffix = preview.hitSuffix();
        if (!hitSuffix.isEmpty()) {
            rich.method_10852(class_2561.method_43470(" " + hitSuffix).method_27692(class_124.field_1080));
        }

        rich.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1068));
        rich.method_10852(class_2561.method_43471(preview.koTextKey()).method_27694(style -> style.method_36139(preview.koColor())));
        return rich;
    }

    /**
     * Same layout as the inline form without the leading separator. When showTarget is set and the
     * name is non-blank, a vs label and the target name are inserted before the KO text.
     */
    public static class_5250 buildSwitchSummaryComponent(String targetName, DamagePreview preview, boolean showTarget) {
        if (preview == null) {
            return null;
        }

        class_5250 rich = class_2561.method_43470("\u2694 ").method_27692(class_124.field_1068);
        rich.method_10852(class_2561.method_43470(preview.percentRangeText()).method_27694(style -> style.method_36139(getPreviewRangeColor(preview))));

        String hitSuffix = preview.hitSuffix();
        if (!hitSuffix.isEmpty()) {
            rich.method_10852(class_2561.method_43470(" " + hitSuffix).method_27692(class_124.field_1080));
        }

        if (showTarget && targetName != null && !targetName.isBlank()) {
            rich.method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1063));
            rich.method_10852(class_2561.method_43471("move.battleinfo.preview.vs").method_27692(class_124.field_1063));
            rich.method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1063));
            rich.method_10852(class_2561.method_43470(targetName).method_27692(class_124.field_1068));
        }

        rich.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063));
        rich.method_10852(class_2561.method_43471(preview.koTextKey()).method_27694(style -> style.method_36139(preview.koColor())));
        return rich;
    }

    /**
     * Colours by the larger of the two percents; for example, 20–30% falls in the medium band
     * because 30 is at least 25. A null preview gets 0xFFFFFF.
     */
    private static int getPreviewRangeColor(DamagePreview preview) {
        if (preview == null) {
            return 0xFFFFFF;
        }

        int peakPercent = Math.max(preview.minPercent(), preview.maxPercent());
        if (peakPercent < LOW_PREVIEW_DAMAGE_THRESHOLD) {
            return COLOR_PREVIEW_DAMAGE_LOW;
        }
        if (peakPercent < HIGH_PREVIEW_DAMAGE_THRESHOLD) {
            return COLOR_PREVIEW_DAMAGE_MEDIUM;
        }
        return COLOR_PREVIEW_DAMAGE_HIGH;
    }

    /**
     * Any category not named physical (compared case-insensitively), including a missing category,
     * is treated as special.
     */
    private static boolean isPhysical(MoveTemplate move) {
        return move != null
                && move.getDamageCategory() != null
                && "physical".equalsIgnoreCase(move.getDamageCategory().getName());
    }

    /**
     * Weather is matched on exact normalized names, and only Fire and Water moves change, by 1.5
     * or 0.5.
     */
    private static double resolveWeatherModifier(MoveTemplate move) {
        String moveType = normalizeKey(HiddenPowerHelper.effective(move).getName());
        String weather = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
        return switch (weather) {
            case "sun", "harsh sunlight" -> switch (moveType) {
                case "fire" -> 1.5D;
                case "water" -> 0.5D;
                default -> 1.0D;
            };
            case "rain", "heavy rain" -> switch (moveType) {
                case "water" -> 1.5D;
                case "fire" -> 0.5D;
                default -> 1.0D;
            };
            default -> 1.0D;
        };
    }

    /**
     * The Electric, Grassy and Psychic boosts need a grounded attacker and the Misty halving a
     * grounded defender. The Grassy halving of the three ground-shaking moves applies whatever the
     * grounding.
     */
    private static double resolveTerrainModifier(MoveTemplate move, boolean attackerGrounded, boolean defenderGrounded) {
        String terrain = normalizeKey(BattleMessageSubscriber.getCurrentTerrain());
        String moveType = normalizeKey(HiddenPowerHelper.effective(move).getName());
        String moveName = normalizeKey(move.getName());

        return switch (terrain) {
            case "electric terrain" -> attackerGrounded && "electric".equals(moveType) ? 1.3D : 1.0D;
            case "grassy terrain" -> {
                double modifier = attackerGrounded && "grass".equals(moveType) ? 1.3D : 1.0D;
                if ("earthquake".equals(moveName) || "bulldoze".equals(moveName) || "magnitude".equals(moveName)) {
                    modifier *= 0.5D;
                }
                yield modifier;
            }
            case "psychic terrain" -> attackerGrounded && "psychic".equals(moveType) ? 1.3D : 1.0D;
            case "misty terrain" -> defenderGrounded && "dragon".equals(moveType) ? 0.5D : 1.0D;
            default -> 1.0D;
        };
    }

    /**
     * Sums per-hit damage; each hit is floored after the modifier and roll and counts at least 1,
     * and zero or negative hits give 0. Power per hit is the fallback when the array is null,
     * empty or starts at 0 or less; the single value when there is one entry; otherwise the i-th
     * entry, repeating the last one past the end.
     */
    static int totalDamageForHits(
            int level,
            int attackStat,
            int defenceStat,
            double modifier,
            double randomRollMultiplier,
            int hits,
            int[] hitPowers,
            int fallbackPower
    ) {
        int total = 0;
        for (int i = 0; i < hits; i++) {
            int effectivePower;
            // Standard multi-hit profiles store {0}, so they always take this branch and reuse the
            // move's own power.
            if (hitPowers == null || hitPowers.length == 0 || hitPowers[0] <= 0) {
                effectivePower = fallbackPower;
            } else if (hitPowers.length == 1) {
                effectivePower = hitPowers[0];
            } else {
                // For example, Triple Axel's {20, 40, 60} over three hits sums the damage of 20,
                // 40 and 60 power.
                effectivePower = hitPowers[Math.min(i, hitPowers.length - 1)];
            }
            int hitDamage = calcBaseDamage(level, effectivePower, attackStat, defenceStat);
            hitDamage = (int) Math.floor(hitDamage * modifier * randomRollMultiplier);
            total += Math.max(1, hitDamage);
        }
        return total;
    }

    /**
     * Floors the level-scaled core, adds 5, then applies nature and floors again. For example,
     * base 100, IV 31, EV 252 at level 50 gives floor(294 × 0.5) + 5 = 152, and 152 × 1.1 floors
     * to 167.
     */
    static int calcNonHpStat(int base, int iv, int ev, double natureMultiplier, int level) {
        double in = Math.floor((2.0d * base + iv + Math.floor(ev / 4.0d)) * level / 100.0d)
                + 5.0d;
        return Math.max(1, (int) Math.floor(in * natureMultiplier));
    }

    /**
     * Same core as calcNonHpStat, but adds level + 10 and has no nature or floor of 1. For
     * example, base 100 with the max spread at level 50 gives 147 + 50 + 10 = 207.
     */
    static int calcHpStat(int base, int iv, int ev, int level) {
        return (int) Math.floor((2.0d * base + iv + Math.floor(ev / 4.0d)) * level / 100.0d)
                + level
                + 10;
    }

    /**
     * Positive stages scale by (2 + n) / 2 and negative ones by 2 / (2 − n): +2 gives 2.0, −1
     * about 0.667, −6 gives 0.25. The stage is not clamped here.
     */
    private static double statStageMultiplier(int stage) {
        if (stage >= 0) {
            return (2.0D + stage) / 2.0D;
        }
        return 2.0D / (2.0D - stage);
    }

    /**
     * Returns 0 for any non-positive input, otherwise at least 1. For example, level 50, power 80,
     * attack 150, defence 100: the level factor is 22, floor(22 × 80 × 150 / 100) = 2640, then
     * floor(2640 / 50 + 2) = 54.
     */
    static int calcBaseDamage(int level, int power, int attackStat, int defenceStat) {
        if (defenceStat <= 0 || power <= 0 || attackStat <= 0) {
            return 0;
        }

        double levelFactor = Math.floor((2.0D * level) / 5.0D + 2.0D);
        double withPower = Math.floor(levelFactor * power * (double) attackStat / (double) defenceStat);
        return Math.max(1, (int) Math.floor(withPower / 50.0D + 2.0D));
    }

    /**
     * The move type is computed only when the item is not one of the four type-independent items.
     * The masks give 1.2 to every move, and any other item is resolved through
     * MovePower.typeBoostItem.
     */
    private static double resolveItemDamageModifier(String heldItemId, boolean isPhysical, float typeEffectiveness, MoveTemplate move) {
        return switch (heldItemId) {
            case "life_orb" -> 1.3D;
            case "expert_belt" -> typeEffectiveness > 1.0F ? 1.2D : 1.0D;
            case "muscle_band" -> isPhysical ? 1.1D : 1.0D;
            case "wise_glasses" -> !isPhysical ? 1.1D : 1.0D;
            default -> {
                String moveType = normalizeKey(HiddenPowerHelper.effective(move).getName());
                yield switch (heldItemId) {
                    case "mystic_water" -> "water".equals(moveType) ? 1.2D : 1.0D;
                    case "miracle_seed" -> "grass".equals(moveType) ? 1.2D : 1.0D;
                    case "magnet" -> "electric".equals(moveType) ? 1.2D : 1.0D;
                    case "never_melt_ice" -> "ice".equals(moveType) ? 1.2D : 1.0D;
                    case "soft_sand" -> "ground".equals(moveType) ? 1.2D : 1.0D;
                    case "sharp_beak" -> "flying".equals(moveType) ? 1.2D : 1.0D;
                    case "twisted_spoon" -> "psychic".equals(moveType) ? 1.2D : 1.0D;
                    case "poison_barb" -> "poison".equals(moveType) ? 1.2D : 1.0D;
                    case "silver_powder" -> "bug".equals(moveType) ? 1.2D : 1.0D;
                    case "hard_stone" -> "rock".equals(moveType) ? 1.2D : 1.0D;
                    case "spell_tag" -> "ghost".equals(moveType) ? 1.2D : 1.0D;
                    case "dragon_fang" -> "dragon".equals(moveType) ? 1.2D : 1.0D;
                    case "black_belt" -> "fighting".equals(moveType) ? 1.2D : 1.0D;
                    case "black_glasses" -> "dark".equals(moveType) ? 1.2D : 1.0D;
                    case "metal_coat" -> "steel".equals(moveType) ? 1.2D : 1.0D;
                    case "silk_scarf" -> "normal".equals(moveType) ? 1.2D : 1.0D;
                    case "fairy_feather" -> "fairy".equals(moveType) ? 1.2D : 1.0D;
                    case "charcoal", "charcoal_stick" -> "fire".equals(moveType) ? 1.2D : 1.0D;
                    case "wellspring_mask", "hearthflame_mask", "cornerstone_mask" -> 1.2D;
                    default -> {
                        var itemType = MovePower.typeBoostItem(heldItemId);
                        yield itemType != null && itemType.equals(moveType) ? 1.2D : 1.0D;
                    }
                };
            }
        };
    }

    /**
     * Both expect a normalized name, and membership is exact, so a name with spaces or hyphens
     * does not match.
     */
    static boolean isBitingMove(String moveName) { return BITING_MOVES.contains(moveName); }
    static boolean isPunchingMove(String moveName) { return PUNCHING_MOVES.contains(moveName); }

    /**
     * Matches the short code exactly, or any id containing burn.
     */
    private static boolean isBurned(String statusId) {
        String normalized = normalizeKey(statusId);
        return "brn".equals(normalized) || normalized.contains("burn");
    }

    /**
     * Substring checks against short status codes; a null or blank id counts as not statused.
     */
    private static boolean isStatused(String statusId) {
        String normalized = normalizeKey(statusId);
        if (normalized.isEmpty()) {
            return false;
        }
        return normalized.contains("burn")
                || normalized.contains("brn")
                || normalized.contains("par")
                || normalized.contains("psn")
                || normalized.contains("tox")
                || normalized.contains("slp")
                || normalized.contains("frz");
    }

    private static boolean isSandstorm(String weather) {
        return "sandstorm".equals(normalizeKey(weather));
    }

    /**
     * Null becomes an empty string, so callers can use equals and switch without null checks;
     * Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static String normalizeKey(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Standard entries store power {0}, meaning use the move's own power. The last three store
     * explicit powers and hit ranges starting at 1.
     */
    private static Map<String, HitProfile> createMultiHitProfiles() {
        Map<String, HitProfile> profiles = new HashMap<>();

        registerStandardMultiHit(profiles, 2, 5,
                "armthrust", "barrage", "bonerush", "bulletseed", "cometpunch", "doubleslap",
                "furyattack", "furyswipes", "iciclespear", "pinmissile", "rockblast", "scaleshot",
                "spikecannon", "tailslap", "watershuriken");
        registerStandardMultiHit(profiles, 2, 2,
                "bonemerang", "doublehit", "doubleironbash", "doublekick", "dragondarts", "dualchop",
                "dualwingbeat", "geargrind", "twinbeam", "twineedle");
        registerStandardMultiHit(profiles, 3, 3, "surgingstrikes", "tripledive");

        // Explicit per-hit powers let totalDamageForHits raise power hit by hit; the minimum
        // estimate uses one hit at the first power.
        profiles.put("tripleaxel", new HitProfile(1, 3, new int[] {20, 40, 60}));
        profiles.put("triplekick", new HitProfile(1, 3, new int[] {10, 20, 30}));
        // A single stored power of 20 is reused for every one of up to ten hits.
        profiles.put("populationbomb", new HitProfile(1, 10, new int[] {20}));

        return profiles;
    }

    /**
     * A later call with the same name replaces an earlier entry.
     */
    private static void registerStandardMultiHit(Map<String, HitProfile> profiles, int minHits, int maxHits, String... moveNames) {
        for (String moveName : moveNames) {
            profiles.put(moveName, new HitProfile(minHits, maxHits, new int[] {0}));
        }
    }

    /**
     * Defender snapshot: the base stats feed the spread bracket, actualMaxHp is used only when it
     * is at least 10, and currentHpRatio is clamped before use.
     */
    public record DefenceContext(
            int level,
            int baseHp,
            int baseDefence,
            int baseSpecialDefence,
            float actualMaxHp,
            boolean hpFlat,
            int defenceStage,
            int specialDefenceStage,
            float currentHpRatio,
            boolean grounded,
            boolean rockType
    ) {
    }
    /**
     * Attacker snapshot of actual stats rather than base stats. defenceStat and defenceStage serve
     * Body Press and the highest-stat check for Quark Drive and Protosynthesis.
     */
    public record AttackContext(
            int level,
            int attackStat,
            int specialAttackStat,
            int attackStage,
            int specialAttackStage,
            String statusId,
            boolean grounded,
            String heldItemId,
            String abilityName,
            float hpRatio,
            int defenceStat,
            int defenceStage) {
    }

    /**
     * koColor is stored here, while the range colour is derived from the percents at render time.
     */
    public record DamagePreview(
            int minPercent,
            int maxPercent,
            String koTextKey,
            int koColor,
            int minHits,
            int maxHits
    ) {
        public String percentRangeText() {
            return this.minPercent + "–" + this.maxPercent + "%";
        }

        /**
         * For example, 1 max hit gives no suffix, 2–2 gives ×2, and 2–5 gives ×2–5.
         */
        public String hitSuffix() {
            if (this.maxHits <= 1) {
                return "";
            }
            if (this.minHits == this.maxHits) {
                return "×" + this.maxHits;
            }
            return "×" + this.minHits + "–" + this.maxHits;
        }
    }

    /**
     * The record holds the array reference it was given, not a copy.
     */
    private record HitProfile(int minHits, int maxHits, int[] hitPowers) {
    }

    /**
     * Returns a fresh two-element array of min and max hits, or null for moves without a profile.
     */
    static int[] hitRange(String moveId) {
        HitProfile profile = MULTI_HIT_PROFILES.get(normalizeKey(moveId));
        return profile == null ? null : new int[]{profile.minHits(), profile.maxHits()};
    }

    /**
     * Returns the table's own array, so writing into it would change later previews; null for
     * moves without a profile.
     */
    static int[] hitPowers(String moveId) {
        HitProfile profile = MULTI_HIT_PROFILES.get(normalizeKey(moveId));
        return profile == null ? null : profile.hitPowers();
    }

}
