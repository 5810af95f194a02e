package obraren;

import arc.files.Fi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import mindustry.server.ServerControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plugin on a temporary folder and reads what it prints. */
abstract class ServerTestBase{
    @TempDir
    Path root;
    ServerControl server;
    String startOutput;
    /**
     * Kept so that restoreConsole can put back the real output after each test.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception{
        // Set before restart so the start messages are captured too.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        restart();
    }

    @AfterEach
    void restoreConsole(){
        System.setOut(console);
    }

    /** Starts the server again on the same folder, as after exit; returns what the start printed. */
    String restart() throws Exception{
        // Drops anything earlier runs left unread, so startOutput holds only this start.
        out.reset();
        server = ServerControl.start(new Fi(root.toFile()));
        startOutput = read();
        return startOutput;
    }

    /** Runs the console lines, with a tick after each, and returns what they printed. */
    String run(String... lines){
        for(String line : lines){
            server.handle(line);
            // One tick per line, so the effects of each line settle before the next one runs.
            server.update();
        }
        return read();
    }

    Fi stateFile(){
        return new Fi(root.toFile()).child("config").child("mods").child("obraren").child("moderation-state.json");
    }

    private String read(){
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }
}
