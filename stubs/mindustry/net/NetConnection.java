// Stand-in for the host server's API (mindustry.net.NetConnection), written from the plugin's calls; see README.
// It stands for the player's client: what the server sends it is printed with the player's name.
package mindustry.net;

import arc.util.Strings;

import mindustry.gen.Player;

public class NetConnection{
    public final Player player;
    /** The menu and the text input that the client shows, -1 for none. */
    public int menuId = -1;
    public int textInputId = -1;
    public String textInputDefault = "";

    public NetConnection(Player player){
        this.player = player;
    }

    public void show(String text){
        System.out.println("[" + player.plainName() + "] " + Strings.stripColors(text));
    }
}
