/*
 * Checks that the test server loads the plugin, registers its commands on both the console handler
 * and the in-game client handler, and writes the state file once a warning is stored.
 */
package obraren;

import arc.util.CommandHandler;

import java.util.List;

import mindustry.Vars;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadTest extends ServerTestBase{
    @Test
    void serverLoadsThePluginFromPluginJsonWithItsCommandsAndStateFile(){
        assertTrue(startOutput.contains("[ObraRen] Loaded obraren v1.0.0 from "), startOutput);
        assertTrue(startOutput.contains("Registered dedicated-server commands directly"), startOutput);
        List<String> console = names(server.handler);
        assertTrue(console.containsAll(List.of("obraren", "am", "warn", "warns", "mute", "unmute", "kick", "freeze", "unfreeze", "give", "spawn")), console.toString());
        List<String> inGame = names(Vars.netServer.clientCommands);
        assertTrue(inGame.containsAll(List.of("obraren", "am", "warn", "gui", "admingui", "amgui")), inGame.toString());

        run("join u1 Alice", "warn Alice spam");
        assertTrue(stateFile().exists());
    }

    /**
     * Collects each command's name; containsAll above ignores order and extra entries, so adding
     * commands leaves these checks passing.
     */
    private static List<String> names(CommandHandler handler){
        return handler.getCommandList().stream().map(command -> command.text).toList();
    }
}
