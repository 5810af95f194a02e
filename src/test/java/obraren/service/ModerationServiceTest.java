/*
 * Drives ModerationService with a clock held in an AtomicLong, so a mute's end can be tested to
 * the millisecond without waiting.
 */
package obraren.service;

import arc.files.Fi;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import obraren.data.ModerationState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModerationServiceTest{
    @TempDir
    Path folder;

    @Test
    void muteEndsWhenItsTimeIsReachedAndTheEndIsSaved(){
        Fi file = new Fi(folder.toFile()).child("moderation-state.json");
        AtomicLong now = new AtomicLong(1_000L);
        ModerationService service = new ModerationService(new ModerationStore(file), new PlayerResolver(), now::get);
        ModerationState.PlayerRecord record = service.state().getOrCreate("u1");
        service.mute(record, "Console", "spam", 60_000L);

        // The mute starts at 1000 and lasts 60000, so it ends at 61000. At 60999 it is still
        // active and at 61000 it is gone, so the end time itself counts as expired.
        now.set(60_999L);
        assertNotNull(service.activeMute("u1"));
        now.set(61_000L);
        assertNull(service.activeMute("u1"));
        // activeMute has already dropped the mute, so cleanup finds nothing and returns false; a
        // fresh store shows the drop was saved.
        assertFalse(service.cleanupExpiredMute("u1"));
        assertNull(new ModerationStore(file).load().get("u1").activeMute);
        assertTrue(file.exists());
    }
}
