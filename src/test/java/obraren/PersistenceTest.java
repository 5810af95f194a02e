/*
 * Restarts the test server on the same temporary folder to check that moderation state is saved
 * and read back, copied in from an older location, and set aside when unreadable.
 */
package obraren;

import arc.files.Fi;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest extends ServerTestBase{
    @Test
    void warningsAndMutesSurviveARestart() throws Exception{
        // The warning and the 30-minute mute are saved before exit, so after restart() they come
        // back from the file and Bob's chat is still dropped.
        run("join u2 Bob", "warn Bob first", "mute Bob 30 loud", "exit");
        restart();

        String out = run("warns Bob", "join u2 Bob", "chat Bob hello");
        assertTrue(out.contains("Warnings for Bob: 1"), out);
        assertTrue(out.contains("remaining | loud"), out);
        assertTrue(out.contains("(Bob's message was not sent)"), out);
    }

    @Test
    void legacyStateFileIsCopiedInAndUnknownFieldsAreSkipped() throws Exception{
        // The older file sits in a folder named ObraRen, while stateFile() uses obraren, so on a
        // case-sensitive file system the start must copy it across; the extra note field has to be
        // skipped.
        Fi legacy = new Fi(root.toFile()).child("config").child("mods").child("ObraRen").child("moderation-state.json");
        legacy.parent().mkdirs();
        legacy.writeString("{\"version\": 2, \"players\": {\"u2\": {\"uuid\": \"u2\", \"lastKnownName\": \"Bob\", \"note\": \"x\","
            + " \"warnings\": [{\"issuer\": \"Ann\", \"reason\": \"old\", \"issuedAt\": 0}]}}}", false, "UTF-8");

        assertTrue(restart().contains("[ObraRen] Migrated moderation state from "), startOutput);
        assertTrue(stateFile().exists());
        String out = run("warns Bob");
        assertTrue(out.contains("Warnings for Bob: 1"), out);
        assertTrue(out.contains("| Ann | old"), out);
    }

    @Test
    void unreadableStateFileIsCopiedAsideAndTheStateStartsEmpty() throws Exception{
        // The broken text must be kept in exactly one backup named with the .corrupt- suffix, and
        // the state starts empty so Bob is unknown; saving then works as normal again.
        stateFile().writeString("not json {", false, "UTF-8");
        assertTrue(restart().contains("[ObraRen] Failed to read moderation state, starting with empty state."), startOutput);

        File[] backups = new File(stateFile().parent().path()).listFiles((dir, name) -> name.startsWith("moderation-state.json.corrupt-"));
        assertEquals(1, backups.length);
        assertEquals("not json {", new Fi(backups[0]).readString());
        assertTrue(run("warns Bob").contains("No player found for 'Bob'."));

        run("join u2 Bob", "warn Bob fresh");
        restart();
        assertTrue(run("warns Bob").contains("Warnings for Bob: 1"));
    }
}
