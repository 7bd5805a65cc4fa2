/*
 * Draws Cobblemon battle info panels under the active Pokémon tiles, and a tooltip for whichever
 * panel zone is under the mouse, using two screen-render callbacks. The callback from init()
 * clears the shared pendingHover field, then draws each side's panels and stores the last hovered
 * zone there. Each side uses either the classic fixed-size column (renderSide) or the attached
 * style (renderAttachedSide). The callback from initLate() takes and clears that field and draws
 * the matching tooltip, so a tooltip appears only if the panel callback filled the field before
 * the tooltip callback reads it. Move tooltips add spoiler lines, cached in THREAT_LINES under a
 * key built from their content.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import name.modid.platform.Services;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Draws persistent party/opponent info panels beneath the active Pokémon tiles of the battle screen,
 * plus the tooltips for the hover zones those panels record.
 */
public final class PinnedInfoPanelRenderer {
    /**
     * Never instantiated; every member and all state here are static.
     */
    private PinnedInfoPanelRenderer() {}

    public static void initLate() {
        // Without Cobblemon the callback is never registered, so pendingHover stays null and no
        // tooltip is ever drawn.
        if (!Services.PLATFORM.isModLoaded("cobblemon")) return;
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            // Draws the tooltip for the zone recorded by the panel pass registered in init().
            PanelHover hovered = pendingHover;
            // The field is cleared as soon as it is read, so a recorded zone produces at most one
            // tooltip draw.
            pendingHover = null;
            try {
                // The screen is checked again, so a zone recorded on the battle screen is not
                // drawn once another screen is showing.
                if (hovered != null && isBattleGUI(screen)) renderHoverTooltip(gui, hovered, mouseX, mouseY);
            } catch (Throwable ignored) {}
        });
    }

    public static void init() {
        if (!Services.PLATFORM.isModLoaded("cobblemon")) return;
        Services.EVENTS.registerScreenRender((screen, gui, mouseX, mouseY, tickDelta) -> {
            // Errors are swallowed so they never escape into the screen render.
            try {
                // The field is cleared before any early return in render(), so a zone from an
                // earlier frame cannot survive a frame in which no panels were drawn.
                pendingHover = null;
                if (isBattleGUI(screen)) render(gui, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        });
    }

    /** Detects the Cobblemon battle screen by its class name. */
    private static boolean isBattleGUI(net.minecraft.class_437 screen) {
        // This is a substring match on the runtime class name, so any screen class whose name
        // contains "BattleGUI" counts, and a null screen never does.
        return screen != null && screen.getClass().getName().contains("BattleGUI");
    }

    /** A hover zone found during the panel pass, awaiting its tooltip draw. */
    private record PanelHover(PinnedHoverZone zone, int mouseX, int mouseY) {}

    /**
     * Written only by render() and reset at the start of each panel pass; read and nulled by the
     * tooltip pass. Null means nothing is hovered.
     */
    private static PanelHover pendingHover;
    /**
     * Unscaled size of a classic panel body. It sets the scaled footprint and bounds the hit-test;
     * for example, at scale 0.75 the width rounds to 112.
     */
    private static final int BODY_WIDTH = 149;
    private static final int BODY_HEIGHT = 117;
    /**
     * Vertical gap between the lowest tile's bottom edge and the panel column in the classic
     * layout.
     */
    private static final int GAP_BELOW_TILE = 18;
    /**
     * Horizontal gap between neighbouring panels in a multi-slot column.
     */
    private static final int PANEL_SPACING = 3;

    /**
     * Draws nothing unless panels are enabled, a battle exists and is not minimised, and the
     * battle opacity is above 0.01. The player side is processed before the opponent side.
     */
    private static void render(class_332 gui, int mouseX, int mouseY) {
        ExtrasPlusConfig cfg = ExtrasPlusConfig.get();
        if (!cfg.pinnedPanelsEnabled) return;

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null || battle.getMinimised()) return;
        if (BattleOpacityHelper.getBattleOpacity() <= 0.01f) return;

        List<PanelHover> hovered = new ArrayList<>();
        if (cfg.pinnedPlayerPanel) renderSide(gui, battle, true, mouseX, mouseY, hovered);
        if (cfg.pinnedOpponentPanel) renderSide(gui, battle, false, mouseX, mouseY, hovered);
        // Keep the last hovered zone for the tooltip hook registered in initLate(), if tooltips are enabled.
        pendingHover = cfg.pinnedHoverTooltips && !hovered.isEmpty() ? hovered.get(hovered.size() - 1) : null;
    }

    /** Helper to collect all active Pokémon from a battle side. */
    static List<ActiveClientBattlePokemon> collectActives(ClientBattleSide side) {
        // An empty list is returned for a null side. Actives are gathered actor by actor in each
        // actor's own order, and entries that are null or have no battle Pokémon are skipped.
        List<ActiveClientBattlePokemon> list = new ArrayList<>();
        if (side == null) return list;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active != null && active.getBattlePokemon() != null) list.add(active);
            }
        }
        return list;
    }

    private static void renderSide(class_332 gui, ClientBattle battle, boolean playerSide, int mouseX, int mouseY, List<PanelHover> hovered) {
        // The attached-to-tile panel style replaces the classic pinned layout below when enabled.
        if (ExtrasPlusConfig.get().attachedPanelStyle) {
            renderAttachedSide(gui, battle, playerSide, mouseX, mouseY, hovered);
            return;
        }
        // The side comes from BattleSideHelper, so what counts as the player side follows its
        // rules.
        ClientBattleSide side = playerSide ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
        List<ActiveClientBattlePokemon> actives = collectActives(side);
        if (actives.isEmpty()) return;

        class_310 client = class_310.method_1551();
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        // True when the battle type has more than one Pokémon per side, e.g. doubles; this changes
        // how tiles and panels are placed.
        boolean isMulti = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;

        int count = actives.size();
        int maxBottom = 0;
        // Starts at the extreme opposite value, so the first tile always replaces it. The player
        // side keeps the leftmost tile edge and the opponent side the rightmost.
        float anchorEdge = playerSide ? Float.MAX_VALUE : -Float.MAX_VALUE;
        List<ActiveClientBattlePokemon> ordered = new ArrayList<>(count);
        // Filled with nulls so that ordered.set(slot, ...) can write any slot in whatever order
        // the slots arrive.
        for (int i = 0; i < count; i++) ordered.add(null);

        // Pass 1: gather tile placements so every panel in the stack aligns under the lowest tile.
        for (int i = 0; i < count; i++) {
            ActiveClientBattlePokemon active = actives.get(i);
            // Opponent slots are ranked in reverse order; panels follow the tile ranks.
            int slot = playerSide ? i : (count - 1 - i);
            CustomBattleTileRenderer.TilePlacement placement = CustomBattleTileRenderer
                    .calculateTilePlacement(client, battle, active, playerSide, slot, isMulti);
            // Every panel in the column shares one Y, taken from the lowest tile bottom among all
            // slots.
            maxBottom = Math.max(maxBottom, placement.y() + placement.height());
            if (playerSide) {
                anchorEdge = Math.min(anchorEdge, placement.x() + 1);
            } else {
                anchorEdge = Math.max(anchorEdge, placement.x() + placement.width() - 1);
            }
            // ordered is indexed by tile rank rather than by actor order. For example, with two
            // opponents, actives 0 and 1 go to slots 1 and 0.
            if (slot >= 0 && slot < count) ordered.set(slot, active);
        }

        // A single Ultra tile anchors the panel to its frame bounds instead.
        if (count == 1 && !isMulti && UltraTileRenderer.active()) {
            int[] frame = UltraTileRenderer.bounds(playerSide);
            // GAP_BELOW_TILE is taken off here because it is added back below. For example, a
            // frame at y 40 with height 60 gives maxBottom 81, so panelY is 99, one pixel above
            // the frame bottom.
            maxBottom = frame[1] + frame[3] - GAP_BELOW_TILE - 1;
            // The player panel starts at the frame's left edge; the opponent panel ends at the
            // frame's right edge.
            anchorEdge = playerSide ? frame[0] : frame[0] + frame[2];
        }

        ExtrasPlusConfig cfg = ExtrasPlusConfig.get();
        float scale = cfg.pinnedPanelScale;
        int scaledWidth = Math.round(BODY_WIDTH * scale);
        int scaledHeight = Math.round(BODY_HEIGHT * scale);
        int panelY = maxBottom + GAP_BELOW_TILE + cfg.pinnedOffsetY;
        // Player panels start at the anchor and run rightward. The opponent's first panel is
        // placed so its right edge sits on the anchor, and further panels run leftward. A positive
        // offsetX moves the column rightward on the player side and leftward on the opponent side.
        int startX = playerSide ? Math.round(anchorEdge) + cfg.pinnedOffsetX
                                : Math.round(anchorEdge) - scaledWidth - cfg.pinnedOffsetX;

        // Shift the whole column off the party/opponent info side strip when requested.
        if (cfg.pinnedAvoidSideStrips) {
            int[] strip = playerSide ? PartyInfoSideRenderer.getLastStripBounds()
                    : OpponentInfoSideRenderer.getLastStripBounds();
            // For example, two panels 112 wide with spacing 3 give a group 227 wide.
            int groupWidth = count * scaledWidth + (count - 1) * PANEL_SPACING;
            // groupX is the group's leftmost pixel. The opponent group starts from the last panel,
            // (count-1) steps left of startX.
            int groupX = playerSide ? startX : startX - (count - 1) * (scaledWidth + PANEL_SPACING);
            if (strip != null && overlaps(groupX, panelY, groupWidth, scaledHeight, strip[0], strip[1], strip[2], strip[3])) {
                // The strip counts as left when its horizontal centre is left of the screen
                // centre. The group then moves to the strip's far side with a 2-pixel gap.
                boolean stripOnLeft = strip[0] + strip[2] / 2 < screenWidth / 2;
                if (playerSide) {
                    // On the player side the group goes right of a left strip, or ends 2 pixels
                    // before a right strip.
                    startX = stripOnLeft ? strip[0] + strip[2] + 2 : strip[0] - groupWidth - 2;
                } else {
                    // panels run leftward from their start, so shift by the full group width
                    startX = stripOnLeft ? strip[0] + strip[2] + 2 + (count - 1) * (scaledWidth + PANEL_SPACING)
                            : strip[0] - scaledWidth - 2;
                }
            }
        }

        // Clamp the column vertically on-screen.
        panelY = Math.max(0, Math.min(panelY, screenHeight - scaledHeight));

        // i is the tile rank, so each panel's horizontal position follows its tile's slot.
        for (int i = 0; i < ordered.size(); i++) {
            ActiveClientBattlePokemon active = ordered.get(i);
            // Slots with no active are skipped but keep their position, so a gap is left in the
            // column.
            if (active == null || active.getBattlePokemon() == null) continue;

            // Each rank steps one panel width plus PANEL_SPACING: rightward for the player and
            // leftward for the opponent.
            int panelX = playerSide ? startX + i * (scaledWidth + PANEL_SPACING) : startX - i * (scaledWidth + PANEL_SPACING);
            // Each panel is clamped on its own to fit within the screen width.
            panelX = Math.max(0, Math.min(panelX, screenWidth - scaledWidth));

            // The panel renderers record their hover zones in panel-local coordinates.
            List<PinnedHoverZone> zones = new ArrayList<>();
            // The pose is pushed, moved to the panel's corner and scaled, so the panel renderers
            // draw at 0,0 in unscaled panel units.
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(panelX, panelY, 0.0f);
            gui.method_51448().method_22905(scale, scale, 1.0f);
            try {
                // For the player's side, use real Pokémon data from the party when it can be found.
                if (playerSide) {
                    // The party Pokémon is looked up from the battle Pokémon; if it is not found,
                    // the same battle-derived renderer used for the opponent is used.
                    ClientBattlePokemon battlePokemon = active.getBattlePokemon();
                    Pokemon realPokemon = PartyInfoSideRenderer
                            .findPartyPokemonForBattlePokemon(battlePokemon);
                    if (realPokemon != null) {
                        PartyInfoSideRenderer.renderPinnedPanel(gui, realPokemon, 0, 0, zones);
                    } else {
                        OpponentInfoSideRenderer.renderPinnedPanelForActive(
                                gui, battle, active, 0, 0, zones);
                    }
                } else {
                    // Coordinates are relative since we're already translated to panelX, panelY.
                    OpponentInfoSideRenderer.renderPinnedPanelForActive(
                            gui, battle, active, 0, 0, zones);
                }
            } catch (Throwable ignored) {
                // A panel render error must not stop the other panels from rendering this frame.
            } finally {
                // Popping in finally keeps the pose stack balanced even when a panel renderer
                // throws.
                gui.method_51448().method_22909();
            }

            // Hit-test in unscaled panel-local coordinates, only inside the panel body.
            double localX = (mouseX - panelX) / scale;
            double localY = (mouseY - panelY) / scale;
            // Only the first listed zone that contains the point is recorded for each panel.
            if (localX >= 0 && localY >= 0 && localX < BODY_WIDTH && localY < BODY_HEIGHT) {
                for (PinnedHoverZone zone : zones) {
                    if (zone.contains(localX, localY)) {
                        hovered.add(new PanelHover(zone, mouseX, mouseY));
                        break;
                    }
                }
            }
        }
    }

    // --- Attached-to-tile panel style ---------------------------------

    /** Builds the PanelData for one active Pokémon: real party data when {@code playerSide} and the
     *  party Pokémon is found, otherwise the data collected from the battle, flagged with
     *  {@code playerSide}. */
    private static PanelData collectData(ClientBattle battle, ActiveClientBattlePokemon active, boolean playerSide) {
        // Party data is used only when the caller passes playerSide and the party Pokémon is
        // found. That data is returned as collectPanelData built it, without setting the
        // playerSide flag.
        if (playerSide) {
            Pokemon real = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(active.getBattlePokemon());
            if (real != null) {
                return PartyInfoSideRenderer.collectPanelData(real);
            }
        }
        PanelData d = OpponentInfoSideRenderer.collectPanelDataForActive(battle, active);
        // Battle-derived data is marked with the requested side so the renderer can treat it as
        // the player's own or not.
        d.playerSide = playerSide;
        return d;
    }

    /**
     * This is the attached style. Panel height depends on each Pokémon's data, and each panel is
     * moved off the side strip on its own, rather than as a whole column.
     */
    private static void renderAttachedSide(class_332 gui, ClientBattle battle, boolean playerSide, int mouseX, int mouseY, List<PanelHover> hovered) {
        ClientBattleSide side = playerSide ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
        List<ActiveClientBattlePokemon> actives = collectActives(side);
        if (actives.isEmpty()) return;

        class_310 client = class_310.method_1551();
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        boolean isMulti = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        ExtrasPlusConfig cfg = ExtrasPlusConfig.get();
        float scale = cfg.pinnedPanelScale;
        // The battle opacity is passed to the panel renderer so panels fade along with the battle
        // UI.
        float opacity = BattleOpacityHelper.getBattleOpacity();

        int count = actives.size();
        int maxBottom = 0;
        // Parallel lists indexed by tile rank so each panel pairs with the tile in the same slot.
        List<ActiveClientBattlePokemon> ordered = new ArrayList<>();
        List<CustomBattleTileRenderer.TilePlacement> placements = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ordered.add(null);
            placements.add(null);
        }
        for (int i = 0; i < count; i++) {
            ActiveClientBattlePokemon active = actives.get(i);
            int slot = playerSide ? i : (count - 1 - i);
            CustomBattleTileRenderer.TilePlacement placement = CustomBattleTileRenderer
                    .calculateTilePlacement(client, battle, active, playerSide, slot, isMulti);
            maxBottom = Math.max(maxBottom, placement.y() + placement.height());
            if (slot >= 0 && slot < count) {
                ordered.set(slot, active);
                placements.set(slot, placement);
            }
        }

        // Build inference + incoming-damage threats, both needing the OPPOSING side's active mons.
        ActiveClientBattlePokemon myActive = firstActive(BattleSideHelper.getPlayerSide(battle));
        ActiveClientBattlePokemon oppActive = firstActive(BattleSideHelper.getOpponentSide(battle));
        boolean spectating = BattleSideHelper.isSpectating(battle);

        // Collected once and reused for the player's first active and the opponent-side calculations.
        PanelData myData = null;
        // No player data is built while spectating, so the comparisons below receive null.
        if (myActive != null && !spectating) {
            myData = collectData(battle, myActive, true);
        }

        // 132 is the unscaled attached panel width; for example, at scale 0.75 it becomes 99.
        int totalWidth = Math.round(132 * scale);
        for (int i = 0; i < ordered.size(); i++) {
            ActiveClientBattlePokemon active = ordered.get(i);
            CustomBattleTileRenderer.TilePlacement placement = placements.get(i);
            // Empty slots, or slots without a placement, are skipped.
            if (active == null || active.getBattlePokemon() == null || placement == null) continue;

            // When spectating, neither side is treated as the player's own.
            PanelData d = playerSide && active == myActive && myData != null
                    ? myData : collectData(battle, active, playerSide && !spectating);
            if (spectating) d.playerSide = false;
            int w = totalWidth;
            try {
                // Modifier chips for this active against the opposing side's first active.
                ClientBattlePokemon otherMon = playerSide
                        ? (oppActive != null ? oppActive.getBattlePokemon() : null)
                        : (myActive != null ? myActive.getBattlePokemon() : null);
                // Failures are swallowed, so the panel still draws with no chips.
                d.modifiers = ModifierChips.collect(playerSide, active.getBattlePokemon(), otherMon);
            } catch (Throwable ignored) {
            }

            // Build inference (opposing sets) + incoming-damage spoiler (mine vs their active).
            try {
                // While spectating, every panel shows inference for its own Pokémon. A player
                // panel shows inference for the opponent's first active instead.
                if (spectating) {
                    d.inference = BuildInference.info(active.getBattlePokemon());
                } else if (playerSide) {
                    if (oppActive != null && oppActive.getBattlePokemon() != null) {
                        d.inference = BuildInference.info(oppActive.getBattlePokemon());
                    }
                } else {
                    // An opponent panel gets inference for its own Pokémon, plus incoming-damage
                    // threats against the player's party Pokémon if the option is on and that
                    // Pokémon is found.
                    d.inference = BuildInference.info(active.getBattlePokemon());
                    if (ExtrasPlusConfig.get().showIncomingDamage && myActive != null && myActive.getBattlePokemon() != null) {
                        Pokemon myMon = PartyInfoSideRenderer.findPartyPokemonForBattlePokemon(myActive.getBattlePokemon());
                        if (myMon != null) {
                            // The player's form is passed only when myData was built, which never
                            // happens while spectating.
                            d.threats = ThreatCalc.compute(active.getBattlePokemon(), myMon,
                                    myActive.getBattlePokemon(), myData != null ? myData.form : null);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Speed-tier report for the opposing active, compared against the player's own data.
            SpeedTiers.Report speedReport = null;
            try {
                if (spectating) {
                    // While spectating there is no player data to compare against, so null is
                    // passed.
                    speedReport = SpeedTiers.forOpponent(active.getBattlePokemon(), null);
                } else if (playerSide) {
                    if (oppActive != null && oppActive.getBattlePokemon() != null) {
                        // A player panel reports the opponent's first active, compared against
                        // this panel's own data.
                        speedReport = SpeedTiers.forOpponent(oppActive.getBattlePokemon(), d);
                    }
                } else {
                    speedReport = SpeedTiers.forOpponent(active.getBattlePokemon(), myData);
                }
            } catch (Throwable ignored) {
            }
            // The height is scaled from the data-dependent unscaled height, so the vertical clamp
            // uses the real footprint.
            int totalHeight = Math.round(AttachedPanelRenderer.height(d) * scale);

            int panelX;
            int panelY;
            // Layout has three cases: a lone Ultra frame, a lone vanilla tile, or a multi-slot
            // column.
            if (count == 1 && !isMulti && UltraTileRenderer.active()) {
                // A single Ultra tile: glue the panel to the bottom of the frame, on its outer edge.
                int[] frame = UltraTileRenderer.bounds(playerSide);
                // The opponent panel's right edge meets the frame's right edge.
                panelX = playerSide ? frame[0] : (frame[0] + frame[2] - w);
                // The panel starts one pixel above the frame bottom.
                panelY = frame[1] + frame[3] - 1;
            } else if (count == 1 && !isMulti) {
                // Vanilla tile: keep it directly beneath the tile.
                panelX = playerSide
                        ? Math.round(placement.x()) + 1
                        : Math.round(placement.x()) + 7 + 132 - w;
                // For example, with scale 0.75 (w 99), an opponent panel's left edge is tile x +
                // 40, so its right edge lands at tile x + 139.
                panelY = placement.y() + placement.height() + 14;
            } else {
                // Multi-slot: anchor the whole column to slot 0's tile edge and stack below the lowest tile.
                int colAnchor = playerSide
                        ? Math.round(placements.get(0).x()) + 1
                        : Math.round(placements.get(0).x()) + placements.get(0).width() - 1;
                // For example, with w 99, player rank 1 starts at colAnchor + 102, and opponent
                // rank 0 ends at colAnchor.
                panelX = playerSide ? colAnchor + i * (w + 3) : colAnchor - w - i * (w + 3);
                // 14 is the vertical gap used by this style in place of GAP_BELOW_TILE.
                panelY = maxBottom + 14;
            }
            // Panels glued to an Ultra frame ignore the configured offsets.
            boolean glued = count == 1 && !isMulti && UltraTileRenderer.active();
            if (!glued) {
                // The offset is mirrored on the opponent side, so a positive value moves that
                // panel leftward.
                panelX += playerSide ? cfg.pinnedOffsetX : -cfg.pinnedOffsetX;
                panelY += cfg.pinnedOffsetY;
            }
            if (cfg.pinnedAvoidSideStrips) {
                int[] strip = playerSide ? PartyInfoSideRenderer.getLastStripBounds()
                        : OpponentInfoSideRenderer.getLastStripBounds();
                if (strip != null && overlaps(panelX, panelY, w, totalHeight, strip[0], strip[1], strip[2], strip[3])) {
                    boolean stripOnLeft = strip[0] + strip[2] / 2 < screenWidth / 2;
                    // Only this panel moves, with a 2-pixel gap on whichever side of the strip
                    // faces the screen centre.
                    panelX = stripOnLeft ? strip[0] + strip[2] + 2 : strip[0] - w - 2;
                }
            }
            // The clamp comes after the offsets and strip shift so the final panel stays on
            // screen.
            panelX = Math.max(0, Math.min(panelX, screenWidth - w));
            panelY = Math.max(0, Math.min(panelY, screenHeight - totalHeight));

            List<PinnedHoverZone> zones = new ArrayList<>();
            gui.method_51448().method_22903();
            // The same push, translate and scale as in the classic style; zones are recorded in
            // unscaled panel units.
            gui.method_51448().method_46416(panelX, panelY, 0.0f);
            gui.method_51448().method_22905(scale, scale, 1.0f);
            try {
                AttachedPanelRenderer.render(gui, d, speedReport, zones, opacity);
            } catch (Throwable ignored) {
                // A render error must not blank the rest of the HUD this frame.
            } finally {
                // The pop is in finally so the pose stack stays balanced when render throws.
                gui.method_51448().method_22909();
            }

            // Hit-test the recorded zones in unscaled panel-local coordinates.
            double localX = (mouseX - panelX) / scale;
            double localY = (mouseY - panelY) / scale;
            // Unlike the classic style there is no body-bounds check, since the zones alone define
            // the hover area.
            for (PinnedHoverZone zone : zones) {
                if (zone.contains(localX, localY)) {
                    hovered.add(new PanelHover(zone, mouseX, mouseY));
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the side is null or has no usable active.
     */
    private static ActiveClientBattlePokemon firstActive(ClientBattleSide side) {
        List<ActiveClientBattlePokemon> list = collectActives(side);
        return list.isEmpty() ? null : list.get(0);
    }

    // --- Tooltip rendering -------------------------------------------------

    /** Base tooltip plus the extra spoiler lines, cached per key so hovering doesn't rebuild them each frame. */
    private static final java.util.Map<String, List<net.minecraft.class_2561>> THREAT_LINES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Adds spoiler lines to a move tooltip based on the payload type: a threat, an advisor
     * evaluation, or a "likely:" string. Any other payload gets base back unchanged. The extra
     * lines are built on every call; the key only decides whether an already combined list is
     * returned instead.
     */
    private static List<net.minecraft.class_2561> withThreatLines(String moveId, List<net.minecraft.class_2561> base, Object payload) {
        java.util.List<net.minecraft.class_2561> threat = new java.util.ArrayList<>();
        String key;
        if (payload instanceof ThreatCalc.Threat t) {
            // The key joins every threat value shown in the lines, so a changed value gives a
            // fresh cache entry.
            key = moveId + "|" + t.pctText() + "|" + t.ko() + "|" + t.builds() + "/" + t.totalBuilds() + "|" + t.revealed() + "|" + t.note();
            if (t.damaging()) {
                String prefix = "vs your active: ";
                int color = ThreatCalc.pctColor(t.maxPct());
                // A zero maximum shows the threat's note if it has one, else "no damage";
                // otherwise the percentage and KO text.
                String body = t.maxPct() == 0 ? (t.note() != null ? t.note() : "no damage") : t.pctText() + " \u00b7 " + t.ko();
                threat.add(net.minecraft.class_2561.method_43470(prefix)
                        .method_27694(s -> s.method_36139(0xB8B8B8))
                        .method_10852(net.minecraft.class_2561.method_43470(body)
                                .method_27694(s -> s.method_36139(color))));
            }
            // pp holds the uses left and the maximum; null means no count, so no PP line is added.
            int[] pp = BattleCounters.ppLeft(MoveInsights.activeOpponent(), moveId);
            if (pp != null) {
                // Adding the remaining PP to the key makes each use refresh the cached tooltip.
                key += "|pp" + pp[0];
                // Masking to the low 24 bits keeps only the RGB part of the colour.
                int ppColor = BattleCounters.ppColor(pp[0], pp[1]) & 0xFFFFFF;
                threat.add(net.minecraft.class_2561.method_43470("PP left: ")
                        .method_27694(s -> s.method_36139(0xB8B8B8))
                        .method_10852(net.minecraft.class_2561.method_43470(pp[0] + "/" + pp[1])
                                .method_27694(s -> s.method_36139(ppColor)))
                        .method_10852(net.minecraft.class_2561.method_43470("  (counted from its uses, assuming PP Ups)")
                                .method_27694(s -> s.method_36139(0x7A7A7A))));
            }
            // A move counts as remembered from an earlier battle when it is not revealed and its
            // note starts with "»".
            boolean remembered = !t.revealed() && t.note() != null && t.note().startsWith("\u00bb");
            // Exactly one of three status lines is added: revealed, remembered, or how many
            // remaining builds include it.
            threat.add(net.minecraft.class_2561.method_43470(t.revealed() ? "Revealed (used this battle)"
                            : remembered ? "\u00bb Used by this opponent in an earlier battle"
                            : "Likely: in " + t.builds() + "/" + t.totalBuilds() + " remaining builds")
                    .method_27694(s -> s.method_36139(t.revealed() ? 0xE8E8E8 : (remembered ? 0xC7A6FF : 0x9A9A9A))));
        } else if (payload instanceof MoveAdvisor.Eval ev) {
            // Our move evaluated against their active, plus the advisor's lines for it.
            MoveAdvisor.Advice advice = MoveAdvisor.current();
            java.util.List<MoveAdvisor.Line> lines = MoveAdvisor.lines(moveId);
            // The key includes the line count and the advisor's best move, danger and opponent
            // name, and each line's text and colours are appended below.
            key = moveId + "|" + ev.pctText() + "|" + ev.koText() + "|" + lines.size()
                    + "|" + (advice != null ? advice.bestId + advice.danger + "|" + advice.opponentName : "");
            if (ev.damaging()) {
                // Falls back to "them" when there is no current advice.
                String pvpPrefix = "vs " + (advice != null ? advice.opponentName : "them") + ": ";
                int pvpColor = ThreatCalc.pctColor(ev.maxPct());
                String ko = ev.koText();
                threat.add(net.minecraft.class_2561.method_43470(pvpPrefix)
                        .method_27694(s -> s.method_36139(0xB8B8B8))
                        .method_10852(net.minecraft.class_2561.method_43470(ev.pctText())
                                .method_27694(s -> s.method_36139(pvpColor)))
                        .method_10852(net.minecraft.class_2561.method_43470(ko.isEmpty() ? "" : "  " + ko)
                                .method_27694(s -> s.method_36139(MoveAdvisor.koColor(ev.koSure(), ev.koAny(), ev.builds()) & 0xFFFFFF))));
            }
            for (MoveAdvisor.Line line : lines) {
                final int lc = line.leftColor() & 0xFFFFFF;
                final int rc = line.rightColor() & 0xFFFFFF;
                key += "|" + line.left() + "|" + lc + "|" + line.right() + "|" + rc;
                threat.add(net.minecraft.class_2561.method_43470(line.left())
                        .method_27694(s -> s.method_36139(lc))
                        .method_10852(net.minecraft.class_2561.method_43470(line.right().isEmpty() ? "" : "  " + line.right())
                                .method_27694(s -> s.method_36139(rc))));
            }
            // With nothing to add, base is returned as is and nothing is cached.
            if (threat.isEmpty()) return base;
        } else if (payload instanceof String pct && pct.startsWith("likely:")) {
            // Just the build likelihood line.
            key = moveId + "|" + pct;
            if (pct.equals("likely:seen")) {
                threat.add(net.minecraft.class_2561.method_43470("\u00bb Used by this opponent in an earlier battle")
                        .method_27694(s -> s.method_36139(0xC7A6FF)));
            } else {
                threat.add(net.minecraft.class_2561.method_43470("Likely: in " + pct.substring(7) + " remaining builds")
                        .method_27694(s -> s.method_36139(0x9A9A9A)));
            }
        } else {
            // Zones without a recognised payload get the base tooltip, uncached.
            return base;
        }
        // On a hit, the previously combined list instance is returned again, not a new copy.
        List<net.minecraft.class_2561> cached = THREAT_LINES.get(key);
        if (cached == null) {
            cached = new java.util.ArrayList<>(base);
            cached.add(net.minecraft.class_2561.method_43473()); // blank separator line
            cached.addAll(threat);
            // Once the cache holds more than 128 entries it is emptied completely before the new
            // entry is added, which keeps its size bounded.
            if (THREAT_LINES.size() > 128) THREAT_LINES.clear();
            THREAT_LINES.put(key, cached);
        }
        return cached;
    }

    /** The speed-tier analysis as one tooltip: possible range, set-based tiers and the reasons builds were ruled out. */
    private static void renderSpeedTooltip(class_332 gui, SpeedTiers.Report r, int mouseX, int mouseY) {
        java.util.List<net.minecraft.class_2561> lines = new java.util.ArrayList<>();
        lines.add(net.minecraft.class_2561.method_43470("\u26A1 Speed \u2014 " + r.subject + "  (Lv " + r.level + ", base " + r.baseSpeed + ")")
                .method_27694(s -> s.method_36139(0xFFD700).method_10982(true)));
        if (r.trickRoom) lines.add(net.minecraft.class_2561.method_43470("Trick Room: the slower Pok\u00e9mon moves first").method_27694(s -> s.method_36139(0xFF6FD8)));
        // The player line appears only when the report carries the player's speed, which the
        // spectating path does not supply.
        if (r.mySpeed != null) {
            String my = r.myModifiers.isEmpty() ? "" : "  [" + String.join(", ", r.myModifiers) + "]";
            lines.add(net.minecraft.class_2561.method_43470("You (" + r.myName + "): " + r.mySpeed + my)
                    .method_27694(s -> s.method_36139(0xFFFFFF)));
        }
        lines.add(net.minecraft.class_2561.method_43473());
        String mods = r.modifiers.isEmpty() ? "" : "  [" + String.join(", ", r.modifiers) + "]";
        lines.add(net.minecraft.class_2561.method_43470("Possible range" + mods).method_27694(s -> s.method_36139(0xB8B8B8)));
        addTierLine(lines, r, "  Min (0 IV, \u2212 nature)", r.theoMin);
        addTierLine(lines, r, "  Neutral, 0 EV", r.theoNeutral);
        addTierLine(lines, r, "  Max (252 EV, + nature)", r.theoMax);
        // The Choice Scarf tier is shown only when it is faster than the plain maximum.
        if (r.theoMaxScarf > r.theoMax) {
            addTierLine(lines, r, "  Max + Choice Scarf", r.theoMaxScarf);
        }

        if (!r.builds.isEmpty()) {
            lines.add(net.minecraft.class_2561.method_43473());
            // The heading notes when set spreads came from the base form but speeds use the Mega
            // form.
            lines.add(net.minecraft.class_2561.method_43470(r.fromBaseForm
                            ? "Smogon SV sets (base form spreads, Mega speed)"
                            : "Smogon SV Strategy Dex sets")
                    .method_27694(s -> s.method_36139(0xB8B8B8)));
            for (SpeedTiers.Tier t : r.builds) {
                int c = t.color() & 0xFFFFFF;
                // An empty verdict leaves out the arrow part of the line.
                String v = SpeedTiers.verdictText(r, t.speed());
                lines.add(net.minecraft.class_2561.method_43470("\u25CF " + t.speed() + "  ")
                        .method_27694(s -> s.method_36139(c).method_10982(true))
                        .method_10852(net.minecraft.class_2561.method_43470(t.label()).method_27694(s -> s.method_36139(0xE8E8E8)))
                        .method_10852(net.minecraft.class_2561.method_43470("  " + t.detail()).method_27694(s -> s.method_36139(0x9A9A9A)))
                        .method_10852(net.minecraft.class_2561.method_43470(v.isEmpty() ? "" : "  \u2192 " + v).method_27694(s -> s.method_36139(c))));
            }
        } else {
            lines.add(net.minecraft.class_2561.method_43470("No Smogon set data for this Pok\u00e9mon")
                    .method_27694(s -> s.method_36139(0x8E8E8E)));
        }
        if (r.memoryBattles > 0) {
            lines.add(net.minecraft.class_2561.method_43473());
            lines.add(net.minecraft.class_2561.method_43470("\u00bb You've battled this opponent before: what it showed then is pre-filled in lavender")
                    .method_27694(s -> s.method_36139(0xC7A6FF)));
        }
        // The count of builds left is shown only when some builds were ruled out, followed by one
        // bullet per reason.
        if (!r.reasons.isEmpty()) {
            lines.add(net.minecraft.class_2561.method_43473());
            lines.add(net.minecraft.class_2561.method_43470("Builds left: " + r.builds.size() + "/" + r.totalBuilds)
                    .method_27694(s -> s.method_36139(0x7FD4FF).method_10982(true)));
            for (String why : r.reasons) lines.add(net.minecraft.class_2561.method_43470("  \u2022 " + why).method_27694(s -> s.method_36139(0x9FC8E0)));
        }
        lines.add(net.minecraft.class_2561.method_43473());
        lines.add(net.minecraft.class_2561.method_43470("Green: you move first \u00b7 Red: they move first \u00b7 Yellow: tie")
                .method_27694(s -> s.method_36139(0x7A7A7A)));

        gui.method_51448().method_22903();
        // The Z shift of 500 draws the tooltip above the panels and tiles drawn earlier this
        // frame.
        gui.method_51448().method_46416(0.0f, 0.0f, 500.0f);
        CustomTooltipRenderer.renderTooltip(
                gui, lines, mouseX + 8, Math.max(0, mouseY - 8), 0xFF79C6);
        gui.method_51448().method_22909();
    }

    /** One Min/Neutral/Max tier line: "label: speed  → verdict", speed+verdict in its band color. */
    private static void addTierLine(java.util.List<net.minecraft.class_2561> lines, SpeedTiers.Report r, String label, int tierSpeed) {
        // The speed value and verdict share a colour band worked out from the report, so the
        // verdict matches the legend at the bottom.
        int c = SpeedTiers.verdictColor(r, tierSpeed) & 0xFFFFFF;
        String v = SpeedTiers.verdictText(r, tierSpeed);
        lines.add(net.minecraft.class_2561.method_43470(label + ": ")
                .method_27694(s -> s.method_36139(0xD0D0D0))
                .method_10852(net.minecraft.class_2561.method_43470(Integer.toString(tierSpeed))
                        .method_27694(s -> s.method_36139(c).method_10982(true)))
                .method_10852(net.minecraft.class_2561.method_43470(v.isEmpty() ? "" : "  \u2192 " + v)
                        .method_27694(s -> s.method_36139(c))));
    }

    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons mean rectangles that only touch do not overlap. For example, a at x 0
        // width 10 and b at x 10 give 10 > 10, which is false.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    private static void renderHoverTooltip(class_332 gui, PanelHover h, int mouseX, int mouseY) {
        PinnedHoverZone zone = h.zone();
        // The tooltip type depends on the zone kind. A speed zone needs a Report payload, and an
        // unknown kind draws nothing.
        if ("speed".equals(zone.kind()) && zone.payload() instanceof SpeedTiers.Report rep) {
            renderSpeedTooltip(gui, rep, mouseX, mouseY);
        } else if ("move".equals(zone.kind())) {
            BattleLogMoveTooltipHelper.MoveTooltipData data = BattleLogMoveTooltipHelper.getTooltipData(zone.id());
            // Nothing is drawn when the move has no tooltip data or no lines.
            if (data != null && !data.lines().isEmpty()) {
                java.util.List<net.minecraft.class_2561> lines = withThreatLines(zone.id(), data.lines(), zone.payload());
                CustomTooltipRenderer.renderMoveTooltipWithIcons(gui, lines, mouseX + 8, mouseY - 8, data.typeHue(), data.type(), data.category());
            }
        } else if ("modifiers".equals(zone.kind()) && zone.payload() instanceof List<?> mods) {
            List<ModifierChips.Chip> chips = new ArrayList<>();
            // Non-chip entries in the payload list are ignored; a zone id of "player" selects the
            // player's view of the chips.
            for (Object o : mods) if (o instanceof ModifierChips.Chip c) chips.add(c);
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(0.0f, 0.0f, 500.0f);
            CustomTooltipRenderer.renderTooltip(gui, ModifierChips.tooltip(chips, "player".equals(zone.id())),
                    mouseX + 8, Math.max(0, mouseY - 8), 0xFFD700);
            gui.method_51448().method_22909();
        } else if ("item".equals(zone.kind())) {
            // The item stack's own tooltip when present, else just the zone id as text.
            gui.method_51448().method_22903();
            gui.method_51448().method_46416(0.0f, 0.0f, 500.0f);
            // An empty item stack is treated as missing, so the zone id text is shown instead.
            if (zone.payload() instanceof class_1799 stack && !stack.method_7960()) {
                gui.method_51446(class_310.method_1551().field_1772, stack, mouseX, mouseY);
            } else {
                gui.method_51438(class_310.method_1551().field_1772, net.minecraft.class_2561.method_43470(zone.id()), mouseX, mouseY);
            }
            gui.method_51448().method_22909();
        } else if ("ability".equals(zone.kind())) {
            // Several comma-separated ability ids: join every known one into one tooltip, using the
            // ability tooltip when present, else the ability's display name.
            java.util.List<net.minecraft.class_2561> combined = new java.util.ArrayList<>();
            int color = 0xFFD700;
            // The ids are split on commas, and a blank line separates each ability's block from
            // the one before it.
            for (String id : zone.id().split(",")) {
                BattleLogAbilityTooltipHelper.AbilityTooltipData ad = BattleLogAbilityTooltipHelper.getTooltipData(id);
                if (ad != null && !ad.lines().isEmpty()) {
                    if (!combined.isEmpty()) combined.add(net.minecraft.class_2561.method_43473());
                    combined.addAll(ad.lines());
                    // The border colour comes from the last ability with tooltip data, or gold if
                    // none had any.
                    color = ad.borderColor();
                } else {
                    String name = FormAbilityHelper.abilityDisplayNameFromId(id);
                    // Ids with neither tooltip data nor a display name are skipped.
                    if (name != null) {
                        if (!combined.isEmpty()) combined.add(net.minecraft.class_2561.method_43473());
                        combined.add(net.minecraft.class_2561.method_43470(name));
                    }
                }
            }
            // When no id resolved, no tooltip is drawn.
            if (!combined.isEmpty()) {
                gui.method_51448().method_22903();
                gui.method_51448().method_46416(0.0f, 0.0f, 500.0f);
                CustomTooltipRenderer.renderTooltip(gui, combined, mouseX + 8, Math.max(0, mouseY - 8), color);
                gui.method_51448().method_22909();
            }
        }
    }
}
