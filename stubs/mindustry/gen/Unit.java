// Stand-in for the host server's API (mindustry.gen.Unit), written from the plugin's calls; see README.
package mindustry.gen;

import arc.util.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mindustry.game.Team;
import mindustry.type.Item;
import mindustry.type.StatusEffect;
import mindustry.type.UnitType;

public class Unit{
    public UnitType type;
    public Team team;
    public float x;
    public float y;
    /** A unit carries one stack of one item type. */
    @Nullable
    public Item item;
    public int itemAmount;
    /** Each effect with the ticks it has left. */
    public final Map<StatusEffect, Float> statuses = new LinkedHashMap<>();

    /** Applies the effect for the duration in ticks, keeping a longer time that is left. */
    public void apply(StatusEffect effect, float duration){
        statuses.merge(effect, duration, Math::max);
    }

    /** How many more of the item the unit can take: none while it holds another item. */
    public int maxAccepted(Item item){
        return this.item != null && this.item != item ? 0 : type.itemCapacity - itemAmount;
    }

    public void clearItem(){
        item = null;
        itemAmount = 0;
    }

    public void addItem(Item item, int amount){
        itemAmount = Math.min(type.itemCapacity, (this.item == item ? itemAmount : 0) + amount);
        this.item = item;
    }

    /** One tick: every effect runs down, and one whose time is up ends. */
    public void update(){
        for(Iterator<Map.Entry<StatusEffect, Float>> it = statuses.entrySet().iterator(); it.hasNext();){
            Map.Entry<StatusEffect, Float> entry = it.next();
            entry.setValue(entry.getValue() - 1f);
            if(entry.getValue() <= 0f) it.remove();
        }
    }
}
