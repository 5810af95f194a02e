/*
 * Drives the in-game admin menu through the test server's console lines. Each "menu" line picks an
 * option by its index and each "input" line answers a text prompt, and the printed output is
 * checked after each batch. The base class starts a fresh server before joinPlayers runs, so Alice
 * (an admin) and Bob are online at the start of every test.
 */
package obraren;

import mindustry.gen.Unit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuiTest extends ServerTestBase{
    @BeforeEach
    void joinPlayers(){
        run("join u1 Alice admin", "join u2 Bob");
    }

    @Test
    void menusMuteAStoredRecordOfAnOfflinePlayer(){
        // Bob leaves first, so the player list reached from the menu can list him only from what
        // the server has stored about him.
        run("leave Bob", "chat Alice /gui", "menu Alice 2");
        String out = run("menu Alice 1");
        assertTrue(out.contains("0) Alice  1) Bob"), out);

        // 'soon' is refused as a duration, then 7 is accepted and shows as 7m 0s, so the number is
        // read as minutes; an empty reason is refused before 'gui mute' is taken.
        out = run("menu Alice 1", "menu Alice 5", "input Alice soon");
        assertTrue(out.contains("Invalid mute duration: 'soon'."), out);
        out = run("input Alice 7", "input Alice", "input Alice gui mute");
        assertTrue(out.contains("This action requires a reason."), out);
        assertTrue(out.contains("[Alice] Muted Bob for 7m 0s."), out);
        assertTrue(run("warns u2").contains("remaining | gui mute"));

        // Once Alice loses her admin flag, the open menu no longer answers: the choice is refused
        // and no menu text is printed.
        out = run("admin Alice off", "menu Alice 0");
        assertTrue(out.contains("[Alice] ObraRen commands are limited to server admins."), out);
        assertFalse(out.contains("Warn Player"), out);
    }

    @Test
    void prevNextAndBackFollowAShortLastPage(){
        run("chat Alice /gui", "menu Alice 7", "menu Alice 1");
        String out = run("menu Alice 7");
        // Titanium stands alone on the last page, yet Prev, Next and Back keep the indices 4 to 6.
        assertTrue(out.contains("0) Scrap  1) Silicon  2) Thorium\n     3) Titanium\n     4) Prev  5) Next  6) Back"), out);
        assertFalse(out.contains("Dormant Cyst"), out);
        // Next on the last page stays on it, while Prev goes back to the page that starts with
        // Coal.
        assertTrue(run("menu Alice 5").contains("0) Scrap"));
        assertTrue(run("menu Alice 4").contains("0) Coal"));
        assertTrue(run("menu Alice 7", "menu Alice 6").contains("menu 'Give Player'"));

        out = run("menu Alice 1", "menu Alice 7", "menu Alice 3", "input Alice");
        assertTrue(out.contains("[Alice] Gave 30 Titanium to Bob (capped by carry capacity)."), out);
        Unit unit = server.findPlayer("Bob").unit();
        assertEquals("titanium", unit.item.name);

        // Index 9 is past the options, and afterwards Alice has no menu open, so an out-of-range
        // choice closes the menu.
        out = run("menu Alice 9", "menu Alice 0");
        assertTrue(out.contains("Alice has no menu open."), out);
    }
}
