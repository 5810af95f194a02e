// Stand-in for the host server's API (mindustry.mod.Plugin), written from the plugin's calls; see README.
package mindustry.mod;

import arc.files.Fi;
import arc.util.CommandHandler;

import mindustry.Vars;

/** The host creates the class that plugin.json names and calls these in this order. */
public abstract class Plugin{
    public void init(){
    }

    public void registerServerCommands(CommandHandler handler){
    }

    public void registerClientCommands(CommandHandler handler){
    }

    /** config/mods/<plugin name> */
    public Fi getConfigFolder(){
        return Vars.modDirectory.child(Vars.mods.getMod(getClass()).name);
    }
}
