// Stand-in for the host server's API (arc.util.serialization.Json), written from the plugin's calls; see
// README. Gson does the reading and writing.
package arc.util.serialization;

import arc.files.Fi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class Json{
    private boolean usePrototypes = true;

    /** Gson always skips fields that the class does not have, so unknown fields never fail a read. */
    public void setIgnoreUnknownFields(boolean ignoreUnknownFields){
    }

    /** Without prototypes every field is written, null ones included. */
    public void setUsePrototypes(boolean usePrototypes){
        this.usePrototypes = usePrototypes;
    }

    /** Throws a RuntimeException when the file does not hold a JSON object, an empty file included. */
    public <T> T fromJson(Class<T> type, Fi file){
        JsonElement element = JsonParser.parseString(file.readString());
        if(!element.isJsonObject()){
            throw new JsonParseException("Expected a JSON object in " + file.path() + " but found: " + element);
        }
        return gson().fromJson(element, type);
    }

    public String prettyPrint(Object object){
        return gson().toJson(object);
    }

    private Gson gson(){
        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
        // With prototypes, only nulls are left out here. Arc also leaves out fields equal to those
        // of a new instance.
        if(!usePrototypes) builder.serializeNulls();
        return builder.create();
    }
}
