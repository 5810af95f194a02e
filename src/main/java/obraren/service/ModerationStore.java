/*
 * Reads and writes ModerationState as pretty-printed JSON in a single file. The service calls load
 * once and then overwrites the whole file on each save. If the file cannot be parsed, it is copied
 * aside and an empty state is returned.
 */
package obraren.service;

import obraren.data.ModerationState;

import arc.files.Fi;
import arc.util.Log;
import arc.util.serialization.Json;

public class ModerationStore{
    private final Fi file;
    private final Json json = new Json();

    public ModerationStore(Fi file){
        this.file = file;
        // Unknown keys are skipped when reading. With prototypes off, every field is written even
        // when it equals its default.
        json.setIgnoreUnknownFields(true);
        json.setUsePrototypes(false);
    }

    public ModerationState load(){
        file.parent().mkdirs();
        if(!file.exists()){
            return new ModerationState();
        }

        try{
            // Any runtime parse failure falls through to the backup, so a bad file never stops
            // startup.
            return json.fromJson(ModerationState.class, file);
        }catch(RuntimeException error){
            backupCorruptFile();
            Log.err("[ObraRen] Failed to read moderation state, starting with empty state.", error);
            return new ModerationState();
        }
    }

    public void save(ModerationState state){
        file.parent().mkdirs();
        file.writeString(json.prettyPrint(state), false, "UTF-8");
    }

    public Fi file(){
        return file;
    }

    // copies the unreadable file aside so the next save does not destroy it
    private void backupCorruptFile(){
        if(!file.exists()){
            return;
        }

        // The millisecond suffix keeps one backup from overwriting another.
        Fi backup = file.sibling(file.name() + ".corrupt-" + System.currentTimeMillis());
        try{
            file.copyTo(backup);
        }catch(RuntimeException copyError){
            Log.err("[ObraRen] Failed to preserve corrupt moderation state backup.", copyError);
        }
    }
}
