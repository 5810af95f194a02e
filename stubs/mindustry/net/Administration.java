// Stand-in for the host server's API (mindustry.net.Administration), written from the plugin's calls; see README.
package mindustry.net;

import arc.struct.Seq;
import arc.util.Nullable;

import mindustry.gen.Player;

public class Administration{
    private final Seq<ChatFilter> chatFilters = new Seq<>();
    private final Seq<ActionFilter> actionFilters = new Seq<>();

    public void addChatFilter(ChatFilter filter){
        chatFilters.add(filter);
    }

    public void addActionFilter(ActionFilter filter){
        actionFilters.add(filter);
    }

    /** Runs the message through each chat filter; null means it was dropped. */
    @Nullable
    public String filterMessage(Player player, String message){
        for(ChatFilter filter : chatFilters){
            message = filter.filter(player, message);
            if(message == null) return null;
        }
        return message;
    }

    public boolean allowAction(Player player, ActionType type){
        // Only the player and the type are set in this stub; Mindustry's PlayerAction also holds
        // the tile, block, unit and item involved.
        PlayerAction action = new PlayerAction();
        action.player = player;
        action.type = type;
        for(ActionFilter filter : actionFilters){
            if(!filter.allow(action)) return false;
        }
        return true;
    }

    public interface ChatFilter{
        @Nullable
        String filter(Player player, String message);
    }

    public interface ActionFilter{
        boolean allow(PlayerAction action);
    }

    public static class PlayerAction{
        public Player player;
        public ActionType type;
    }

    public enum ActionType{
        breakBlock, placeBlock, rotate, configure, withdrawItem, depositItem, control, buildSelect, respawn,
        removePlanned, commandUnits, commandBuilding, pickupBlock, dropPayload
    }
}
