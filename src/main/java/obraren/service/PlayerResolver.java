/*
 * Resolves text typed by a moderator to exactly one online player or one stored record. It
 * compares against the uuid and the names after stripping color codes, trimming and lowercasing. A
 * lookup reports not found, ambiguous when more than one entry matches, or found with the single
 * match. The result lets callers tell an ambiguous match apart from no match.
 */
package obraren.service;

import obraren.data.ModerationState;

import arc.struct.Seq;
import arc.util.Nullable;
import arc.util.Strings;

import java.util.Collection;
import java.util.Locale;

import mindustry.gen.Groups;
import mindustry.gen.Player;

public class PlayerResolver{
    public LookupResult<Player> findOnlineExact(String input){
        String normalized = normalize(input);
        if(normalized.isEmpty()){
            return LookupResult.notFound();
        }

        Seq<Player> matches = new Seq<>();
        for(Player player : Groups.player){
            // The raw name and the plain name can reduce to the same text; a player is still added
            // only once, because the three checks are joined by or.
            if(matches(normalized, player.uuid()) || matches(normalized, player.plainName()) || matches(normalized, player.name)){
                matches.add(player);
            }
        }

        // For example, two online players who are both named "Bob" once colors and case are
        // removed produce an ambiguous result, not the first one.
        if(matches.size == 1){
            return LookupResult.found(matches.first());
        }
        if(matches.size > 1){
            return LookupResult.ambiguousMatch();
        }

        return LookupResult.notFound();
    }

    public LookupResult<ModerationState.PlayerRecord> findStoredExact(String input, Collection<ModerationState.PlayerRecord> records){
        String normalized = normalize(input);
        if(normalized.isEmpty()){
            return LookupResult.notFound();
        }

        ModerationState.PlayerRecord match = null;
        for(ModerationState.PlayerRecord record : records){
            // Null records and records whose uuid and name both fail to match are skipped. The
            // loop returns as soon as a second match appears.
            if(record == null || (!matches(normalized, record.uuid) && !matches(normalized, record.lastKnownName))){
                continue;
            }
            if(match != null){
                return LookupResult.ambiguousMatch();
            }
            match = record;
        }

        if(match == null){
            return LookupResult.notFound();
        }

        return LookupResult.found(match);
    }

    public String normalize(@Nullable String value){
        if(value == null){
            return "";
        }
        // For example, a colored, padded " [red]Bob " normalizes to "bob"; Locale.ROOT keeps
        // lowercasing the same in every system locale.
        return Strings.stripColors(value).trim().toLowerCase(Locale.ROOT);
    }

    private boolean matches(String normalizedInput, @Nullable String candidate){
        // An empty normalized candidate never matches, so records with no name or uuid cannot
        // match through that field.
        return !normalize(candidate).isEmpty() && normalize(candidate).equals(normalizedInput);
    }

    public static final class LookupResult<T>{
        private final T value;
        private final boolean ambiguous;

        private LookupResult(T value, boolean ambiguous){
            this.value = value;
            this.ambiguous = ambiguous;
        }

        public static <T> LookupResult<T> found(T value){
            return new LookupResult<>(value, false);
        }

        public static <T> LookupResult<T> ambiguousMatch(){
            return new LookupResult<>(null, true);
        }

        public static <T> LookupResult<T> notFound(){
            return new LookupResult<>(null, false);
        }

        public boolean found(){
            // Uses the value for this test, so a found result is true only when its value is not
            // null; ambiguous and not-found results both return false here.
            return value != null;
        }

        public boolean isAmbiguous(){
            return ambiguous;
        }

        public T value(){
            return value;
        }
    }
}
