// Stand-in for the host server's API (mindustry.game.Team), written from the plugin's calls; see README.
package mindustry.game;

public class Team{
    public static final Team sharded = new Team("sharded");

    public final String name;

    public Team(String name){
        this.name = name;
    }

    @Override
    public String toString(){
        return name;
    }
}
