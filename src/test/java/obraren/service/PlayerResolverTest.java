/*
 * Checks PlayerResolver lookups against the online players in Groups.player and against a list of
 * stored records. Names are compared without colour tags, outer spaces or case.
 */
package obraren.service;

import java.util.List;

import obraren.data.ModerationState;

import mindustry.gen.Groups;
import mindustry.gen.Player;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerResolverTest{
    private final PlayerResolver resolver = new PlayerResolver();

    @BeforeEach
    void clearPlayers(){
        // Groups.player is static, so it is emptied before each test to keep out players added
        // elsewhere.
        Groups.player.clear();
    }

    @Test
    void onlineLookupMatchesUuidOrWholeNameWithoutColours(){
        Player alice = new Player("uuid-alice", "[scarlet]Alice", false);
        Groups.player.add(alice);

        // Matching ignores outer spaces, case and colour tags on either side, and the uuid also
        // matches; a prefix such as 'Ali' or an empty string finds nothing.
        assertSame(alice, resolver.findOnlineExact("  ALICE ").value());
        assertSame(alice, resolver.findOnlineExact("[accent]alice").value());
        assertSame(alice, resolver.findOnlineExact("uuid-alice").value());
        assertFalse(resolver.findOnlineExact("Ali").found());
        assertFalse(resolver.findOnlineExact("").found());

        // A second player whose plain name is also alice makes the lookup ambiguous, and an
        // ambiguous result does not count as found.
        Groups.player.add(new Player("uuid-other", "alice", false));
        PlayerResolver.LookupResult<Player> both = resolver.findOnlineExact("alice");
        assertTrue(both.isAmbiguous());
        assertFalse(both.found());
    }

    @Test
    void storedLookupSkipsNullsAndReportsTwoMatchesAsAmbiguous(){
        ModerationState state = new ModerationState();
        state.getOrCreate("u1").lastKnownName = "Bob";
        state.getOrCreate("u2").lastKnownName = "Carl";
        List<ModerationState.PlayerRecord> records = new java.util.ArrayList<>(state.records());
        // A null entry in the list checks that the stored lookup steps over it.
        records.add(null);

        assertSame(state.get("u2"), resolver.findStoredExact("carl", records).value());
        assertSame(state.get("u1"), resolver.findStoredExact("u1", records).value());
        // [red]bob strips to bob, like u1's Bob, so 'BOB' matches two records.
        state.getOrCreate("u3").lastKnownName = "[red]bob";
        assertTrue(resolver.findStoredExact("BOB", state.records()).isAmbiguous());
    }
}
