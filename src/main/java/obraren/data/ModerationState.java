/*
 * Keeps the moderation data that is saved to disk, as a map from player uuid to a record holding
 * the last seen name, the warning history and at most one mute. The map keeps insertion order, so
 * records are listed in the order their players were first added.
 */
package obraren.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class ModerationState{
    public LinkedHashMap<String, PlayerRecord> players = new LinkedHashMap<>();

    public PlayerRecord get(String uuid){
        return players.get(uuid);
    }

    /**
     * Creates and registers a record on the first lookup, so every later call with the same uuid
     * returns the same mutable instance.
     */
    public PlayerRecord getOrCreate(String uuid){
        PlayerRecord record = players.get(uuid);
        if(record == null){
            record = new PlayerRecord();
            record.uuid = uuid;
            players.put(uuid, record);
        }

        return record;
    }

    public Collection<PlayerRecord> records(){
        return players.values();
    }

    public static class PlayerRecord{
        public String uuid;
        public String lastKnownName;
        public List<WarningEntry> warnings = new ArrayList<>();
        /**
         * Null when the player is not muted; an expired entry stays here until the service clears
         * it.
         */
        public MuteEntry activeMute;
    }

    public static class WarningEntry{
        public String issuer;
        public String reason;
        public long issuedAt;
    }

    public static class MuteEntry{
        public String issuer;
        public String reason;
        public long createdAt;
        public long expiresAt;
    }
}
