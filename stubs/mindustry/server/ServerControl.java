// Stand-in for the host server (mindustry.server.ServerControl), the server that a user starts; see
// README. It loads the plugin from plugin.json on the class path, runs the update loop and takes
// console lines, its own commands standing for the players' clients.
package mindustry.server;

import arc.Events;
import arc.files.Fi;
import arc.func.Cons;
import arc.util.CommandHandler;
import arc.util.Log;
import arc.util.Nullable;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mindustry.Vars;
import mindustry.core.ContentLoader;
import mindustry.core.NetServer;
import mindustry.game.EventType;
import mindustry.game.Team;
import mindustry.gen.Groups;
import mindustry.gen.Player;
import mindustry.gen.Unit;
import mindustry.mod.Mods;
import mindustry.mod.Plugin;
import mindustry.net.Administration;
import mindustry.type.Item;
import mindustry.type.UnitType;
import mindustry.ui.Menus;

public class ServerControl{
    private static final long TICK_MILLIS = 16L;

    public static ServerControl instance;

    /** The console commands: the server's own and the plugin's. */
    public final CommandHandler handler = new CommandHandler("");
    private boolean running = true;
    private int joins;

    public static void main(String[] args) throws Exception{
        ServerControl server = start(new Fi(System.getProperty("user.dir")));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try(BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))){
                for(String line; (line = in.readLine()) != null; ) lines.add(line);
            }catch(Exception ignored){
                // The end of the console ends the server as exit does.
            }
            lines.add("exit");
        });
        reader.setDaemon(true);
        reader.start();

        // Console lines are handled between ticks, never while one runs.
        while(server.running){
            for(String line; server.running && (line = lines.poll()) != null; ){
                try{
                    server.handle(line);
                }catch(RuntimeException e){
                    Log.err("Error running '@'", line, e);
                }
            }
            server.update();
            Thread.sleep(TICK_MILLIS);
        }
    }

    /** Sets up the game's content, loads the plugin and fires ServerLoadEvent; root holds config/. */
    public static ServerControl start(Fi root) throws Exception{
        Events.clear();
        Groups.player.clear();
        Groups.unit.clear();
        Vars.netServer = new NetServer();
        Vars.content = new ContentLoader();
        Vars.mods = new Mods();
        Vars.modDirectory = root.child("config").child("mods");
        addContent();

        instance = new ServerControl();
        instance.registerCommands();
        instance.loadPlugin();
        Events.fire(new EventType.ServerLoadEvent());
        return instance;
    }

    private static void addContent(){
        String[][] items = {{"copper", "Copper"}, {"lead", "Lead"}, {"metaglass", "Metaglass"}, {"graphite", "Graphite"},
            {"sand", "Sand"}, {"coal", "Coal"}, {"titanium", "Titanium"}, {"thorium", "Thorium"}, {"scrap", "Scrap"}, {"silicon", "Silicon"}};
        for(String[] item : items) Vars.content.items().add(new Item(item[0], item[1]));
        Item hidden = new Item("dormant-cyst", "Dormant Cyst");
        hidden.hidden = true;
        Vars.content.items().add(hidden);

        String[][] units = {{"alpha", "Alpha"}, {"dagger", "Dagger"}, {"mace", "Mace"}, {"fortress", "Fortress"}, {"flare", "Flare"},
            {"horizon", "Horizon"}, {"nova", "Nova"}, {"pulsar", "Pulsar"}, {"mono", "Mono"}, {"poly", "Poly"}};
        for(String[] unit : units) Vars.content.units().add(new UnitType(unit[0], unit[1]));
        UnitType block = new UnitType("block", "Block");
        block.internal = true;
        block.constructor = null;
        Vars.content.units().add(block);
    }

    /**
     * Loads only the one plugin that plugin.json on the class path names, while Mindustry loads
     * its mods and plugins from the files it finds in config/mods.
     */
    private void loadPlugin() throws Exception{
        Mods.ModMeta meta;
        try(Reader reader = new InputStreamReader(ServerControl.class.getClassLoader().getResourceAsStream("plugin.json"), StandardCharsets.UTF_8)){
            meta = new Gson().fromJson(reader, Mods.ModMeta.class);
        }
        Class<?> type = Class.forName(meta.main);
        Mods.LoadedMod mod = new Mods.LoadedMod();
        mod.name = meta.name;
        mod.meta = meta;
        mod.file = new Fi(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()));
        mod.main = (Plugin)type.getDeclaredConstructor().newInstance();
        Vars.mods.mods.add(mod);
        Log.info("Loading plugin @ (@) v@.", meta.displayName, meta.name, meta.version);

        mod.main.init();
        mod.main.registerServerCommands(handler);
        mod.main.registerClientCommands(Vars.netServer.clientCommands);
    }

    /** Runs one console line. */
    public void handle(String line){
        if(line.isBlank()) return;
        String answer = handler.handleMessage(line.trim(), null);
        if(answer != null) System.out.println(answer);
    }

    /** One tick of the update loop. */
    public void update(){
        Events.fire(EventType.Trigger.update);
        for(Unit unit : Groups.unit) unit.update();
    }

    private void registerCommands(){
        handler.register("help", "", "List the console commands.", args -> {
            for(CommandHandler.Command command : handler.getCommandList()){
                System.out.println("  " + command.usage("") + " - " + command.description);
            }
        });
        handler.register("exit", "", "Stop the server.", args -> {
            running = false;
            System.out.println("Server stopped.");
        });
        handler.register("join", "<uuid> <name> [admin]", "A player joins with a unit of their own.", args -> join(args));
        handler.register("leave", "<player>", "A player leaves.", args -> withPlayer(args[0], Player::remove));
        // Only flips the player's admin field here; Mindustry's own admin console command takes
        // add or remove and keeps the status with the player's saved info.
        handler.register("admin", "<player> <on|off>", "Give or take a player's admin status.", args -> withPlayer(args[0], player -> player.admin = args[1].equals("on")));
        handler.register("chat", "<player> <text...>", "A player chats; text starting with / is an in-game command.", args -> withPlayer(args[0], player -> chat(player, args[1])));
        handler.register("menu", "<player> <option>", "A player answers the open menu (-1 closes it).", args -> withPlayer(args[0], player -> {
            int menuId = player.con.menuId;
            if(menuId < 0 || !args[1].matches("-?\\d+")){
                System.out.println(menuId < 0 ? player.plainName() + " has no menu open." : "The option must be a number.");
                return;
            }
            player.con.menuId = -1;
            Menus.menuChoose(player, menuId, Integer.parseInt(args[1]));
        }));
        handler.register("input", "<player> [text...]", "A player answers the open text input; no text keeps its default.", args -> withPlayer(args[0], player -> {
            answerTextInput(player, args.length > 1 ? args[1] : player.con.textInputDefault);
        }));
        handler.register("cancel", "<player>", "A player closes the open text input.", args -> withPlayer(args[0], player -> answerTextInput(player, null)));
        handler.register("act", "<player> <action>", "A player tries an action, such as placeBlock.", args -> withPlayer(args[0], player -> {
            Administration.ActionType type = Arrays.stream(Administration.ActionType.values()).filter(t -> t.name().equalsIgnoreCase(args[1])).findFirst().orElse(null);
            if(type == null){
                System.out.println("Action types: " + Arrays.toString(Administration.ActionType.values()));
                return;
            }
            System.out.println(player.plainName() + " " + type + ": " + (Vars.netServer.admins.allowAction(player, type) ? "allowed" : "refused"));
        }));
        handler.register("players", "", "List the players, their units, items and effects.", args -> {
            for(Player player : Groups.player){
                Unit unit = player.unit();
                System.out.println(player.plainName() + " (" + player.uuid() + (player.admin() ? ", admin" : "") + "): " +
                    (unit == null ? "no unit" : unit.type.name + " at " + unit.x + ", " + unit.y +
                    ", items: " + (unit.item == null ? "none" : unit.itemAmount + " " + unit.item.name) +
                    ", effects: " + (unit.statuses.isEmpty() ? "none" : String.join(" ", unit.statuses.keySet().stream().map(effect -> effect.name).toList()))));
            }
            System.out.println(Groups.player.size + " player(s) online.");
        });
        handler.register("units", "", "List the units.", args -> {
            for(Unit unit : Groups.unit){
                System.out.println(unit.type.name + " (" + unit.team + ") at " + unit.x + ", " + unit.y);
            }
            System.out.println(Groups.unit.size + " unit(s).");
        });
    }

    private void join(String[] args){
        if(findPlayer(args[0]) != null){
            System.out.println("A player with uuid " + args[0] + " is already online.");
            return;
        }
        Player player = new Player(args[0], args[1], args.length > 2 && args[2].equals("admin"));
        joins++;
        player.x = 100f + 40f * joins;
        player.y = 100f;
        Groups.player.add(player);
        System.out.println(player.plainName() + " has connected.");
        // Here the player has a unit of the first unit type before PlayerJoin fires, while in
        // Mindustry a joining player is given a unit later, when spawned at a core.
        player.unit = Vars.content.units().first().spawn(Team.sharded, player.x, player.y);
        Events.fire(new EventType.UnitChangeEvent(player, player.unit));
        Events.fire(new EventType.PlayerJoin(player));
    }

    private void chat(Player player, String text){
        if(text.startsWith("/")){
            String answer = Vars.netServer.clientCommands.handleMessage(text, player);
            if(answer != null) player.sendMessage(answer);
            return;
        }
        String message = Vars.netServer.admins.filterMessage(player, text);
        System.out.println(message == null ? "(" + player.plainName() + "'s message was not sent)" : "[" + player.plainName() + "]: " + message);
    }

    private void answerTextInput(Player player, @Nullable String text){
        int textInputId = player.con.textInputId;
        if(textInputId < 0){
            System.out.println(player.plainName() + " has no text input open.");
            return;
        }
        player.con.textInputId = -1;
        Menus.textInputResult(player, textInputId, text);
    }

    private void withPlayer(String name, Cons<Player> action){
        Player player = findPlayer(name);
        if(player == null){
            System.out.println("No player '" + name + "' is online.");
            return;
        }
        action.get(player);
    }

    /** A player by uuid or by name, colours and case aside. */
    @Nullable
    public Player findPlayer(String name){
        for(Player player : Groups.player){
            if(player.uuid().equals(name) || player.plainName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
