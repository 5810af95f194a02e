// Stand-in for the host server's API (mindustry.game.EventType), written from the plugin's calls; see README.
package mindustry.game;

import mindustry.gen.Player;
import mindustry.gen.Unit;

public class EventType{
    public enum Trigger{
        /** Fired on every tick of the update loop. */
        update
    }

    public static class ServerLoadEvent{
    }

    public static class PlayerJoin{
        public final Player player;

        public PlayerJoin(Player player){
            this.player = player;
        }
    }

    public static class PlayerLeave{
        public final Player player;

        public PlayerLeave(Player player){
            this.player = player;
        }
    }

    public static class UnitChangeEvent{
        public final Player player;
        public final Unit unit;

        public UnitChangeEvent(Player player, Unit unit){
            this.player = player;
            this.unit = unit;
        }
    }
}
