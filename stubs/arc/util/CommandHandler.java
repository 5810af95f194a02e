// Stand-in for the host server's API (arc.util.CommandHandler), written from the plugin's calls; see
// README. The in-game form hands the runner the Player who typed the command.
package arc.util;

import arc.func.Cons;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mindustry.gen.Player;

public class CommandHandler{
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final String prefix;

    public CommandHandler(String prefix){
        this.prefix = prefix;
    }

    public Command register(String text, String params, String description, Cons<String[]> runner){
        return register(text, params, description, (args, player) -> runner.get(args));
    }

    /** A command registered again under the same name replaces the earlier one. */
    public Command register(String text, String params, String description, CommandRunner<Player> runner){
        Command command = new Command(text, params, description, runner);
        commands.put(text.toLowerCase(), command);
        return command;
    }

    public List<Command> getCommandList(){
        return new ArrayList<>(commands.values());
    }

    /**
     * Runs the command in the message. A parameter written {@code <name>} is required, {@code [name]}
     * optional, and a last one whose name ends in ... takes the rest of the line as one argument.
     * Returns null when it ran, or the answer for an unknown command or a wrong argument count.
     */
    @Nullable
    public String handleMessage(String message, @Nullable Player player){
        // Arc returns a CommandResponse naming the outcome rather than answer text.
        if(!message.startsWith(prefix)) return "Commands start with '" + prefix + "'.";
        String[] split = message.substring(prefix.length()).trim().split("\\s+", 2);
        Command command = commands.get(split[0].toLowerCase());
        if(command == null) return "Unknown command '" + prefix + split[0] + "'.";

        String rest = split.length > 1 ? split[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+", command.variadic ? command.params.length : -1);
        if(args.length < command.required) return "Too few arguments. Usage: " + command.usage(prefix);
        if(args.length > command.params.length) return "Too many arguments. Usage: " + command.usage(prefix);
        command.runner.accept(args, player);
        return null;
    }

    public interface CommandRunner<T>{
        void accept(String[] args, T parameter);
    }

    public static class Command{
        public final String text;
        public final String paramText;
        public final String description;
        final String[] params;
        final int required;
        final boolean variadic;
        final CommandRunner<Player> runner;

        Command(String text, String paramText, String description, CommandRunner<Player> runner){
            this.text = text;
            this.paramText = paramText;
            this.description = description;
            this.runner = runner;
            // No check of bracket form or parameter order here, whereas Arc throws on a malformed
            // parameter list.
            params = paramText.isEmpty() ? new String[0] : paramText.split(" ");
            int count = 0;
            for(String param : params){
                if(param.startsWith("<")) count++;
            }
            required = count;
            variadic = params.length > 0 && params[params.length - 1].matches(".*\\.\\.\\.[>\\]]");
        }

        public String usage(String prefix){
            return prefix + text + (paramText.isEmpty() ? "" : " " + paramText);
        }
    }
}
