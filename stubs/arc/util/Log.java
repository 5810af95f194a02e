// Stand-in for the host server's API (arc.util.Log), written from the plugin's calls; see README.
package arc.util;

public class Log{
    /** Prints to the standard output as it is at the time of each line. */
    public static LogHandler logger = (level, text) -> System.out.println("[" + Character.toUpperCase(level.name().charAt(0)) + "] " + text);

    /**
     * Prints at every level, whereas Arc drops lines below Log.level.
     */
    public static void info(String text, Object... args){
        logger.log(LogLevel.info, format(text, args));
    }

    public static void err(String text, Object... args){
        logger.log(LogLevel.err, format(text, args));
    }

    /** Each @ takes the next argument; a Throwable left over is printed after the text. */
    public static String format(String text, Object... args){
        StringBuilder out = new StringBuilder(text);
        int from = 0;
        for(Object arg : args){
            int at = out.indexOf("@", from);
            if(at >= 0){
                String value = String.valueOf(arg);
                out.replace(at, at + 1, value);
                from = at + value.length();
            }else if(arg instanceof Throwable){
                out.append(" ").append(arg);
            }
        }
        return out.toString();
    }

    public enum LogLevel{
        debug, info, warn, err, none
    }

    public interface LogHandler{
        void log(LogLevel level, String text);
    }
}
