/*
 * Applies warnings, timed mutes and freezes to players, and writes every persistent change through
 * the store right away. The state is loaded once in the constructor and then changed in place.
 * Mutes expire lazily: an entry is removed only when cleanupExpiredMute or activeMute runs after
 * its expiry time. Freezes are kept only in memory, so they are not saved and are lost when the
 * service is rebuilt.
 */
package obraren.service;

import obraren.data.ModerationState;

import arc.struct.ObjectMap;
import arc.struct.ObjectSet;
import arc.util.Nullable;

import java.util.function.LongSupplier;

import mindustry.content.StatusEffects;
import mindustry.gen.Player;

public class ModerationService{
    private final ModerationStore store;
    private final PlayerResolver playerResolver;
    private final LongSupplier clock;
    private final ModerationState state;
    /**
     * Kept apart from the saved state, so a freeze is not written by save.
     */
    private final ObjectSet<String> frozenUuids = new ObjectSet<>();
    private final ObjectMap<String, String> frozenReasons = new ObjectMap<>();

    public ModerationService(ModerationStore store, PlayerResolver playerResolver){
        this(store, playerResolver, System::currentTimeMillis);
    }

    /**
     * Package-private so a fixed clock can be passed in instead of wall-clock milliseconds.
     */
    ModerationService(ModerationStore store, PlayerResolver playerResolver, LongSupplier clock){
        this.store = store;
        this.playerResolver = playerResolver;
        this.clock = clock;
        this.state = store.load();
    }

    public PlayerResolver resolver(){
        return playerResolver;
    }

    public ModerationState state(){
        return state;
    }

    public ModerationState.PlayerRecord trackPlayer(Player player){
        ModerationState.PlayerRecord record = state.getOrCreate(player.uuid());
        boolean changed = false;
        // A loaded record can lack its uuid if the stored JSON left it out, so the key is written
        // back onto the record.
        if(record.uuid == null || !record.uuid.equals(player.uuid())){
            record.uuid = player.uuid();
            changed = true;
        }

        String plainName = player.plainName();
        if(plainName != null && !plainName.equals(record.lastKnownName)){
            record.lastKnownName = plainName;
            changed = true;
        }

        // Writes to disk only when the uuid or name changed, so tracking a known player with the
        // same name costs no file write.
        if(changed){
            save();
        }

        return record;
    }

    public int warn(Player target, String issuer, String reason){
        ModerationState.PlayerRecord record = trackPlayer(target);
        ModerationState.WarningEntry warning = new ModerationState.WarningEntry();
        warning.issuedAt = now();
        warning.issuer = issuer;
        warning.reason = reason;
        record.warnings.add(warning);
        save();
        // Returns the count including the new entry, so the first warning gives 1.
        return record.warnings.size();
    }

    public void mute(ModerationState.PlayerRecord record, String issuer, String reason, long durationMillis){
        ModerationState.MuteEntry mute = new ModerationState.MuteEntry();
        mute.issuer = issuer;
        mute.reason = reason;
        mute.createdAt = now();
        // No upper bound is applied; for example, createdAt 1000 and durationMillis 60000 give
        // expiresAt 61000. A new mute replaces any existing one.
        mute.expiresAt = mute.createdAt + durationMillis;
        record.activeMute = mute;
        save();
    }

    public boolean unmute(ModerationState.PlayerRecord record){
        if(record == null || record.activeMute == null){
            return false;
        }

        record.activeMute = null;
        save();
        return true;
    }

    public boolean cleanupExpiredMute(String uuid){
        ModerationState.PlayerRecord record = state.get(uuid);
        if(record == null || record.activeMute == null){
            return false;
        }

        // The comparison includes equality, so with expiresAt 61000 the mute is already cleared
        // when now() returns exactly 61000.
        if(record.activeMute.expiresAt <= now()){
            record.activeMute = null;
            save();
            return true;
        }

        return false;
    }

    @Nullable
    public ModerationState.MuteEntry activeMute(Player player){
        return activeMute(player.uuid());
    }

    @Nullable
    public ModerationState.MuteEntry activeMute(String uuid){
        // An entry that has expired by the time of this check is removed and saved first, so only
        // a still-running mute or null is returned.
        cleanupExpiredMute(uuid);
        ModerationState.PlayerRecord record = state.get(uuid);
        return record == null ? null : record.activeMute;
    }

    @Nullable
    public ModerationState.PlayerRecord findRecord(String uuid){
        return state.get(uuid);
    }

    public void freeze(Player player, @Nullable String reason){
        frozenUuids.add(player.uuid());
        // A null or blank reason removes any reason left from an earlier freeze instead of keeping
        // it.
        if(reason != null && !reason.trim().isEmpty()){
            frozenReasons.put(player.uuid(), reason.trim());
        }else{
            frozenReasons.remove(player.uuid());
        }
    }

    public boolean unfreeze(String uuid){
        frozenReasons.remove(uuid);
        // Returns false when the uuid was not frozen; a stored reason is removed either way.
        return frozenUuids.remove(uuid);
    }

    public boolean isFrozen(Player player){
        return isFrozen(player.uuid());
    }

    public boolean isFrozen(String uuid){
        return frozenUuids.contains(uuid);
    }

    /**
     * Does nothing for players who are not frozen or have no unit. The effect is short, so the
     * hold ends unless this is called again.
     */
    public void applyFrozen(Player player){
        if(!isFrozen(player) || player.unit() == null){
            return;
        }

        // holds the unit in place through the unmoving status effect
        player.unit().apply(StatusEffects.unmoving, 10f);
    }

    @Nullable
    public String freezeReason(String uuid){
        return frozenReasons.get(uuid);
    }

    /**
     * Rewrites the whole state each time, not just the changed record.
     */
    public void save(){
        store.save(state);
    }

    private long now(){
        return clock.getAsLong();
    }
}
