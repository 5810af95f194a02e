/*
 * Exercises each moderation command through console lines and in-game chat: warn and warns, mute
 * and unmute, kick, freeze and unfreeze, give, spawn, the am root command and the admin check. The
 * assertions read the printed text and the live players and units. Alice joins as an admin and Bob
 * as a plain player before every test, on a server the base class has just started. The helpers at
 * the end read status effects, collect dagger units and count text occurrences.
 */
package obraren;

import java.util.List;

import mindustry.Vars;
import mindustry.gen.Groups;
import mindustry.gen.Player;
import mindustry.gen.Unit;
import mindustry.type.Item;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerationCommandsTest extends ServerTestBase{
    @BeforeEach
    void joinPlayers(){
        run("join u1 Alice admin", "join u2 Bob");
    }

    @Test
    void warnsListTheNewestFiveWarnings(){
        // Six warnings are issued, five from the console and the last by Alice in chat. warns must
        // report a total of 6 but list only the newest five, newest first, so r6 comes before r2
        // and r1 is left out.
        String out = run("warn Bob r1", "warn Bob r2", "warn Bob r3", "warn Bob r4", "warn Bob r5", "chat Alice /warn Bob r6");
        assertTrue(out.contains("[Bob] Warning from Alice: r6"), out);
        assertTrue(out.contains("[Alice] Warned Bob. Total warnings: 6."), out);

        out = run("warns Bob");
        assertTrue(out.contains("Warnings for Bob: 6"), out);
        assertTrue(out.indexOf("| Alice | r6") < out.indexOf("| Console | r2"), out);
        assertFalse(out.contains("| r1"), out);
    }

    @Test
    void muteDropsChatUntilUnmutedAndIsToldOnJoin(){
        String out = run("mute Bob 5 flooding", "chat Bob hello");
        // Some milliseconds pass between the mute and the chat, so the five minutes left may
        // already show as 4m 59s.
        assertTrue(out.matches("(?s).*\\[Bob\\] You are muted for another (4m 59s|5m 0s). Reason: flooding.*"), out);
        assertTrue(out.contains("(Bob's message was not sent)"), out);

        // Rejoining with the same uuid finds the mute again, tells Bob, and alerts Alice as the
        // online admin.
        out = run("leave Bob", "join u2 Bob");
        assertTrue(out.contains("[Bob] You are still muted for"), out);
        assertTrue(out.contains("[Alice] [ObraRen] Bob joined with an active mute."), out);

        // The second unmute has nothing to lift and must answer with a message.
        out = run("unmute Bob", "chat Bob hello", "unmute Bob");
        assertTrue(out.contains("[Bob]: hello"), out);
        assertTrue(out.contains("That player does not have an active mute."), out);
    }

    @Test
    void muteReachesAStoredRecordOfAnOfflinePlayer(){
        // Bob is offline, so the mute goes to his stored record, found by name; warns then finds
        // that record by uuid.
        String out = run("leave Bob", "mute Bob 10 away", "warns u2");
        assertTrue(out.contains("Muted Bob for 10m 0s."), out);
        assertTrue(out.contains("remaining | away"), out);
    }

    @Test
    void kickRemovesThePlayer(){
        // After the kick, Bob must be gone from the online lookup.
        String out = run("chat Alice /kick Bob rude");
        assertTrue(out.contains("[Bob] You were kicked: Alice: rude"), out);
        assertNull(server.findPlayer("Bob"));
    }

    @Test
    void freezeHoldsTheUnitBlocksActionsAndReturnsOnJoin(){
        // placeBlock is refused while respawn stays allowed, so a frozen player can still get a
        // unit back; the unmoving status effect on the unit is what holds it.
        String out = run("freeze Bob griefing", "act Bob placeBlock", "act Bob respawn");
        assertTrue(out.contains("[Bob] You are frozen and cannot do that. griefing"), out);
        assertTrue(out.contains("Bob placeBlock: refused"), out);
        assertTrue(out.contains("Bob respawn: allowed"), out);
        assertTrue(unmoving("Bob"));

        // The freeze outlives a rejoin: the new unit gets unmoving again and Alice is alerted.
        out = run("leave Bob", "join u2 Bob");
        assertTrue(out.contains("[Alice] [ObraRen] Bob joined while still frozen."), out);
        assertTrue(unmoving("Bob"));

        run("unfreeze Bob");
        // Eleven ticks run after unfreeze before unmoving is expected to be gone, so the effect is
        // given time to lapse rather than checked at once.
        for(int i = 0; i < 11; i++) server.update();
        assertFalse(unmoving("Bob"));
        assertTrue(run("act Bob placeBlock").contains("allowed"));
    }

    @Test
    void frozenNoticeWaitsTwoSecondsWhileEveryActionIsRefused() throws InterruptedException{
        // Two refused actions in a row print one notice, since notices are spaced at least two
        // seconds apart, but both actions are refused.
        String out = run("freeze Bob", "act Bob rotate", "act Bob configure");
        assertEquals(1, count(out, "You are frozen"), out);
        assertEquals(2, count(out, "refused"), out);

        // A real two-second sleep passes that spacing, so the next refusal prints the notice
        // again; the test takes that long on the wall clock.
        Thread.sleep(2_000L);
        assertTrue(run("act Bob rotate").contains("You are frozen"));
    }

    @Test
    void giveIsCappedByWhatTheUnitCarries(){
        // Asking for 500 copper gives 30, the unit's carry capacity here, and the message says the
        // amount was capped.
        String out = run("give Bob copper 500");
        assertTrue(out.contains("Gave 30 Copper to Bob (capped by carry capacity)."), out);
        Unit unit = server.findPlayer("Bob").unit();
        assertEquals("copper", unit.item.name);
        assertEquals(30, unit.itemAmount);

        // A unit holds one item type, so giving lead after copper leaves 5 lead rather than adding
        // to the copper.
        out = run("give Bob copper 20", "give Bob lead 5");
        assertTrue(out.contains("Gave 20 Copper to Bob.") && out.contains("Gave 5 Lead to Bob."), out);
        assertEquals("lead", unit.item.name);
        assertEquals(5, unit.itemAmount);
    }

    @Test
    void giveAnswersBadItemsAndAmounts(){
        // Two items with different internal names but the same display name Glass make the lookup
        // of 'glass' ambiguous.
        Vars.content.items().add(new Item("glass-a", "Glass"));
        Vars.content.items().add(new Item("glass-b", "Glass"));
        // 0 and -3 both get the positive-number answer, and 'many' fails to parse. 3000000000 is
        // above Integer.MAX_VALUE (2147483647), so it gets the too-large answer. None of these
        // leaves Bob holding an item.
        String out = run("give Bob glass 5", "give Bob unobtainium 5", "give Bob lead 0", "give Bob lead -3",
            "give Bob lead many", "give Bob lead 3000000000");
        assertTrue(out.contains("Multiple items match 'glass'."), out);
        assertTrue(out.contains("No item found for 'unobtainium'."), out);
        assertEquals(2, count(out, "Item amount must be a positive number."), out);
        assertTrue(out.contains("Invalid item amount: 'many'."), out);
        assertTrue(out.contains("Item amount is too large."), out);
        assertNull(server.findPlayer("Bob").unit().item);
    }

    @Test
    void spawnPlacesUnitsInRingsOnThePlayersTeam(){
        Player bob = server.findPlayer("Bob");
        String out = run("spawn Bob dagger 10", "spawn Bob block", "spawn Bob dagger x");
        assertTrue(out.contains("Spawned 10 Dagger for Bob."), out);
        assertTrue(out.contains("That unit cannot be spawned."), out);
        assertTrue(out.contains("Invalid spawn count: 'x'."), out);

        // The ten units go into rings: the first eight at distance 8 from Bob and the other two at
        // 14, all on Bob's team. The check allows 0.01 because positions come from float
        // trigonometry, and the index test relies on Groups.unit keeping spawn order.
        List<Unit> daggers = daggers();
        assertEquals(10, daggers.size());
        for(int i = 0; i < daggers.size(); i++){
            Unit unit = daggers.get(i);
            assertEquals(bob.team(), unit.team);
            assertEquals(i < 8 ? 8f : 14f, (float)Math.hypot(unit.x - bob.x, unit.y - bob.y), 0.01f);
        }
        // With no count, spawn makes a single unit, taking the total from 10 to 11.
        run("spawn Bob dagger");
        assertEquals(11, daggers().size());
    }

    @Test
    void rootCommandActsAsTheDirectCommands(){
        // The am root passes the rest of the line on as the direct command would, a reason of
        // several words included.
        String out = run("am warn Bob spamming a lot", "am mute Bob 5 spam", "am freeze Bob griefing", "am give Bob copper 10",
            "am spawn Bob dagger 3", "chat Alice /am kick Bob bye");
        assertTrue(out.contains("Console warned Bob: spamming a lot"), out);
        assertTrue(out.contains("Muted Bob for 5m 0s."), out);
        assertTrue(out.contains("Console froze Bob: griefing"), out);
        assertTrue(out.contains("Gave 10 Copper to Bob."), out);
        assertTrue(out.contains("Spawned 3 Dagger for Bob."), out);
        assertTrue(out.contains("[Bob] You were kicked: Alice: bye"), out);

        // A warn with no reason gets the usage line, an unknown action is named back, and gui from
        // the console is refused because no in-game admin is there.
        out = run("am warn Alice", "am dance", "am gui");
        assertTrue(out.contains("Usage: am warn <player> <reason...>"), out);
        assertTrue(out.contains("Unknown ObraRen action: dance"), out);
        assertTrue(out.contains("The GUI can only be opened by an in-game admin."), out);
    }

    @Test
    void everyInGameCommandRefusesNonAdmins(){
        // Builds one chat line per in-game command, with a '1' for each word of its parameter text
        // so the argument count passes; for example, '<player> <reason...>' adds ' 1 1'. Bob must
        // be refused once per command, and Alice must see nothing.
        List<String> lines = Vars.netServer.clientCommands.getCommandList().stream()
            .map(command -> "chat Bob /" + command.text + " 1".repeat(command.paramText.isEmpty() ? 0 : command.paramText.split(" ").length)).toList();
        String out = run(lines.toArray(new String[0]));
        assertEquals(lines.size(), count(out, "[Bob] ObraRen commands are limited to server admins."), out);
        assertFalse(out.contains("[Alice]"), out);
    }

    @Test
    void playerLookupAnswersUnknownAndAmbiguousTargets(){
        // [scarlet]Bob and Bob both match 'bob' once colour tags and case are ignored, so that
        // warn is refused; [accent]Dave is found by 'dave'.
        String out = run("join u3 [scarlet]Bob", "warn bob x", "warn Nobody x", "join u4 [accent]Dave", "warn dave x");
        assertTrue(out.contains("Multiple online players match that target."), out);
        assertTrue(out.contains("No online player found for 'Nobody'."), out);
        assertTrue(out.contains("[Dave] Warning from Console: x"), out);
    }

    /**
     * True while any status effect named unmoving is on the player's current unit; the player must
     * be online with a unit.
     */
    private boolean unmoving(String name){
        return server.findPlayer(name).unit().statuses.keySet().stream().anyMatch(effect -> effect.name.equals("unmoving"));
    }

    /**
     * Collects dagger units in the order Groups.unit walks them, which the ring check depends on.
     */
    private static List<Unit> daggers(){
        List<Unit> units = new java.util.ArrayList<>();
        Groups.unit.each(unit -> {
            if(unit.type.name.equals("dagger")) units.add(unit);
        });
        return units;
    }

    /**
     * Counts non-overlapping literal matches: the part is quoted for the regex, and limit -1 keeps
     * trailing empty pieces. For example, 'a-b-' split on '-' gives 3 pieces, so 2 matches.
     */
    private static int count(String text, String part){
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
