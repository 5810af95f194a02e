// Stand-in for the host server's API (mindustry.Vars), written from the plugin's calls; see README.
package mindustry;

import arc.files.Fi;

import mindustry.core.ContentLoader;
import mindustry.core.NetServer;
import mindustry.mod.Mods;

public class Vars{
    public static NetServer netServer;
    public static ContentLoader content;
    public static Mods mods;
    /** config/mods under the server's folder; each plugin keeps its files in a folder of its name. */
    public static Fi modDirectory;
}
