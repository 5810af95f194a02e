// Stand-in for the host server's API (mindustry.mod.Mods), written from the plugin's calls; see README.
package mindustry.mod;

import arc.files.Fi;
import arc.struct.Seq;
import arc.util.Nullable;

public class Mods{
    public final Seq<LoadedMod> mods = new Seq<>();

    @Nullable
    public LoadedMod getMod(Class<?> type){
        for(LoadedMod mod : mods){
            if(mod.main != null && mod.main.getClass() == type) return mod;
        }
        return null;
    }

    public static class LoadedMod{
        /** The jar or folder that the plugin was loaded from. */
        public Fi file;
        public String name;
        public ModMeta meta;
        public Plugin main;
    }

    /** What plugin.json holds. */
    public static class ModMeta{
        public String name;
        public String displayName;
        public String main;
        public String version;
    }
}
