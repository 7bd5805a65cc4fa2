/*
 * Decides whether a move makes contact and adds extra lines to move tooltip line lists: a contact
 * line, an optional damage breakdown with advisor lines, and battle insight lines. Contact ids
 * come from a bundled text resource that is loaded lazily, once, into a set of normalized ids.
 * Tooltip titles are mapped back to move ids through a display-name cache, which is rebuilt when
 * the count of registered moves changes. withContactLine is the entry point: it copies the
 * incoming list, inserts the new lines, and remembers the result by list identity only when
 * nothing battle-dependent was added. All state is static, and only contactSet is synchronized.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class MoveContactData {

    /**
     * Each line of this resource is passed through normalize. Lines that normalize to nothing,
     * such as blank or punctuation-only lines, are skipped.
     */
    private static final String RESOURCE = "/assets/cobblemon-battle-extras/data/contact_moves.txt";

    /**
     * Stays null until the first contactSet call. After that it is never null, but it is empty if
     * the resource is missing or could not be read.
     */
    private static Set<String> contactMoves;

    private static final Map<String, String> DISPLAY_NAME_TO_ID = new HashMap<>();
    /**
     * Starts at -1 so the first resolveMoveIdByDisplayName call always builds the cache, since a
     * list size is never negative.
     */
    private static int displayNameCacheSize = -1;

    // Keyed by list identity so the same tooltip list is only augmented once.
    private static final Map<List<class_2561>, List<class_2561>> AUGMENTED = new IdentityHashMap<>();

    private MoveContactData() {
    }

    /**
     * Synchronized so that concurrent first callers load the resource only once. Read errors are
     * swallowed, and any lines read before the error are kept.
     */
    private static synchronized Set<String> contactSet() {
        if (contactMoves == null) {
            Set<String> set = new HashSet<>();
            try (InputStream in = MoveContactData.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String id = normalize(line);
                        if (id != null) set.add(id);
                    }
                }
            } catch (Throwable ignored) {
            }
            contactMoves = set;
        }
        return contactMoves;
    }

    /**
     * Lowercases with Locale.ROOT before stripping, so uppercase letters survive as a-z. For
     * example "Will-O-Wisp" becomes "willowisp", and "--" becomes null.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String id = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return id.isEmpty() ? null : id;
    }


    /**
     * Three-valued result. TRUE means the id is in the contact list. null means unknown: the id is
     * unusable, the list is empty, or the registry has no such move. FALSE means the move is
     * registered but not listed.
     */
    public static Boolean isContact(String moveId) {
        String id = normalize(moveId);
        if (id == null) return null;
        Set<String> set = contactSet();
        // An empty set means the data is missing, so the answer is unknown rather than "no
        // contact".
        if (set.isEmpty()) return null;
        if (set.contains(id)) return Boolean.TRUE;
        try {
            // If this lookup throws, control falls through to FALSE.
            if (Moves.getByName(id) == null) return null;
        } catch (Throwable ignored) {
        }
        return Boolean.FALSE;
    }

    /**
     * Turns a tooltip title into a registry move name. The key is only trimmed and lowercased, not
     * stripped of punctuation, to match how the cache keys are built.
     */
    public static String resolveMoveIdByDisplayName(String displayName) {
        if (displayName == null || displayName.isBlank()) return null;
        String key = displayName.trim().toLowerCase(Locale.ROOT);
        try {
            List<MoveTemplate> all = Moves.all();
            // Rebuild the lookup whenever the number of registered moves changes.
            if (all.size() != displayNameCacheSize) {
                // When two templates share a display name, the later one in Moves.all() wins.
                DISPLAY_NAME_TO_ID.clear();
                for (MoveTemplate t : all) {
                    try {
                        DISPLAY_NAME_TO_ID.put(
                                t.getDisplayName().getString().trim().toLowerCase(Locale.ROOT), t.getName());
                    } catch (Throwable ignored) {
                    }
                }
                // Only the size is tracked, so a registry change that keeps the same count does
                // not trigger a rebuild.
                displayNameCacheSize = all.size();
            }
        } catch (Throwable ignored) {
        }
        String id = DISPLAY_NAME_TO_ID.get(key);
        // Titles missing from the cache fall back to their normalized form, for example "Thunder
        // Punch" becomes "thunderpunch".
        return id != null ? id : normalize(displayName);
    }

    /**
     * Returns null for an unknown answer so callers add no line at all.
     */
    public static class_2561 contactLine(Boolean contact) {
        if (contact == null) return null;
        return contact
                ? class_2561.method_43470("✋ Makes contact").method_27692(class_124.field_1065)
                : class_2561.method_43470("✋ No contact").method_27692(class_124.field_1080);
    }

    public static String contactText(Boolean contact) {
        if (contact == null) return null;
        return contact ? "✋ Makes contact" : "✋ No contact";
    }

    /**
     * A null (unknown) answer gets the same colour as FALSE.
     */
    public static int contactColor(Boolean contact) {
        return contact != null && contact ? 0xFFFFAA33 : 0xFFA8A8A8;
    }

    /**
     * Returns the input list itself when there is nothing to add. Otherwise it returns a new list,
     * and the input is never modified. The first line's text is taken as the move's display name.
     */
    public static List<class_2561> withContactLine(List<class_2561> lines) {
        ExtrasPlusConfig cfg = ExtrasPlusConfig.get();
        if (lines == null || lines.isEmpty() || (!cfg.showMoveContact && !cfg.damagePreviewBreakdown)) return lines;
        // The lookup uses identity, so a different list with equal contents is a cache miss.
        List<class_2561> cached = AUGMENTED.get(lines);
        if (cached != null) return cached;
        List<class_2561> result = lines;
        // Set to false whenever breakdown or insight lines are added, because they depend on live
        // battle state and must be rebuilt on each call.
        boolean cacheable = true;
        try {
            String moveName = lines.get(0).getString();

            List<class_2561> copy = new ArrayList<>(lines);
            boolean changed = false;
            if (cfg.damagePreviewBreakdown && cfg.refinedDamagePreview) {
                // Only the first line containing ⚔ gets a breakdown. Every path inside the loop
                // that reaches a ⚔ line ends with a break.
                for (int i = 1; i < copy.size(); i++) {
                    String text = copy.get(i).getString();
                    if (text == null || !text.contains("⚔")) continue;
                    DamageRefiner.Detail detail = DamageRefiner.detailFor(
                            moveName, text.substring(text.indexOf("⚔")));
                    if (detail == null) {
                        // When there is no detail, nothing is inserted and the result is not
                        // cached, so the next call tries again.
                        cacheable = false;
                        break;
                    }
                    List<class_2561> extra = breakdownLines(detail);
                    extra.addAll(advisorLines(moveName));
                    cacheable = false;
                    // The breakdown rows and advisor lines go directly under the ⚔ line.
                    copy.addAll(i + 1, extra);
                    changed = true;
                    break;
                }
            }
            class_2561 line = cfg.showMoveContact
                    ? contactLine(isContact(resolveMoveIdByDisplayName(moveName)))
                    : null;
            if (line != null) {
                // Place the contact line right after the last stat-like line.
                int insertAt = Math.min(copy.size(), 2);
                for (int i = 1; i < copy.size(); i++) {
                    String text = copy.get(i).getString();
                    String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
                    if (looksLikeStatLine(text, lower)) insertAt = i + 1;
                }
                copy.add(insertAt, line);
                changed = true;
                String moveId = MoveContactData.resolveMoveIdByDisplayName(moveName);
                int at = insertAt + 1;
                // The contact insight and then the order insight are placed directly under the
                // contact line, and null insights are skipped. They appear only when a contact
                // line was added.
                for (MoveInsights.Insight insight : new MoveInsights.Insight[]{MoveInsights.contact(moveId), MoveInsights.order(moveId)}) {
                    if (insight == null) continue;
                    // Masking keeps the low 24 bits and drops the alpha byte.
                    final int color = insight.color() & 0xFFFFFF;
                    copy.add(at++, class_2561.method_43470(insight.text()).method_27694(style -> style.method_36139(color)));
                    cacheable = false;
                }
            }
            // If anything above throws, result is still the original list, and that list is cached
            // when cacheable is still true.
            if (changed) result = copy;
        } catch (Throwable ignored) {
        }
        if (cacheable) {
            // Bounds memory by clearing the whole cache once it holds more than 64 entries.
            if (AUGMENTED.size() > 64) AUGMENTED.clear();
            // Unchanged lists are cached too, mapping to themselves, so later calls skip the work.
            AUGMENTED.put(lines, result);
        }
        return result;
    }

    /**
     * Thresholds on a percentage: 100 and above, 50–99, 25–49, and below 25. For example 60 falls
     * in the second band. The returned colours carry no alpha byte.
     */
    static int pctColor(int pct) {
        if (pct >= 100) return 0xFF5555;
        if (pct >= 50) return 0xFFAA55;
        if (pct >= 25) return 0xF8D030;
        return 0x55FF55;
    }

    /**
     * Builds a grey italic header, then one line per row, then an optional notes line. A row with
     * a negative lo is shown as a plain label. Other rows show a lo–hi range coloured by hi, a KO
     * value coloured by koColor, and the label plus effects.
     */
    private static List<class_2561> breakdownLines(DamageRefiner.Detail detail) {
        List<class_2561> out = new ArrayList<>();
        out.add(class_2561.method_43470("  " + detail.source() + " · theoretical " + detail.theoretical())
                .method_27694(style -> style.method_36139(0x8A8A8A).method_10978(true)));
        for (DamageRefiner.Row row : detail.rows()) {
            if (row.lo() < 0) {
                out.add(class_2561.method_43470("  • " + row.label()).method_27694(style -> style.method_36139(0xB8B8B8)));
                continue;
            }
            // The range is coloured by its upper bound. For example lo 40 and hi 55 gives "40–55%"
            // in pctColor(55), the 50–99 band.
            final int pct = row.hi();
            class_5250 c = class_2561.method_43470("  • ").method_27694(style -> style.method_36139(0x6A6A6A));
            c.method_10852(class_2561.method_43470(row.lo() + "–" + row.hi() + "%")
                    .method_27694(style -> style.method_36139(pctColor(pct))));
            final int koColor = DamageRefiner.koColor(row.ko());
            c.method_10852(class_2561.method_43470(" " + row.ko()).method_27694(style -> style.method_36139(koColor)));
            String rest = "  " + row.label() + (row.effects() == null || row.effects().isEmpty() ? "" : " + " + row.effects());
            c.method_10852(class_2561.method_43470(rest).method_27694(style -> style.method_36139(0xB8B8B8)));
            out.add(c);
        }
        if (detail.notes() != null)
            out.add(class_2561.method_43470("  " + detail.notes()).method_27694(style -> style.method_36139(0x7FD4FF)));
        return out;
    }

    /**
     * Each advisor line has its left text in the left colour. The right text follows after two
     * spaces in the right colour, or is an empty styled piece when there is no right text.
     */
    private static List<class_2561> advisorLines(String moveName) {
        List<class_2561> out = new ArrayList<>();
        for (MoveAdvisor.Line line : MoveAdvisor.lines(moveName)) {
            final int lc = line.leftColor() & 0xFFFFFF, rc = line.rightColor() & 0xFFFFFF;
            out.add(class_2561.method_43470("  " + line.left())
                    .method_27694(style -> style.method_36139(lc))
                    .method_10852(class_2561.method_43470(line.right().isEmpty() ? "" : "  " + line.right())
                            .method_27694(style -> style.method_36139(rc))));
        }
        return out;
    }

    /**
     * A line counts as stat-like if its first character, after skipping whitespace and • bullets,
     * is one of the listed symbols, or if its lowercased text contains a stat keyword.
     */
    private static boolean looksLikeStatLine(String text, String lower) {
        if (text == null || text.isEmpty()) return false;
        // First character that is neither whitespace nor a bullet.
        char first = '\0';
        // For all-whitespace or all-bullet text, first stays '\0', so only the keyword checks can
        // match.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && ch != '•') {
                first = ch;
                break;
            }
        }
        return first == '⚔' || first == '◎' || first == '⚡' || first == '★' || first == '✦' || first == '♦'
                || lower.contains("power:") || lower.contains("accuracy:") || lower.contains("priority:")
                || lower.contains("crit chance") || lower.contains("pp:") || lower.contains("effect:");
    }
}
