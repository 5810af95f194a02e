// Stand-in for the host server's API (mindustry.type.StatusEffect), written from the plugin's calls; see README.
package mindustry.type;

public class StatusEffect{
    public final String name;

    public StatusEffect(String name){
        this.name = name;
    }
}
