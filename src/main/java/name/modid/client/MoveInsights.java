/*
 * Builds short insight lines for the player's moves during a battle. One predicts whether the move
 * acts first or second against the opponent's active battler. The other warns when contact would
 * be punished by an ability or a Rocky Helmet. Both public insights return null unless their
 * config toggle is on and the move is in the move set of the party Pokémon matched to the player's
 * active battler. Opponent knowledge comes from BuildInference (revealed and remembered moves,
 * candidate builds and their counts), ItemAbilityTracker and the latest SpeedTiers report. Lookups
 * are wrapped so that any failure yields null or false.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MoveInsights {

    private MoveInsights() {}

    /**
     * builds counts the candidate builds that carry the move. likelihood shows "used" for a
     * revealed move, otherwise "builds/total", such as "3/8".
     */
    public record PriorityMove(String name, int priority, boolean revealed, int builds, int total) {
        public String likelihood() { return revealed ? "used" : builds + "/" + total; }
    }

    public record Insight(String text, int color) {}

    /**
     * Same stripping as MoveContactData.normalize, but returns "" instead of null, so results can
     * be compared with equals safely.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Returns the first non-null active battler on the opponent side, so with several active slots
     * only the first occupied one is considered.
     */
    static ClientBattlePokemon activeOpponent() {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;
            for (ActiveClientBattlePokemon a : BattleSideHelper.getOpponentSide(battle).getActiveClientBattlePokemon())
                if (a != null && a.getBattlePokemon() != null) return a.getBattlePokemon();
        } catch (Throwable ignored) {}
        return null;
    }

    static ClientBattlePokemon activeMine() {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;
            for (ActiveClientBattlePokemon a : BattleSideHelper.getPlayerSide(battle).getActiveClientBattlePokemon())
                if (a != null && a.getBattlePokemon() != null) return a.getBattlePokemon();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Compares normalized template names against the party Pokémon matched to the player's first
     * active battler. Returns false when there is no battle or no match.
     */
    static boolean isMyMove(String moveId) {
        try {
            ClientBattlePokemon active = activeMine();
            Pokemon pokemon = active != null ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(active) : null;
            if (pokemon == null) return false;
            String id = norm(moveId);
            for (Move m : pokemon.getMoveSet().getMoves())
                if (m != null && norm(m.getTemplate().getName()).equals(id)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Candidate ids are the revealed moves, then remembered moves, then any moveCount keys not
     * already listed. Moves with zero or negative priority and status moves are skipped. A
     * revealed move counts as present in every candidate build.
     */
    public static PriorityMove opponentPriority(BuildInference.Info info) {
        if (info == null) return null;
        PriorityMove best = null;
        List<String> ids = new ArrayList<>(info.revealedMoves);
        ids.addAll(info.rememberedMoves);
        for (String k : info.moveCount.keySet()) if (!ids.contains(k)) ids.add(k);
        for (String mid : ids) {
            MoveTemplate t = Moves.getByName(mid);
            if (t == null || t.getPriority() <= 0 || BuildInference.isStatus(t)) continue;
            boolean revealed = info.revealedMoves.contains(mid) || info.rememberedMoves.contains(mid);
            int builds = revealed ? info.candidates.size() : info.moveCount.getOrDefault(mid, 0);
            if (!revealed && builds <= 0) continue;
            PriorityMove cand = new PriorityMove(t.getDisplayName().getString(),
                    t.getPriority(), revealed, builds, info.candidates.size());
            // Prefer revealed moves, then higher priority, then more matching builds.
            if (best == null
                    || (cand.revealed() && !best.revealed())
                    || (cand.revealed() == best.revealed()
                        && (cand.priority() > best.priority()
                            || (cand.priority() == best.priority() && cand.builds() > best.builds()))))
                best = cand;
        }
        return best;
    }

    /**
     * A positive priority gives "moves first", downgraded to a yellow warning when the opponent's
     * best priority move is at least as high. A negative priority gives "moves last". Priority
     * zero falls through to the speed report.
     */
    public static Insight order(String moveId) {
        if (!ExtrasPlusConfig.get().moveOrderLine || moveId == null || !isMyMove(moveId)) return null;
        try {
            MoveTemplate t = Moves.getByName(norm(moveId));
            ClientBattlePokemon opponent = activeOpponent();
            if (t == null || opponent == null) return null;
            final int p = t.getPriority();
            PriorityMove theirs = opponentPriority(BuildInference.info(opponent));
            // For example " · ⚠ <name> +1 (3/8)". The leading " · " lets it be appended to another
            // text.
            String warn = theirs != null
                    ? " · ⚠ " + theirs.name() + " +" + theirs.priority() + " (" + theirs.likelihood() + ")" : "";
            if (p > 0) {
                if (theirs != null && theirs.priority() >= p)
                    return new Insight("Priority +" + p + warn, 0xFFFFD84A);
                return new Insight("⚡ Moves first (priority +" + p + ")", 0xFF5BE37A);
            }
            if (p < 0) return new Insight("Moves last (priority " + p + ")", 0xFFFF8A5C);
            SpeedTiers.Report r = SpeedTiers.lastReport;
            // Only trust a speed report that is recent; otherwise show just the warning without its " · " prefix.
            if (r == null || r.mySpeed == null || System.currentTimeMillis() - SpeedTiers.lastReportTime > 5000)
                return theirs != null ? new Insight(warn.substring(3), 0xFFFFD84A) : null;
            // Builds are classified by the verdict colour for their speed: the green value counts
            // as moving first and the yellow value as a tie.
            int total = r.builds.size(), first = 0, ties = 0;
            for (SpeedTiers.Tier tier : r.builds) {
                int c = SpeedTiers.verdictColor(r, tier.speed()) & 0xFFFFFF;
                if (c == 0x5BE37A) first++;
                else if (c == 0xFFD84A) ties++;
            }
            String text;
            int color;
            // With no candidate builds, the theoretical minimum and maximum speeds decide. Both
            // green means first, both red means second, and anything else means it depends.
            if (total == 0) {
                int lo = SpeedTiers.verdictColor(r, r.theoMin) & 0xFFFFFF;
                int hi = SpeedTiers.verdictColor(r, r.theoMax) & 0xFFFFFF;
                if (lo == 0x5BE37A && hi == 0x5BE37A) { text = "Moves first"; color = 0xFF5BE37A; }
                else if (lo == 0xFF5C5C && hi == 0xFF5C5C) { text = "Moves second"; color = 0xFFFF5C5C; }
                else { text = "Order depends on their build"; color = 0xFFFFD84A; }
            } else if (first == total) { text = "Moves first (all builds)"; color = 0xFF5BE37A; }
            else if (first == 0 && ties == 0) { text = "Moves second (all builds)"; color = 0xFFFF5C5C; }
            else { text = "Moves first vs " + first + "/" + total + " builds"; color = 0xFFFFD84A; }
            // A green verdict is downgraded to yellow when the opponent may have a priority move.
            if (theirs != null && color == 0xFF5BE37A) color = 0xFFFFD84A;
            return new Insight(text + warn, color);
        } catch (Throwable ignored) {}
        return null;
    }

    public static Insight contact(String moveId) {
        // Only contact moves (isContact TRUE) produce a warning. Your own longreach ability or
        // protectivepads item cancels it.
        if (!ExtrasPlusConfig.get().contactWarnings || moveId == null || !isMyMove(moveId)) return null;
        try {
            Boolean contact = MoveContactData.isContact(norm(moveId));
            ClientBattlePokemon oppActive = activeOpponent();
            if (contact == null || !contact || oppActive == null) return null;
            ClientBattlePokemon myActive = activeMine();
            Pokemon mine = myActive != null ? PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(myActive) : null;
            if (mine != null) {
                String myAbility = norm(mine.getAbility().getTemplate().getName());
                String myItem = mine.heldItem() == null || mine.heldItem().method_7960()
                        ? "" : norm(mine.heldItem().method_7964().getString());
                ItemAbilityTracker.State st = ItemAbilityTracker.get("player", myActive);
                // Tracked battle state overrides the held stack: a lost item counts as none,
                // otherwise the tracked item name is used.
                if (st != null && (st.itemName != null || st.itemLost))
                    myItem = st.itemLost ? "" : norm(st.itemName);
                if (myAbility.equals("longreach") || myItem.equals("protectivepads")) return null;
            }
            BuildInference.Info info = BuildInference.info(oppActive);
            List<String> parts = new ArrayList<>();

            String ability = null;
            String abilNote = null;
            ItemAbilityTracker.State ts = ItemAbilityTracker.get("opponent", oppActive);
            // The opponent's ability is chosen in this order: suppressed (treated as ""),
            // temporarily changed, revealed, then the single ability of its effective form. An
            // empty ability matches no contact effect.
            if (ts != null && ts.abilitySuppressed) {
                ability = "";
            } else if (ts != null && ts.abilityTemporary && ts.abilityId != null) {
                ability = norm(ts.abilityId);
            } else if (info != null && info.revealedAbility != null) {
                ability = norm(info.revealedAbility);
            } else {
                FormData form = FormAbilityHelper.effectiveBattleForm(oppActive, "opponent");
                String single = FormAbilityHelper.singleFormAbilityId(oppActive.getSpecies(), form);
                if (single != null && !single.isBlank()) ability = norm(single);
            }
            // If the ability is still unknown, the first candidate ability in abilityCount's
            // iteration order that has a contact effect is assumed, with a note such as "3/8".
            if (ability == null && info != null) {
                for (Map.Entry<String, Integer> e : info.abilityCount.entrySet()) {
                    if (contactEffect(norm(e.getKey())) != null) {
                        ability = norm(e.getKey());
                        abilNote = e.getValue() + "/" + info.candidates.size();
                        break;
                    }
                }
            }
            String ce = ability == null ? null : contactEffect(ability);
            if (ce != null)
                parts.add(FormAbilityHelper.abilityDisplayNameFromId(ability) + " " + ce
                        + (abilNote != null ? " (likely " + abilNote + ")" : ""));

            // A known item warns only when it is a Rocky Helmet. Otherwise the candidate builds'
            // item counts, keyed by display name, suggest one.
            String item = ItemAbilityTracker.knownItemName("opponent", oppActive);
            if (item != null) {
                if (norm(item).equals("rockyhelmet")) parts.add("Rocky Helmet −17%");
            } else if (info != null) {
                Integer n = info.itemCount.get("Rocky Helmet");
                if (n != null && n > 0)
                    parts.add("Rocky Helmet −17% (likely " + n + "/" + info.candidates.size() + ")");
            }

            if (parts.isEmpty()) return null;
            // Any part containing the − sign (the percentage chip damage or the −1 Spe drop) picks
            // the stronger colour.
            boolean bad = String.join(" ", parts).contains("−");
            return new Insight("⚠ " + String.join(" · ", parts), bad ? 0xFFFF8A5C : 0xFFFFD84A);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Keys are normalized ability ids. Returns the effect text that contact triggers, or null when
     * the ability has none listed.
     */
    private static String contactEffect(String ability) {
        return switch (ability) {
            case "roughskin", "ironbarbs" -> "−12%";
            case "flamebody" -> "30% burn";
            case "static" -> "30% paralysis";
            case "poisonpoint" -> "30% poison";
            case "effectspore" -> "30% status";
            case "cutecharm" -> "30% infatuation";
            case "gooey", "tanglinghair" -> "−1 Spe";
            case "mummy", "lingeringaroma" -> "replaces your ability";
            case "wanderingspirit" -> "swaps abilities";
            case "perishbody" -> "Perish Song";
            default -> null;
        };
    }

}
