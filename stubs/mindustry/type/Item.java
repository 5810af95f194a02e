// Stand-in for the host server's API (mindustry.type.Item), written from the plugin's calls; see README.
package mindustry.type;

public class Item{
    public final String name;
    public String localizedName;
    public boolean hidden;

    public Item(String name, String localizedName){
        this.name = name;
        this.localizedName = localizedName;
    }
}
