// Stand-in for the host server's API (mindustry.type.UnitType), written from the plugin's calls; see README.
package mindustry.type;

import arc.util.Nullable;

import java.util.function.Supplier;

import mindustry.game.Team;
import mindustry.gen.Groups;
import mindustry.gen.Unit;

public class UnitType{
    public final String name;
    public String localizedName;
    /** Null for a type that cannot be spawned. */
    @Nullable
    public Supplier<Unit> constructor = Unit::new;
    public boolean internal;
    public boolean hidden;
    /**
     * Always 30 here; Mindustry sets it per type.
     */
    public int itemCapacity = 30;

    public UnitType(String name, String localizedName){
        this.name = name;
        this.localizedName = localizedName;
    }

    public Unit spawn(Team team, float x, float y){
        Unit unit = constructor.get();
        unit.type = this;
        unit.team = team;
        unit.x = x;
        unit.y = y;
        Groups.unit.add(unit);
        return unit;
    }
}
