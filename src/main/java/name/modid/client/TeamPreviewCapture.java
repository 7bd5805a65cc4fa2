package name.modid.client;

import com.cobblemon.mod.common.CobblemonItemComponents;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.item.components.PokemonItemComponent;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.PokemonTeamData;
import name.modid.platform.Services;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Team Preview capture + injection. Reads species, aspects and levels from a team-preview
 * container screen, and once a battle is applied synthesizes {@link PokemonTeamData} into
 * {@link TeamBallClientData} for the matching opposing actor.
 */
public final class TeamPreviewCapture {
    private TeamPreviewCapture() {}

    /**
     * Pattern to extract level from team preview item names: "(lvl 50)", "(lvl 99)", etc.
     * The level is part of the mon's display name in slot 8 of each row, so it is parsed
     * out of the name string itself.
     */
    private static final Pattern LEVEL_PATTERN = Pattern.compile("\\(lvl\\s*(\\d+)\\)", Pattern.CASE_INSENSITIVE);

    /** Latest observed team-preview payload, awaiting a battle to apply to. */
    private static List<PreviewMon> pending = List.of();
    /** Rival name taken from the possessive item names of the pending view; null when none was seen. */
    private static String pendingRival = null;
    private static long pendingTime = 0L;
    /**
     * Starts consumed, so applyToBattle does nothing until a capture arms it.
     */
    private static boolean pendingConsumed = true;

    /** The {@link ClientBattle} we last applied the preview to; cleanup when the instance changes. */
    private static Object appliedBattle = null;
    /** UUIDs we injected for this battle — cleared on {@link ClientBattle} instance change. */
    private static final Set<UUID> INJECTED_ACTORS = new HashSet<>();
    /** Active per-actor preview mons, for tooltip lookups. */
    private static final Map<UUID, List<PreviewMon>> ACTIVE = new HashMap<>();

    public static void init() {
        // Runs on every rendered frame of every screen, so an open preview is re-read each frame.
        Services.EVENTS.registerScreenRender((screen, gfx, mouseX, mouseY, partialTick) -> {
            try {
                capture(screen);
            } catch (Throwable ignored) {
                // Capture is best-effort; never disturb Cobblemon's GUI.
            }
        });
    }

    private static void capture(class_437 screen) {
        if (!ExtrasPlusConfig.get().teamPreviewCapture) return;
        if (!(screen instanceof class_465<?> cs)) return;
        class_1703 menu = cs.method_17577();
        if (menu == null) return;
        var slots = menu.field_7761;
        int containerCount = 0;
        // Player-inventory slots are excluded so only the container grid is counted.
        for (var s : slots) if (!(s.field_7871 instanceof class_1661)) containerCount++;
        // The container must hold at least six full rows of 9, e.g. 54 slots.
        if (containerCount < 54 || containerCount % 9 != 0) return;

        String title = stripFormatting(screen.method_25440().getString());
        String lower = title.toLowerCase(Locale.ROOT);
        boolean titleLooksLikePreview = lower.contains("select")
                && (lower.contains("lead") || lower.contains("pokemon for") || lower.contains("pokémon for"));

        // Read each row's trailing slot.
        List<PreviewMon> mons = new ArrayList<>();
        String rival = null;
        for (int row = 0; row < 6; row++) {
            // The last column of each of the first six rows: indices 8, 17, …, 53.
            int idx = row * 9 + 8;
            if (idx >= slots.size()) break;
            class_1799 st = slots.get(idx).method_7677();
            if (st == null || st.method_7960()) continue;
            PokemonItemComponent pic = st.method_57824(CobblemonItemComponents.POKEMON_ITEM);
            if (pic == null || pic.getSpecies() == null) continue;
            Species sp = PokemonSpecies.getByIdentifier(pic.getSpecies());
            if (sp == null) continue;
            // Preview names read "<Rival>'s <Mon>"; the first possessive row gives the rival's name.
            String raw = stripFormatting(st.method_7964().getString());
            // apos > 0 requires a non-empty prefix. The first possessive row fixes the rival.
            int apos = raw.indexOf("'s ");
            if (apos > 0 && rival == null) rival = raw.substring(0, apos).trim();
            // Extract level from "(lvl NN)" in the name.
            int level = -1;
            Matcher m = LEVEL_PATTERN.matcher(raw);
            if (m.find()) {
                // A number too large for int leaves level at -1.
                try { level = Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
            }
            Set<String> aspects = pic.getAspects() != null ? Set.copyOf(pic.getAspects()) : Set.of();
            // The slot is the index among accepted rows, so skipped rows shift later mons down.
            mons.add(new PreviewMon(mons.size(), sp, aspects, level));
        }
        if (mons.isEmpty()) return;
        // Require the title marker OR a possessive row before starting a view.
        if (!titleLooksLikePreview && rival == null) return;
        pending = List.copyOf(mons);
        pendingRival = rival;
        pendingTime = System.currentTimeMillis();
        // Every accepted capture re-arms the preview, including while the screen stays open after
        // being applied.
        pendingConsumed = false;
    }

    /**
     * Applies a fresh pending preview to the opposing actor on {@code oppActiveSide}, injecting
     * the cached team when no team-ball data exists for that actor. Injected data is removed
     * again when the battle instance changes.
     */
    public static void applyToBattle(ClientBattle battle, ClientBattleSide oppActiveSide) {
        // Reset on ClientBattle change.
        if (battle != appliedBattle) {
            // Runs before the consumed check so a new battle always drops the previous battle's
            // injected data.
            appliedBattle = battle;
            for (UUID u : INJECTED_ACTORS) TeamBallClientData.remove(u);
            INJECTED_ACTORS.clear();
            ACTIVE.clear();
        }
        if (pendingConsumed) return;
        if (!ExtrasPlusConfig.get().teamPreviewCapture) return;
        if (oppActiveSide == null) return;
        if (pending.isEmpty()) return;
        long age = System.currentTimeMillis() - pendingTime;
        // The limit is in seconds; 30 allows 30000 ms. An expired preview is disarmed once and not
        // retried.
        if (age > ExtrasPlusConfig.get().teamPreviewMaxAgeSeconds * 1000L) {
            pendingConsumed = true;
            return;
        }
        // Pick target actor by rival-name match; fall back to the only candidate.
        ClientBattleActor target = chooseTargetActor(oppActiveSide);
        // With no target the preview stays armed and is retried on the next call until it ages
        // out.
        if (target == null || target.getUuid() == null) return;
        UUID actorUuid = target.getUuid();
        // Stop trying once a target is found.
        pendingConsumed = true;

        // Overwrite server-sent team-ball data when configured: clear the server entry
        // so the player-observed team is installed instead.
        if (TeamBallClientData.hasData(actorUuid) && ExtrasPlusConfig.get().teamPreviewOverrideServerData) {
            TeamBallClientData.remove(actorUuid);
        }
        if (TeamBallClientData.hasData(actorUuid)) {
            // Server data wins — already what the panel reads.
            ACTIVE.put(actorUuid, pending);
        } else {
            // Synthesize team data from observed species + selected form.
            List<PokemonTeamData> synthetic = new java.util.ArrayList<>(pending.size());
            for (PreviewMon m : pending) {
                synthetic.add(new PokemonTeamData(m.slot(), speciesId(m.species()), formId(m), "poke_ball", false));
            }
            TeamBallClientData.setTeamData(actorUuid, synthetic);
            INJECTED_ACTORS.add(actorUuid);
            ACTIVE.put(actorUuid, pending);
        }
    }

    /** Pick the opposing actor whose name matches the captured rival name. Falls back to the
     *  only candidate when there is exactly one. */
    private static ClientBattleActor chooseTargetActor(ClientBattleSide side) {
        // Player-type actors only, unless non-players are allowed by config.
        java.util.List<ClientBattleActor> candidates = new java.util.ArrayList<>();
        for (ClientBattleActor a : side.getActors()) {
            if (a == null) continue;
            if (ActorType.PLAYER.equals(a.getType()) || ExtrasPlusConfig.get().teamPreviewAllowNonPlayers) {
                candidates.add(a);
            }
        }
        if (candidates.isEmpty()) return null;
        // Rival name match — substring either direction; both sides are stripped of
        // formatting codes so plain comparison is safe.
        if (pendingRival != null && !pendingRival.isBlank()) {
            String needle = pendingRival.toLowerCase(Locale.ROOT);
            for (ClientBattleActor a : candidates) {
                try {
                    String na = stripFormatting(a.getDisplayName().getString()).toLowerCase(Locale.ROOT);
                    // Substring match in either direction, e.g. rival "Red" matches "Trainer Red".
                    // Blank names are skipped because "" is contained in every needle. The first
                    // hit wins.
                    if (!na.isBlank() && (na.contains(needle) || needle.contains(na))) return a;
                } catch (Throwable ignored) {}
            }
        }
        // Fall back only when unambiguous.
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /** True if {@code actorUuid} came from a team-preview injection. */
    public static boolean isPreviewActor(UUID actorUuid) {
        return actorUuid != null && INJECTED_ACTORS.contains(actorUuid);
    }

    /**
     * Record of one slot from a team-preview view: species, aspects, observed level.
     * Returned by {@link #getPreviewMon(UUID, int)}.
     */
    public record PreviewMon(int slot, Species species, Set<String> aspects, int level) {}

    /**
     * Team-preview mon data for {@code (actor, slotIndex)}. Returns null when the actor has no
     * preview or no preview mon matches the species shown in {@link TeamBallClientData}.
     */
    public static PreviewMon getPreviewMon(UUID actor, int slotIndex) {
        if (actor == null) return null;
        List<PreviewMon> list = ACTIVE.get(actor);
        if (list == null || slotIndex < 0) return null;

        // Validate: only use preview data if the icon's SPECIES matches the preview mon's species.
        String iconSpecies = normalizeId(TeamBallClientData.getSpeciesName(actor, slotIndex));
        if (iconSpecies == null) return null;

        // Prefer exact slot match when species also matches.
        if (slotIndex < list.size()) {
            PreviewMon candidate = list.get(slotIndex);
            String previewSpecies = normalizeId(speciesId(candidate.species()));
            if (iconSpecies.equals(previewSpecies)) return candidate;
        }

        // Slot index out of range or species mismatch at that slot — search for species match.
        for (PreviewMon mon : list) {
            String previewSpecies = normalizeId(speciesId(mon.species()));
            if (iconSpecies.equals(previewSpecies)) return mon;
        }

        // No match found — preview is stale or irrelevant.
        return null;
    }

    /** Normalize a species/form-ish identifier for case/hyphen-insensitive comparison. */
    private static String normalizeId(String value) {
        if (value == null) return null;
        String lowered = value.toLowerCase(Locale.ROOT);
        int colon = lowered.indexOf(':');
        // Drops any namespace prefix: "mod:Mr-Mime" → "mrmime". An empty result becomes null so it
        // never matches.
        if (colon >= 0) lowered = lowered.substring(colon + 1);
        lowered = lowered.replaceAll("[^a-z0-9]", "");
        return lowered.isEmpty() ? null : lowered;
    }

    private static String speciesId(Species sp) {
        try {
            // Prefers the Showdown id and falls back to the species name when it is blank or
            // throws.
            String sd = sp.showdownId();
            if (sd != null && !sd.isBlank()) return sd;
        } catch (Throwable ignored) {}
        return sp.getName();
    }

    /** Form id for synthesized ball data; "default" → base/standard form. */
    private static String formId(PreviewMon m) {
        try {
            FormData form = FormAbilityHelper.form(m.species(), m.aspects());
            // An identity comparison: the standard form, an unresolved form or any failure all map
            // to "default".
            if (form == null || form == m.species().getStandardForm()) return "default";
            String fso = form.formOnlyShowdownId();
            return (fso == null || fso.isBlank()) ? "default" : fso;
        } catch (Throwable ignored) {
            return "default";
        }
    }

    private static String stripFormatting(String s) {
        return s == null ? "" : FORMATTING_PATTERN.matcher(s).replaceAll("");
    }

    /**
     * Strips Minecraft § formatting codes (colours 0-9/a-f, styles k-o, reset r),
     * case-insensitively.
     */
    private static final Pattern FORMATTING_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");
}
