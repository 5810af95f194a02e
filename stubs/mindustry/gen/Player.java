// Stand-in for the host server's API (mindustry.gen.Player), written from the plugin's calls; see README.
package mindustry.gen;

import arc.Events;
import arc.util.Nullable;
import arc.util.Strings;

import mindustry.game.EventType;
import mindustry.game.Team;
import mindustry.net.NetConnection;

public class Player{
    public String name;
    public boolean admin;
    public float x;
    public float y;
    @Nullable
    public Unit unit;
    public final NetConnection con = new NetConnection(this);
    private final String uuid;

    public Player(String uuid, String name, boolean admin){
        this.uuid = uuid;
        this.name = name;
        this.admin = admin;
    }

    public String uuid(){
        return uuid;
    }

    public String plainName(){
        return Strings.stripColors(name);
    }

    public boolean admin(){
        return admin;
    }

    @Nullable
    public Unit unit(){
        return unit;
    }

    /**
     * Always the sharded team in this stub, while in Mindustry a player's team is a field that can
     * change.
     */
    public Team team(){
        return Team.sharded;
    }

    public void sendMessage(String text){
        con.show(text);
    }

    public void kick(String reason){
        con.show("You were kicked: " + reason);
        remove();
    }

    /** The player leaves the server, and the player's unit with it. */
    public void remove(){
        if(!Groups.player.remove(this)) return;
        if(unit != null) Groups.unit.remove(unit);
        System.out.println(plainName() + " has disconnected.");
        Events.fire(new EventType.PlayerLeave(this));
    }
}
