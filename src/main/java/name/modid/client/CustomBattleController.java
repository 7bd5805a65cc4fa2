/*
 * Draws a tooltip for the Pokémon under the mouse on Cobblemon's switch selection and computes the
 * figures it shows. A screen-render listener finds the hovered switch tile. content() then gathers
 * that Pokémon's moves, ability, speed, each move's type matchup against the active opponent and,
 * optionally, damage previews. The result is laid out either in a fixed Classic box beside the
 * tile or in a Custom box measured to its text. Damage previews go through
 * calculateSwitchDamagePreview, which sets two DamageRefiner flags only for the length of one
 * calculation; the class itself keeps no mutable state.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleSwitchPokemonSelection;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Battle-screen control hooks. On the switch selection it shows the hovered tile's Pokémon's
 * moves (with their damage to the opponent's active Pokémon and their type matchup), in Classic or
 * Custom style, and it reports the switch tiles' on-screen rectangles. Every method is static:
 * the Extras+ mixins hook {@link #renderSwitchMovesTooltip}, {@link #drawFancySwitchTooltipBox},
 * {@link #renderClassicSwitchMovesTooltip} and {@link #calculateSwitchDamagePreview}, and
 * SwitchAdvisor and SwitchThreatRenderer call the others by reflection.
 */
public class CustomBattleController {
    /** Cobblemon's switch tile size, the size SwitchAdvisor also falls back to. */
    private static final int TILE_WIDTH = 94;
    private static final int TILE_HEIGHT = 29;
    /** The Classic tooltip's fixed box. */
    private static final int CLASSIC_W = 113;
    /**
     * 126 is what the Classic layout fills: PAD 4, then an ability line of 10, a speed line of 10
     * plus a 2 px gap, then four move rows of 25 px (4 + 10 + 12 + 100 = 126).
     */
    private static final int CLASSIC_H = 126;
    /**
     * LINE_H and PAD are shared by both styles, so changing them moves the Classic rows as well as
     * the Custom ones.
     */
    private static final int LINE_H = 10;
    private static final int PAD = 4;

    /** One move row of the switch tooltip. */
    public record SwitchMoveInfo(String name, int typeColor, int pp, int maxPp) {}

    /** Everything the switch tooltip shows; previews and matchups run parallel to moves. */
    private record SwitchContent(String name, List<SwitchMoveInfo> moves,
                                 List<MoveDamagePreviewCalculator.DamagePreview> previews,
                                 String ability, Integer speed, List<Float> matchups) {}

    /**
     * The listener swallows any Throwable from the tooltip code, so a failure there only loses the
     * tooltip for that frame and does not break the screen's render.
     */
    public static void init() {
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            try {
                // The class-name test is only a cheap filter; renderSwitchScreen checks again with
                // instanceof, against the client's current screen rather than the screen passed
                // in.
                if (screen != null && screen.getClass().getName().contains("BattleGUI"))
                    renderSwitchScreen(gui, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        });
        CobblemonBattleInfoClient.debug("CustomBattleController initialized");
    }

    /** On the switch selection, draws the tooltip of the tile under the mouse. */
    private static void renderSwitchScreen(class_332 gui, int mouseX, int mouseY) {
        // Each early return leaves the screen as Cobblemon drew it: the tooltips setting must be
        // on, the screen must be a BattleGUI and its current action selection must be the switch
        // selection.
        if (!BattleExtrasConfig.isSwitchTooltipsEnabled()) return;
        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        if (!(cur instanceof BattleGUI battleGui)) return;
        if (!(battleGui.getCurrentActionSelection() instanceof BattleSwitchPokemonSelection selection)) return;
        // Right and bottom edges are exclusive, so two adjacent tiles can never both match. The
        // loop returns after the first hit, so at most one tooltip is drawn per frame.
        for (BattleSwitchPokemonSelection.SwitchTile tile : selection.getTiles()) {
            if (tile == null || tile.getPokemon() == null) continue;
            int x = getTileX(tile), y = getTileY(tile), w = getTileWidth(tile), h = getTileHeight(tile);
            if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) continue;
            renderSwitchMovesTooltip(gui, tile, x, y, w, h);
            return;
        }
    }

    // ───────────────────────────── tile rectangle ─────────────────────────────

    public static int getTileX(Object tile) {
        // Tiles are typed Object for the reflective callers. Anything that is not a SwitchTile
        // reads as 0, and float positions are rounded (12.5f gives 13).
        return tile instanceof BattleSwitchPokemonSelection.SwitchTile t ? Math.round(t.getX()) : 0;
    }

    public static int getTileY(Object tile) {
        return tile instanceof BattleSwitchPokemonSelection.SwitchTile t ? Math.round(t.getY()) : 0;
    }

    /**
     * The width is the same for every tile. A non-tile gets 0, an empty rectangle that the mouse
     * test can never hit.
     */
    public static int getTileWidth(Object tile) {
        return tile instanceof BattleSwitchPokemonSelection.SwitchTile ? TILE_WIDTH : 0;
    }

    public static int getTileHeight(Object tile) {
        return tile instanceof BattleSwitchPokemonSelection.SwitchTile ? TILE_HEIGHT : 0;
    }

    // ───────────────────────────── switch tooltip ─────────────────────────────

    /**
     * The hovered tile's tooltip. Classic: the fixed box beside the tile, towards the screen
     * centre. Custom: a box under the tile (above it when there is no room below), drawn by one
     * {@link #drawFancySwitchTooltipBox} call before any content.
     */
    public static void renderSwitchMovesTooltip(class_332 ctx, Object tile, int tileX, int tileY, int tileWidth, int tileHeight) {
        Pokemon pokemon = tile instanceof BattleSwitchPokemonSelection.SwitchTile t ? t.getPokemon() : null;
        if (pokemon == null) return;
        // Content is rebuilt every frame the tile is hovered, so PP, HP and the opponent are
        // always current.
        SwitchContent c = content(pokemon);
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        if (!BattleExtrasConfig.isCustomSwitchTooltipsEnabled()) {
            int screenWidth = mc.method_22683().method_4486();
            int screenHeight = mc.method_22683().method_4502();
            // A tile whose centre is left of the screen centre gets the box on its right,
            // otherwise on its left, each with a 2 px gap. Example: width 400, tile x 300, width
            // 94; centre 347 is not below 200, so tx = 300 - 113 - 2 = 185.
            int tx = tileX + tileWidth / 2 < screenWidth / 2 ? tileX + tileWidth + 2 : tileX - CLASSIC_W - 2;
            // The box is centred on the tile vertically, then kept 2 px inside the screen.
            // Example: tileY 10 gives 10 + 14 - 63 = -39, clamped to 2. On a screen shorter than
            // 130 px the outer max still wins, so the box stays at 2.
            int ty = Math.max(2, Math.min(screenHeight - CLASSIC_H - 2, tileY + tileHeight / 2 - CLASSIC_H / 2));
            renderClassicSwitchMovesTooltip(ctx, font, c.moves(), c.previews(), c.ability(), c.speed(), c.matchups(),
                    Math.max(2, tx), ty);
            return;
        }

        String header = c.name();
        // The sub line joins ability and speed with two spaces and is the empty string when both
        // are null, so it is measured and drawn without a null check.
        String sub = (c.ability() != null ? c.ability() : "") + (c.speed() != null ? "  Spe " + c.speed() : "");
        List<class_5250> damageLines = new ArrayList<>();
        // The width covers the header, the sub line, each "name  PP" row, and each damage
        // component plus the 4 px extra indent it is drawn with.
        int textW = Math.max(font.method_1727(header), font.method_1727(sub));
        for (int i = 0; i < c.moves().size(); i++) {
            SwitchMoveInfo m = c.moves().get(i);
            textW = Math.max(textW, font.method_1727(m.name() + "  " + ppText(m)));
            class_5250 dmg = MoveDamagePreviewCalculator.buildSwitchSummaryComponent(null, c.previews().get(i), false);
            damageLines.add(dmg);
            if (dmg != null) textW = Math.max(textW, font.method_27525(dmg) + 4);
        }
        // The box is never narrower than the tile it hangs from.
        int width = Math.max(tileWidth, textW + PAD * 2);
        // Height is two header lines, one line per move, and one more line per move that has
        // damage. Example: four moves, three with damage, gives 8 + 20 + 40 + 30 = 98.
        int height = PAD * 2 + LINE_H * 2;
        for (class_5250 dmg : damageLines) height += LINE_H + (dmg != null ? LINE_H : 0);

        int screenHeight = mc.method_22683().method_4502();
        int x = tileX;
        int y = tileY + tileHeight + 2;
        // When the box would run past the bottom margin it moves above the tile, clamped 2 px from
        // the top.
        if (y + height > screenHeight - 2) y = Math.max(2, tileY - height - 2);

        // The box is drawn before the text so the text lies on top of it.
        drawFancySwitchTooltipBox(ctx, x, y, width, height);

        UiStyle style = UiStyle.current();
        ctx.method_51448().method_22903();
        // The text is pushed 400 forward in z and popped at the end, keeping it in front of what
        // the screen already drew.
        ctx.method_51448().method_46416(0f, 0f, 400f);
        int ty = y + PAD;
        ctx.method_51433(font, header, x + PAD, ty, style.text(0xFFFFFFFF), style.shadow());
        ty += LINE_H;
        ctx.method_51433(font, sub, x + PAD, ty, style.text(0xFFB8B8B8), style.shadow());
        ty += LINE_H;
        // The row height must be computed the same way as in the height sum, or the rows and the
        // box would no longer line up.
        for (int i = 0; i < c.moves().size(); i++) {
            SwitchMoveInfo m = c.moves().get(i);
            class_5250 dmg = damageLines.get(i);
            int rowH = LINE_H + (dmg != null ? LINE_H : 0);
            // matchups, previews and moves are filled one entry per move in content(), so index i
            // is valid in all three.
            drawMatchupBorder(ctx, x + 2, ty - 1, x + width - 2, ty + rowH - 1, c.matchups().get(i));
            // typeColor is 0xRRGGBB, so the alpha byte is forced to opaque here.
            ctx.method_51433(font, m.name(), x + PAD, ty, 0xFF000000 | m.typeColor(), style.shadow());
            String pp = ppText(m);
            // PP is right-aligned against the inner padding.
            ctx.method_51433(font, pp, x + width - PAD - font.method_1727(pp), ty, style.text(0xFFD0D0D0), style.shadow());
            ty += LINE_H;
            if (dmg != null) {
                // The 4 px indent here is the same 4 px added when measuring textW.
                ctx.method_51439(font, dmg, x + PAD + 4, ty, 0xFFFFFFFF, style.shadow());
                ty += LINE_H;
            }
        }
        ctx.method_51448().method_22909();
    }

    /** The Custom tooltip's themed box. */
    public static void drawFancySwitchTooltipBox(class_332 ctx, int startX, int startY, int slotWidth, int tooltipHeight) {
        // Blending is turned on so the style frame's translucent colours blend with the screen;
        // the frame uses full opacity.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        UiStyle.current().frame(ctx, startX, startY, startX + slotWidth, startY + tooltipHeight, 0, 1.0f);
    }

    // ───────────────────────────── Classic tooltip ─────────────────────────────

    /**
     * Classic switch tooltip: a fixed 113×126 box at (tooltipX, tooltipY) with the ability and
     * speed, then one row per move with its PP and, when known, its damage range.
     */
    public static void renderClassicSwitchMovesTooltip(class_332 ctx, class_327 textRenderer, List<?> moveInfos,
                                                       List<?> previews, String ability, Integer speed,
                                                       List<?> matchups, int tooltipX, int tooltipY) {
        int x = tooltipX, y = tooltipY;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0f, 0f, 400f);
        // Vanilla-like tooltip plate: dark body, purple gradient border.
        ctx.method_25294(x, y, x + CLASSIC_W, y + CLASSIC_H, 0xF0100010);
        ctx.method_25296(x, y, x + 1, y + CLASSIC_H, 0x505000FF, 0x5028007F);
        ctx.method_25296(x + CLASSIC_W - 1, y, x + CLASSIC_W, y + CLASSIC_H, 0x505000FF, 0x5028007F);
        ctx.method_25294(x, y, x + CLASSIC_W, y + 1, 0x505000FF);
        ctx.method_25294(x, y + CLASSIC_H - 1, x + CLASSIC_W, y + CLASSIC_H, 0x5028007F);

        int ty = y + PAD;
        // A missing or blank ability leaves its line empty but still reserved, so speed stays on
        // the second line.
        if (ability != null && !ability.isBlank()) {
            drawFitted(ctx, textRenderer, ability, x + PAD, ty, 0xFFFFFF55);
        }
        ty += LINE_H;
        if (speed != null) {
            ctx.method_51433(textRenderer, "Speed " + speed, x + PAD, ty, 0xFFB8B8B8, true);
        }
        // The extra 2 px separates the header lines from the move rows.
        ty += LINE_H + 2;
        // Four 25 px move rows fill the rest of the box.
        for (int i = 0; i < moveInfos.size() && i < 4; i++) {
            // Entries that are not SwitchMoveInfo are skipped without advancing ty, so the next
            // move takes their row.
            if (!(moveInfos.get(i) instanceof SwitchMoveInfo m)) continue;
            // A missing or non-Float matchup counts as 1, which draws no border.
            Object matchup = matchups != null && i < matchups.size() ? matchups.get(i) : null;
            drawMatchupBorder(ctx, x + 2, ty - 1, x + CLASSIC_W - 2, ty + 24, matchup instanceof Float f ? f : 1f);
            drawFitted(ctx, textRenderer, m.name(), x + PAD, ty + 1, 0xFF000000 | m.typeColor());
            String pp = ppText(m);
            // PP and damage share one frame scaled to 0.75 at (x + 4, ty + 12). Offsets inside it,
            // like the damage's PP width + 6, are in scaled units.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + PAD, ty + 12, 0f);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_51433(textRenderer, pp, 0, 0, 0xFFD0D0D0, true);
            Object preview = previews != null && i < previews.size() ? previews.get(i) : null;
            class_5250 dmg = preview instanceof MoveDamagePreviewCalculator.DamagePreview pv
                    ? MoveDamagePreviewCalculator.buildSwitchSummaryComponent(null, pv, false) : null;
            if (dmg != null) {
                ctx.method_51439(textRenderer, dmg, textRenderer.method_1727(pp) + 6, 0, 0xFFFFFFFF, true);
            }
            ctx.method_51448().method_22909();
            // Each move row takes 25 px: name line, scaled PP and damage line, and a gap.
            ty += 25;
        }
        ctx.method_51448().method_22909();
    }

    /** Draws text, scaled down to fit the Classic box's inner width when it is too wide. */
    private static void drawFitted(class_332 ctx, class_327 font, String text, int x, int y, int color) {
        // The inner width is 113 - 8 = 105. Example: a 140 px string is drawn at 105 / 140 = 0.75.
        int max = CLASSIC_W - PAD * 2;
        int w = font.method_1727(text);
        if (w <= max) {
            ctx.method_51433(font, text, x, y, color, true);
            return;
        }
        // Translating before scaling keeps the text's top-left at (x, y) and shrinks it from
        // there.
        float s = max / (float) w;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0f);
        ctx.method_51448().method_22905(s, s, 1f);
        ctx.method_51433(font, text, 0, 0, color, true);
        ctx.method_51448().method_22909();
    }

    /**
     * While the matchup border is on, outlines a move row by its effectiveness against the
     * opponent's active Pokémon: green when super effective, red when resisted, grey when it has
     * no effect; neutral rows get none.
     */
    private static void drawMatchupBorder(class_332 ctx, int x1, int y1, int x2, int y2, float eff) {
        // The order of tests matters. Immune (0 or less) is checked first, then 2 or more, then
        // below 1. Values from 1 up to but not including 2 return without an outline. Example: 0.5
        // × 2 = 1, no border.
        if (!BattleExtrasConfig.isSwitchMatchupBorderEnabled()) return;
        int color;
        if (eff <= 0f) color = 0xFF808080;
        else if (eff >= 2f) color = 0xFF55FF55;
        else if (eff < 1f) color = 0xFFFF5555;
        else return;
        UiStyle.outline(ctx, x1, y1, x2, y2, color);
    }

    private static String ppText(SwitchMoveInfo m) {
        // For example "15/20 PP".
        return m.pp() + "/" + m.maxPp() + " PP";
    }

    // ───────────────────────────── content and damage ─────────────────────────────

    private static SwitchContent content(Pokemon p) {
        // With no active opponent there are no opponent types, so every matchup stays 1 and no
        // damage preview is made.
        ClientBattlePokemon opponent = MoveInsights.activeOpponent();
        List<String> oppTypes = opponent != null ? formTypes(opponent) : List.of();
        boolean damage = opponent != null && BattleExtrasConfig.showSwitchTooltipDamageRange();
        List<SwitchMoveInfo> moves = new ArrayList<>();
        List<MoveDamagePreviewCalculator.DamagePreview> previews = new ArrayList<>();
        List<Float> matchups = new ArrayList<>();
        // Null move slots are skipped. The three lists are always appended together, keeping them
        // parallel.
        for (Move mv : p.getMoveSet().getMoves()) {
            if (mv == null) continue;
            MoveTemplate t = mv.getTemplate();
            // The move's type goes through HiddenPowerHelper, so the matchup and the colour use
            // the type it has for this Pokémon.
            ElementalType type = HiddenPowerHelper.effective(t, p);
            String typeName = MoveAdvisor.norm(type.getName());
            moves.add(new SwitchMoveInfo(t.getDisplayName().getString(),
                    AttachedPanelRenderer.typeColor(typeName), mv.getCurrentPp(), mv.getMaxPp()));
            // Passing null as the battler marks this as a switch-in preview. A null entry means no
            // damage line.
            previews.add(damage ? calculateSwitchDamagePreview(p, null, t, opponent) : null);
            // Status moves have no matchup; they count as neutral.
            float eff = 1f;
            // Effectiveness multiplies over the opponent's types. Example: a type doubled by both
            // of them gives 2 × 2 = 4.
            if (!BuildInference.isStatus(t)) {
                for (String ot : oppTypes) eff *= TypeChart.getEffectivenessAgainstTypes(typeName, ot, null);
            }
            matchups.add(eff);
        }
        String ability = null;
        // The ability name is the display name looked up by id, falling back to the prettified id.
        // Any failure leaves it null, so the ability line stays empty.
        try {
            String id = MoveAdvisor.norm(p.getAbility().getName());
            ability = FormAbilityHelper.abilityDisplayNameFromId(id);
            if (ability == null) ability = FormAbilityHelper.prettyId(id);
        } catch (Throwable ignored) {
        }
        Integer speed = null;
        // A failing stat lookup leaves speed null, so no speed text is shown.
        try {
            speed = p.getStat(Stats.SPEED);
        } catch (Throwable ignored) {
        }
        return new SwitchContent(p.getDisplayName(false).getString(), moves, previews, ability, speed, matchups);
    }

    /** The battle form's type names (normalised) of an opponent battler. */
    static List<String> formTypes(ClientBattlePokemon bp) {
        // When no battle form is known, the species' standard form supplies the types.
        FormData form = FormAbilityHelper.effectiveBattleForm(bp, "opponent");
        if (form == null) form = bp.getSpecies().getStandardForm();
        List<String> out = new ArrayList<>();
        for (ElementalType t : FormAbilityHelper.types(form)) out.add(MoveAdvisor.norm(t.getName()));
        return out;
    }

    /**
     * Damage range of {@code attacker}'s {@code move} against the opponent's {@code defender},
     * through MoveDamagePreviewCalculator as MoveAdvisor drives it. {@code attackerBattler} is the
     * attacker's battle state when it is the active Pokémon (its stages, form, tracked item and
     * ability count); null for a switch-in, which enters with no stages and whose preview is kept
     * out of the damage detail cache and build inference.
     */
    public static MoveDamagePreviewCalculator.DamagePreview calculateSwitchDamagePreview(
            Pokemon attacker, ClientBattlePokemon attackerBattler, MoveTemplate move, ClientBattlePokemon defender) {
        if (attacker == null || move == null || defender == null) return null;
        try {
            // The battle form is used only for the active battler; a switch-in uses its party
            // form.
            FormData myForm = attackerBattler != null ? FormAbilityHelper.effectiveBattleForm(attackerBattler, "player") : null;
            if (myForm == null) myForm = attacker.getForm();
            FormData oppForm = FormAbilityHelper.effectiveBattleForm(defender, "opponent");
            if (oppForm == null) oppForm = defender.getSpecies().getStandardForm();
            List<String> myTypes = new ArrayList<>();
            for (ElementalType t : FormAbilityHelper.types(myForm)) myTypes.add(MoveAdvisor.norm(t.getName()));
            List<String> oppTypes = new ArrayList<>();
            for (ElementalType t : FormAbilityHelper.types(oppForm)) oppTypes.add(MoveAdvisor.norm(t.getName()));

            // A tracked ability replaces the party ability only when the tracker marks it
            // temporary and knows its id.
            String ability = attacker.getAbility().getName().toLowerCase(Locale.ROOT);
            if (attackerBattler != null) {
                ItemAbilityTracker.State st = ItemAbilityTracker.get("player", attackerBattler);
                if (st != null && st.abilityTemporary && st.abilityId != null) ability = MoveAdvisor.norm(st.abilityId);
            }
            String status = null;
            // Status comes from the battler when active, otherwise from the party Pokémon. A
            // failure leaves it null, treated as no status.
            try {
                if (attackerBattler != null) {
                    status = attackerBattler.getStatus() != null ? attackerBattler.getStatus().getShowdownName() : null;
                } else if (attacker.getStatus() != null && attacker.getStatus().getStatus() != null) {
                    status = attacker.getStatus().getStatus().getShowdownName();
                }
            } catch (Throwable ignored) {
            }
            // A switch-in's HP ratio is clamped to 0.001..1, and max health is floored at 1 to
            // avoid dividing by zero. Example: 30 / 120 = 0.25.
            float myRatio = attackerBattler != null ? MoveAdvisor.ratio(attackerBattler)
                    : Math.max(0.001f, Math.min(1f, attacker.getCurrentHealth() / (float) Math.max(1, attacker.getMaxHealth())));
            // Stages are read only for the active battler; a switch-in gets 0 for all three.
            int atkStage = attackerBattler != null ? SpeedTiers.stageFor("player", attackerBattler, "attack") : 0;
            int spaStage = attackerBattler != null ? SpeedTiers.stageFor("player", attackerBattler, "special-attack") : 0;
            int defStage = attackerBattler != null ? SpeedTiers.stageFor("player", attackerBattler, "defense") : 0;
            // The attacker counts as grounded unless it is Flying type or its ability normalises
            // to levitate.
            boolean grounded = !myTypes.contains("flying") && !MoveAdvisor.norm(ability).equals("levitate");
            MoveDamagePreviewCalculator.AttackContext attack = new MoveDamagePreviewCalculator.AttackContext(
                    Math.max(1, attacker.getLevel()),
                    MoveAdvisor.stat(attacker, myForm, Stats.ATTACK),
                    MoveAdvisor.stat(attacker, myForm, Stats.SPECIAL_ATTACK),
                    atkStage, spaStage, status, grounded,
                    MoveAdvisor.itemPath(attacker, attackerBattler), ability, myRatio,
                    MoveAdvisor.stat(attacker, myForm, Stats.DEFENCE), defStage);
            MoveDamagePreviewCalculator.DefenceContext defence =
                    MoveAdvisor.defence(defender, oppForm, oppTypes, MoveAdvisor.ratio(defender));

            // The type comes through HiddenPowerHelper here too, so effectiveness and STAB agree
            // with the tooltip's matchup.
            String typeName = MoveAdvisor.norm(HiddenPowerHelper.effective(move, attacker).getName());
            float eff = 1f;
            for (String t : oppTypes) eff *= TypeChart.getEffectivenessAgainstTypes(typeName, t, null);
            // STAB is 1.5 when the move's type is one of the attacker's types, else 1.
            float stab = myTypes.contains(typeName) ? 1.5f : 1f;

            boolean switchIn = attackerBattler == null;
            // Both flags are true only for a switch-in and are reset to false in finally, so they
            // cannot affect later calculations even when calculatePreview throws.
            DamageRefiner.QUIET.set(switchIn);
            DamageRefiner.HYPOTHETICAL.set(switchIn);
            try {
                return MoveDamagePreviewCalculator.calculatePreview(attack, defence, move, eff, stab);
            } finally {
                DamageRefiner.QUIET.set(false);
                DamageRefiner.HYPOTHETICAL.set(false);
            }
        } catch (Throwable t) {
            // Any failure is logged at debug level and returns null, which the tooltips show as no
            // damage line.
            CobblemonBattleInfoClient.debug("[CustomBattleController] damage preview failed: {}", t.toString());
            return null;
        }
    }
}
