/*
 * Decides which side of a Cobblemon client battle belongs to the local player, and matches trainer
 * names against battle actors. An actor counts as the player's when its UUID equals the player's,
 * when its display name or showdown id matches the player's name or profile name after
 * normalization, or when any of its Pokémon shares a UUID with the party snapshot from
 * LocalBattlePartyTracker. Side lookups build on that test: when neither side contains the player,
 * the battle is treated as spectated and side 2 is reported as the player side. The party UUID set
 * is cached in static fields keyed by tick and player UUID, so repeated actor checks within one
 * tick build it only once.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;

public class BattleSideHelper {
    /**
     * Long.MIN_VALUE marks an empty cache, so the first party lookup always rebuilds unless the
     * tick counter itself reads Long.MIN_VALUE.
     */
    private static long cachedPartyTick = Long.MIN_VALUE;
    private static UUID cachedPartyPlayerUuid = null;
    private static Set<UUID> cachedLocalPartyUuids = Collections.emptySet();

    /**
     * Tries the checks in order of cost: UUID, then player name, then profile name, then party
     * overlap. Returns false when the actor or the client's player is null.
     */
    public static boolean isLocalPlayerActor(ClientBattleActor actor) {
        if (actor == null) return false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;

        UUID playerUUID = mc.field_1724.method_5667();
        // A Throwable from getUuid is swallowed, so a failing UUID lookup falls through to the
        // name checks instead of ending the test.
        try {
            UUID actorUuid = actor.getUuid();
            if (actorUuid != null && actorUuid.equals(playerUUID)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        String playerName = mc.field_1724.method_5477() != null ? mc.field_1724.method_5477().getString() : null;
        if (actorMatchesTrainerName(actor, playerName)) {
            return true;
        }

        String profileName = mc.field_1724.method_7334() != null ? mc.field_1724.method_7334().getName() : null;
        if (actorMatchesTrainerName(actor, profileName)) {
            return true;
        }

        // Fall back to matching the actor's Pokémon against the local party
        return actorSharesLocalPartyPokemon(actor, getLocalPartyUuids(mc));
    }

    /**
     * True only if some actor on side 1 passes isLocalPlayerActor; a null battle gives false.
     */
    public static boolean isSide1Player(ClientBattle battle) {
        return battle != null && sideContainsLocalPlayer(battle.getSide1());
    }

    /**
     * For a non-null battle, this and getOpponentSide always return different sides. When
     * spectating, side 2 counts as the player's and side 1 as the opponent's. The player-side test
     * scans side 1 again after isSpectating scanned both sides; the per-tick party cache keeps the
     * repeated fallback checks from rebuilding the set.
     */
    public static ClientBattleSide getPlayerSide(ClientBattle battle) {
        if (battle == null) return null;
        if (isSpectating(battle)) return battle.getSide2();
        return isSide1Player(battle) ? battle.getSide1() : battle.getSide2();
    }

    public static ClientBattleSide getOpponentSide(ClientBattle battle) {
        if (battle == null) return null;
        if (isSpectating(battle)) return battle.getSide1();
        return isSide1Player(battle) ? battle.getSide2() : battle.getSide1();
    }

    /**
     * Null anywhere in the format chain gives 1, and a reported count below 1 is raised to 1, so
     * the result is never below 1.
     */
    public static int getActorsPerSide(ClientBattle battle) {
        if (battle == null || battle.getBattleFormat() == null || battle.getBattleFormat().getBattleType() == null) {
            return 1;
        }
        return Math.max(1, battle.getBattleFormat().getBattleType().getActorsPerSide());
    }

    public static boolean isMultiActorBattle(ClientBattle battle) {
        return getActorsPerSide(battle) > 1;
    }

    /**
     * Returns "player", "opponent" or null. The player side is searched first, so a name found on
     * both sides resolves to "player". As a last step the name is compared with the local player's
     * own name, which can give "player" even when no actor on either side matches.
     */
    public static String resolveTrainerSide(ClientBattle battle, String trainerName) {
        if (battle == null || trainerName == null || trainerName.isBlank()) {
            return null;
        }
        if (sideContainsTrainer(getPlayerSide(battle), trainerName)) {
            return "player";
        }
        if (sideContainsTrainer(getOpponentSide(battle), trainerName)) {
            return "opponent";
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && trainerNamesMatch(mc.field_1724.method_5477().getString(), trainerName)) {
            return "player";
        }
        return null;
    }

    /**
     * Derives a vertical shift from the actor number in the showdown id, grouping two actors per
     * 10-pixel step. For example "p3" gives ((3-1)/2)*10 = 10 on the left. On the right the order
     * is mirrored: with 2 actors per side, p1 gives (1*10)-0 = 10 and p3 gives 10-10 = 0, clamped
     * at 0.
     */
    public static int getCompactActorVerticalOffset(ClientBattle battle, ActiveClientBattlePokemon activePokemon, boolean left) {
        if (!isMultiActorBattle(battle) || activePokemon == null) {
            return 0;
        }

        String actorShowdownId = activePokemon.getActorShowdownId();
        if (actorShowdownId == null || actorShowdownId.length() < 2) {
            return 0;
        }

        // Only the character at index 1 is read, so a multi-digit number such as "p10" is read as
        // 1.
        char actorNumberChar = actorShowdownId.charAt(1);
        if (!Character.isDigit(actorNumberChar)) {
            return 0;
        }

        int actorNumber = Character.digit(actorNumberChar, 10);
        if (actorNumber < 1) {
            return 0;
        }

        int playerNumberOffset = ((actorNumber - 1) / 2) * 10;
        return left ? playerNumberOffset : Math.max(0, ((getActorsPerSide(battle) - 1) * 10) - playerNumberOffset);
    }

    /**
     * True only when neither side holds the player; a null battle gives false, not spectating.
     */
    public static boolean isSpectating(ClientBattle battle) {
        return battle != null && !sideContainsLocalPlayer(battle.getSide1()) && !sideContainsLocalPlayer(battle.getSide2());
    }

    private static boolean sideContainsLocalPlayer(ClientBattleSide side) {
        if (side == null) {
            return false;
        }
        for (ClientBattleActor actor : side.getActors()) {
            if (isLocalPlayerActor(actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An actor matches on either its display name or its showdown id. Null actors are skipped, and
     * these lookups are not wrapped in try blocks.
     */
    private static boolean sideContainsTrainer(ClientBattleSide side, String trainerName) {
        if (side == null || trainerName == null || trainerName.isBlank()) {
            return false;
        }
        for (ClientBattleActor actor : side.getActors()) {
            if (actor == null) {
                continue;
            }
            if (trainerNamesMatch(actor.getDisplayName().getString(), trainerName)) {
                return true;
            }
            String showdownId = actor.getShowdownId();
            if (showdownId != null && trainerNamesMatch(showdownId, trainerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each lookup has its own try block, so a throwing display name still lets the showdown id be
     * compared.
     */
    private static boolean actorMatchesTrainerName(ClientBattleActor actor, String trainerName) {
        if (actor == null || trainerName == null || trainerName.isBlank()) {
            return false;
        }
        try {
            if (trainerNamesMatch(actor.getDisplayName().getString(), trainerName)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            String showdownId = actor.getShowdownId();
            return showdownId != null && trainerNamesMatch(showdownId, trainerName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * These early empty-set returns leave the cache fields untouched.
     */
    private static java.util.Set<UUID> getLocalPartyUuids(class_310 mc) {
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) {
            return Collections.emptySet();
        }

        // A null player UUID never matches the cache, so the set is rebuilt on every call for that
        // player.
        UUID playerUuid = mc.field_1724.method_5667();
        long tick = mc.field_1687.method_8510();
        // Reuse the cached party for the same tick and player
        if (tick == cachedPartyTick
                && playerUuid != null
                && playerUuid.equals(cachedPartyPlayerUuid)) {
            return cachedLocalPartyUuids;
        }

        Set<UUID> localParty = new HashSet<>();
        // A throw from the snapshot leaves a partly filled or empty set, and that set is still
        // cached for the rest of the tick.
        try {
            Iterable<com.cobblemon.mod.common.pokemon.Pokemon> party = LocalBattlePartyTracker.getLocalPartySnapshot();
            if (party != null) {
                for (com.cobblemon.mod.common.pokemon.Pokemon pokemon : party) {
                    if (pokemon != null && pokemon.getUuid() != null) {
                        localParty.add(pokemon.getUuid());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // The cache is stored even when the set is empty. Callers receive the cached instance
        // itself, so they share it.
        cachedPartyTick = tick;
        cachedPartyPlayerUuid = playerUuid;
        cachedLocalPartyUuids = localParty;
        return cachedLocalPartyUuids;
    }

    /**
     * Checks the actor's full Pokémon list first, then the battle Pokémon behind each active slot.
     * Each loop has its own try block, so a failure in the first still lets the second run. An
     * empty party set returns false at once.
     */
    private static boolean actorSharesLocalPartyPokemon(ClientBattleActor actor, Set<UUID> localPartyUuids) {
        if (actor == null || localPartyUuids == null || localPartyUuids.isEmpty()) {
            return false;
        }

        try {
            for (com.cobblemon.mod.common.pokemon.Pokemon partyPokemon : actor.getPokemon()) {
                if (partyPokemon != null
                        && partyPokemon.getUuid() != null
                        && localPartyUuids.contains(partyPokemon.getUuid())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            for (com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon != null
                        && activePokemon.getBattlePokemon() != null
                        && activePokemon.getBattlePokemon().getUuid() != null
                        && localPartyUuids.contains(activePokemon.getBattlePokemon().getUuid())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Names that are blank after normalization never match, so two empty or underscore-only names
     * are not paired.
     */
    private static boolean trainerNamesMatch(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String normalizedA = normalizeTrainerName(a);
        String normalizedB = normalizeTrainerName(b);
        return !normalizedA.isBlank() && !normalizedB.isBlank() && normalizedA.equals(normalizedB);
    }

    /**
     * Trims, strips leading and trailing underscores, then lowercases with ROOT. For example, "
     * __Ash_ " becomes "__Ash_", then "Ash", then "ash". Underscores inside the name are kept, and
     * "___" becomes "".
     */
    private static String normalizeTrainerName(String value) {
        return value == null || value.isBlank()
                ? ""
                : value.trim().replaceAll("^_+", "").replaceAll("_+$", "").toLowerCase(java.util.Locale.ROOT);
    }
}
