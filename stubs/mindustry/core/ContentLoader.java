// Stand-in for the host server's API (mindustry.core.ContentLoader), written from the plugin's calls; see README.
package mindustry.core;

import arc.struct.Seq;
import arc.util.Nullable;

import mindustry.type.Item;
import mindustry.type.UnitType;

public class ContentLoader{
    private final Seq<Item> items = new Seq<>();
    private final Seq<UnitType> units = new Seq<>();

    /** Looks an item up by its internal name. */
    @Nullable
    public Item item(String name){
        for(Item item : items){
            if(item.name.equals(name)) return item;
        }
        return null;
    }

    public Seq<Item> items(){
        return items;
    }

    public Seq<UnitType> units(){
        return units;
    }
}
