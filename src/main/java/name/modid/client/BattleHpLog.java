package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records every shown HP change to the battle log with numbers added:
 * - relative %: "(Owner's Pokemon: 62% → 50% · −12%"
 * - absolute HP (yours only, opponent is %-only by nature): " (−30 HP, 150/300))"
 * **/
public final class BattleHpLog {
    private BattleHpLog() {}

    private static final Map<String, Float> LAST = new HashMap<>();
    private static Object trackedBattle;

    private static final List<String[]> PENDING = new ArrayList<>(); // {norm(mon), line}

    private static final List<String> AFTER_NEXT = new ArrayList<>();

    private static final Map<String, String[]> DELAYED = new HashMap<>(); // norm(target owner)|norm(target mon) -> {user, move}
    private static String pendingDelayedTarget; // norm(owner)|norm(mon) the delayed attack landed on
    private static String pendingDelayedText;

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Reset per-battle data when the client battle instance changes. */
    private static void checkBattle(ClientBattle b) {
        if (b != trackedBattle) {
            trackedBattle = b;
            LAST.clear(); DELAYED.clear(); PENDING.clear(); AFTER_NEXT.clear();
            pendingDelayedTarget = null; pendingDelayedText = null;
        }
    }

    /** True when we should log: a real battle, not spectating, recording active. */
    private static boolean enabled(ClientBattle battle) {
        return battle != null && !BattleSideHelper.isSpectating(battle) && BattleLogger.isRecording();
    }

    private static java.lang.reflect.Method addLogMessage;
    static void write(String line) {
        try {
            if (addLogMessage == null) {
                // Looked up once and cached. Any failure drops the line without a trace.
                addLogMessage = BattleLogger.class.getDeclaredMethod("addLogMessage", String.class);
                addLogMessage.setAccessible(true);
            }
            addLogMessage.invoke(null, line);
        } catch (Throwable ignored) {}
    }

    /** Owner of the Pokemon ; the local player's name for your side, the actor's name for the opponent. */
    static String ownerName(ClientBattlePokemon bp, boolean opponent) {
        try {
            if (!opponent && net.minecraft.class_310.method_1551().field_1724 != null)
                return net.minecraft.class_310.method_1551().field_1724.method_5477().getString();
            return bp.getActor().getDisplayName().getString();
        } catch (Throwable t) { return opponent ? "Opponent" : "You"; }
    }

    /** HP fraction as a whole percent. */
    private static String pct(float ratio) {
        float p = ratio * 100f;
        if (p > 0 && p < 1f) return "<1%"; // never round a living Pokemon to "0%"
        return Math.round(p) + "%";
    }

    /** New observed HP fraction ; log the change (if meaningful) with % and absolute HP. */
    public static void onHealth(ActiveClientBattlePokemon active, boolean opponent, ClientBattlePokemon bp,
                                float newRatio, float newHealthRaw) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            checkBattle(battle);
            if (!enabled(battle) || bp == null) return;
            // Keyed by UUID, or by normalized display name when there is none. The prefix keeps
            // the two sides apart.
            String key = (opponent ? "o|" : "p|") + (bp.getUuid() != null ? bp.getUuid().toString()
                    : norm(bp.getDisplayName().getString()));
            Float old = LAST.get(key);
            if (old == null) { // nothing shown yet ; baseline from current public state
                float cur = bp.getHpValue();
                // First-sighting baseline: flat HP is divided by max HP (full when max is 0).
                // Values above 1 are taken as percents, e.g. 62 → 0.62.
                old = bp.isHpFlat() ? (bp.getMaxHp() > 0 ? cur / bp.getMaxHp() : 1f) : (cur > 1.0001f ? cur / 100f : cur);
            }
            // Clamped before storing, so the log never shows more than 100% or less than 0%.
            newRatio = Math.max(0f, Math.min(1f, newRatio));
            LAST.put(key, newRatio);
            // The delta is taken from rounded percents so it matches the shown figures, e.g. 0.624
            // → 62 and 0.496 → 50 give −12.
            int delta = Math.round(newRatio * 100) - Math.round(old * 100);
            // Changes under 0.05% still update the baseline but produce no line.
            if (Math.abs(newRatio - old) < 0.0005f) return;
            String owner = ownerName(bp, opponent);
            String mon = bp.getDisplayName().getString();
            StringBuilder line = new StringBuilder("(");
            if (pendingDelayedTarget != null && pendingDelayedTarget.equals(norm(owner) + "|" + norm(mon))) {
                line.append(pendingDelayedText).append(" · ");
                pendingDelayedTarget = null; pendingDelayedText = null;
            }
            line.append(owner).append("'s ").append(mon)
                    .append(": ").append(pct(old)).append(" → ").append(pct(newRatio));
            line.append(" · ").append(delta > 0 ? "+" : delta < 0 ? "−" : "±").append(Math.abs(delta)).append('%');
            if (!opponent && bp.isHpFlat() && bp.getMaxHp() > 0) {
                // The old HP is rebuilt from the ratio, so it can differ from the real earlier
                // value by rounding.
                int oldHp = Math.round(old * bp.getMaxHp()), newHp = Math.round(newHealthRaw);
                line.append(" (").append(newHp - oldHp > 0 ? "+" : "−").append(Math.abs(newHp - oldHp))
                        .append(" HP, ").append(newHp).append('/').append(Math.round(bp.getMaxHp())).append(')');
            }
            line.append(')');
            // hold the line until the next message shows whether it caused this change
            flushAfterNext(); // lines held from an earlier message go out ahead of this one
            PENDING.add(new String[]{norm(mon), line.toString()});
        } catch (Throwable ignored) {}
    }

    private static void flushAfterNext() {
        for (String l : AFTER_NEXT) write(l);
        AFTER_NEXT.clear();
    }

    public static void onMessage(String key, Object[] args) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            checkBattle(battle);
            if (!enabled(battle) || key == null) return;
            String text = net.minecraft.class_2561.method_43469(key, args == null ? new Object[0] : args).getString();
            // Lines held after the previous message go out before this one is handled, so they
            // follow the message that explained them.
            flushAfterNext(); // lines explained by the previous message go after it
            if (!PENDING.isEmpty()) {
                String lk = key.toLowerCase(java.util.Locale.ROOT);
                boolean causeMessage = lk.startsWith("cobblemon.battle.heal") || lk.startsWith("cobblemon.battle.damage")
                        || lk.contains("drain") || lk.contains("leechseed") || lk.contains("absorb")
                        || lk.contains("futuresight") || lk.contains("doomdesire")
                        || text.matches(".* took the \\[?(Future Sight|Doom Desire)\\]? attack!?");
                String normText = norm(text);
                for (String[] p : PENDING) {
                    // this message names the Pokemon and explains the change ; log the line after it
                    if (causeMessage && !p[0].isEmpty() && normText.contains(p[0])) AFTER_NEXT.add(p[1]);
                    else write(p[1]);
                }
                PENDING.clear();
            }
            // a delayed attack that landed without any HP change before an unrelated message did no damage
            if (pendingDelayedText != null && !text.startsWith("It ") && !text.startsWith("A critical")) {
                write("(" + pendingDelayedText + " · no damage)");
                pendingDelayedTarget = null; pendingDelayedText = null;
            }
            // "X used Future Sight on Y!" ; remember who used it on whom
            java.util.regex.Matcher used = java.util.regex.Pattern
                    .compile("^(\\S+?)'s (.+?) used \\[?(Future Sight|Doom Desire)\\]? on (\\S+?)'s (.+?)!$")
                    .matcher(text);
            if (used.matches()) {
                // Keyed by the target's owner and Pokemon, so a second delayed attack on the same
                // Pokemon replaces the first.
                DELAYED.put(norm(used.group(4)) + "|" + norm(used.group(5)), new String[]{used.group(1) + "'s " + used.group(2), used.group(3)});
                return;
            }
            java.util.regex.Matcher took = java.util.regex.Pattern
                    .compile("^(\\S+?)'s (.+?) took the \\[?(Future Sight|Doom Desire)\\]? attack!?$")
                    .matcher(text);
            if (took.matches()) {
                String owner = norm(took.group(1)) + "|";
                String[] user = DELAYED.remove(owner + norm(took.group(2)));
                // The attack hits whoever stands in the target's place, so a target that switched
                // out leaves the entry under its owner and another Pokemon.
                if (user == null) user = DELAYED.keySet().stream().filter(k -> k.startsWith(owner)).findFirst().map(DELAYED::remove).orElse(null);
                String note = took.group(3) + " from " + (user != null ? user[0] : "an earlier turn");
                // the matching HP line is held in AFTER_NEXT as "<owner>'s <mon>:"
                String marker = "'s " + took.group(2) + ":";
                // If the HP line is already held, the note is put in front of it; substring(1)
                // drops the line's own "(".
                for (int i = 0; i < AFTER_NEXT.size(); i++)
                    if (AFTER_NEXT.get(i).contains(marker)) {
                        AFTER_NEXT.set(i, "(" + note + " · " + AFTER_NEXT.get(i).substring(1));
                        return;
                    }
                // Otherwise the note waits for that Pokemon's next HP change, or is logged as "no
                // damage" at the next unrelated message.
                pendingDelayedTarget = norm(took.group(1)) + "|" + norm(took.group(2));
                pendingDelayedText = note;
                return;
            }
        } catch (Throwable ignored) {}
    }
}
