/*
 * Adds admin moderation to a Mindustry server: warnings, timed mutes, kicks, freezes, item gifts
 * and unit spawns. These are reachable through console commands, chat commands and a menu-driven
 * in-game GUI. Every entry point funnels into a handle* method that resolves the target and parses
 * numbers, and then into an execute* method that calls the ModerationService and reports through a
 * Cons<String> reply, which is either a player's chat or the server log. A chat filter drops muted
 * players' messages, an action filter blocks building and unit actions for frozen players, and an
 * update-tick hook calls applyFrozen for every online player and retries command registration. GUI
 * progress lives in per-admin GuiSession objects keyed by UUID, which each menu callback reads and
 * advances. init() must run first because it creates the service that every other path uses.
 */
package obraren;

import obraren.data.ModerationState;
import obraren.service.ModerationService;
import obraren.service.ModerationStore;
import obraren.service.PlayerResolver;

import arc.Events;
import arc.files.Fi;
import arc.func.Cons;
import arc.math.Angles;
import arc.struct.ObjectMap;
import arc.struct.Seq;
import arc.util.CommandHandler;
import arc.util.Log;
import arc.util.Nullable;
import arc.util.Strings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mindustry.Vars;
import mindustry.game.EventType;
import mindustry.gen.Call;
import mindustry.gen.Groups;
import mindustry.gen.Player;
import mindustry.mod.Mods;
import mindustry.mod.Plugin;
import mindustry.net.Administration;
import mindustry.type.Item;
import mindustry.type.UnitType;
import mindustry.ui.Menus;

/**
 * The plugin instance is the target of every command and GUI callback, so its non-static fields
 * hold all per-server runtime state; the one piece of static mutable state is installedWarnFilter.
 */
public class ObraRenPlugin extends Plugin{
    /**
     * Sibling folder names that resolveStateFile checks when the current config folder has no
     * state file; the first one holding moderation-state.json is copied in.
     */
    private static final String[] LEGACY_CONFIG_NAMES = {"ObraRen", "obraren"};
    /**
     * Cap on how many of the most recent warnings handleWarns and buildWarningsMessage list.
     */
    private static final int WARNING_PREVIEW_LIMIT = 5;
    /**
     * Selectable entries per page in every choice menu, laid out as two rows of three buttons
     * before the Prev/Next/Back row.
     */
    private static final int GUI_PAGE_SIZE = 6;
    /**
     * Minimum gap between "you are frozen" notices to the same player, so a frozen player
     * repeating blocked actions gets at most one message every two seconds rather than one per
     * action.
     */
    private static final long FROZEN_ACTION_MESSAGE_COOLDOWN_MS = 2_000L;
    /**
     * Throttle for retryRuntimeCommandRegistration, which runs on every update tick until both
     * client and server commands are registered.
     */
    private static final long COMMAND_REGISTRATION_RETRY_MS = 1_000L;
    /**
     * Relative path, so the bootstrap log lands in the process working directory.
     */
    private static final String BOOTSTRAP_LOG_NAME = "obraren-bootstrap.log";
    /**
     * When true, the filter installed by installWarnFilter discards every warn-level log line from
     * any source, not just this plugin's.
     */
    private static final boolean SUPPRESS_WARN_LOGS = true;
    /**
     * Guards installedWarnFilter, because installWarnFilter runs from the static initializer and
     * again from init().
     */
    private static final Object LOG_FILTER_LOCK = new Object();
    /**
     * Minute-precision timestamps in the server's default time zone, used both for bootstrap log
     * lines and for the warning history shown to admins.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * The handler this class last set as Log.logger, remembered so that a later install can tell
     * whether the filter is still in place.
     */
    @Nullable
    private static Log.LogHandler installedWarnFilter;

    /**
     * Created in init(); every command, filter, event and GUI path dereferences it, so none of
     * them may run before init().
     */
    private ModerationService moderation;
    /**
     * Maps a player UUID to the millisecond time of the last frozen-action notice; entries are
     * removed on PlayerLeave so departed players do not linger.
     */
    private final ObjectMap<String, Long> frozenActionNoticeAt = new ObjectMap<>();
    /**
     * Per-admin GUI state keyed by UUID; created lazily by sessionFor and removed on PlayerLeave
     * or when the main menu is closed.
     */
    private final ObjectMap<String, GuiSession> guiSessions = new ObjectMap<>();

    /**
     * Cleared by tryRegisterGuiCallbacks if menu registration throws; openGui then refuses instead
     * of sending menus whose IDs were never registered.
     */
    private boolean guiSupported = true;
    /**
     * These flags make registration idempotent: init(), ServerLoadEvent and the per-tick retry all
     * call registerRuntimeCommands, and each half registers at most once.
     */
    private boolean runtimeClientCommandsRegistered;
    private boolean runtimeServerCommandsRegistered;
    /**
     * Epoch millis before which the tick-driven retry does nothing; it starts at 0, so the first
     * tick attempts at once.
     */
    private long nextCommandRegistrationAttemptAt;

    /**
     * IDs returned by Menus.registerMenu and Menus.registerTextInput in registerGuiCallbacks.
     * Call.menu and Call.textInput send them to the client, and a response carrying an ID is
     * routed to the handle* callback registered under it.
     */
    private int mainMenuId;
    private int targetSourceMenuId;
    private int choiceMenuId;
    private int muteDurationMenuId;
    private int spawnCountMenuId;
    private int reasonInputId;
    private int giveAmountInputId;
    private int customMuteDurationInputId;
    private int customSpawnCountInputId;

    static {
        // Running at class load makes the filter active before the game calls init().
        installWarnFilter();
    }

    @Override
    public void init(){
        // Called again in case Log.logger was replaced after class loading; the guard inside
        // returns early when the filter is still the active logger.
        installWarnFilter();
        // The state file is resolved, and possibly copied from a legacy folder, before the store
        // is built, so the store is handed the path after any migration.
        moderation = new ModerationService(new ModerationStore(resolveStateFile()), new PlayerResolver());
        appendBootstrapLog("init() reached");
        logStartupStatus();

        // Registration is tried here, again on ServerLoadEvent, and then once a second from the
        // update tick. Each half returns without registering while netServer, its clientCommands
        // or the server-control instance is null.
        registerRuntimeCommands();
        tryRegisterGuiCallbacks();

        // The chat filter returns the message to let it through and null to drop it. A muted
        // player's message is dropped, and the player is told the remaining time and the reason.
        // trackPlayer runs for every message, muted or not, before the mute lookup.
        Vars.netServer.admins.addChatFilter((player, message) -> {
            moderation.trackPlayer(player);
            ModerationState.MuteEntry mute = moderation.activeMute(player);
            if(mute == null){
                return message;
            }

            player.sendMessage("[scarlet]You are muted for another " +
                formatDuration(mute.expiresAt - System.currentTimeMillis()) +
                ". Reason:[] " + mute.reason);
            return null;
        });

        // allowAction returns false to block an action; it only ever blocks frozen players.
        Vars.netServer.admins.addActionFilter(this::allowAction);

        // The joining player is tracked before notifyJoinState reads their mute and freeze state.
        Events.on(EventType.PlayerJoin.class, e -> {
            moderation.trackPlayer(e.player);
            notifyJoinState(e.player);
        });

        // Dropping the session here means a returning admin starts the GUI from a fresh state.
        Events.on(EventType.PlayerLeave.class, e -> {
            guiSessions.remove(e.player.uuid());
            frozenActionNoticeAt.remove(e.player.uuid());
        });

        // Gives registration another attempt once the server reports it has finished loading.
        Events.on(EventType.ServerLoadEvent.class, e -> registerRuntimeCommands());
        // A player who switches units has the freeze applied to the new unit straight away,
        // without waiting for the next tick.
        Events.on(EventType.UnitChangeEvent.class, e -> moderation.applyFrozen(e.player));
        // serviceRuntime runs on every update tick, so what it calls runs once per frame.
        Events.run(EventType.Trigger.update, this::serviceRuntime);
    }

    /**
     * Wraps the current Log.logger in a handler that drops warn-level lines and forwards
     * everything else. The early return stops the filter from wrapping itself: without it, a
     * second call would nest a new filter around the old one. If something has since replaced
     * Log.logger, the check fails and a fresh filter wraps that replacement.
     */
    private static void installWarnFilter(){
        synchronized(LOG_FILTER_LOCK){
            if(installedWarnFilter != null && Log.logger == installedWarnFilter){
                return;
            }

            // Captured once, so the anonymous handler keeps forwarding to this exact handler even
            // if Log.logger changes later.
            Log.LogHandler delegate = Log.logger;
            installedWarnFilter = new Log.LogHandler(){
                @Override
                public void log(Log.LogLevel level, String text){
                    if(SUPPRESS_WARN_LOGS && level == Log.LogLevel.warn){
                        return;
                    }

                    delegate.log(level, text);
                }
            };
            Log.logger = installedWarnFilter;
        }
    }

    /**
     * Reads the name, version and jar path from the loaded-mod entry for this class, leaving
     * "unknown" for any piece that is null or empty. It reports them to both the server log and
     * the bootstrap log.
     */
    private void logStartupStatus(){
        Mods.LoadedMod mod = Vars.mods.getMod(getClass());
        String version = "unknown";
        String source = "unknown";
        String name = "unknown";

        if(mod != null){
            if(mod.name != null && !mod.name.isEmpty()) name = mod.name;
            if(mod.meta != null && mod.meta.version != null && !mod.meta.version.isEmpty()) version = mod.meta.version;
            if(mod.file != null) source = mod.file.path();
        }

        Log.info("[ObraRen] Loaded @ v@ from @. Warning suppression: @.",
            name,
            version,
            source,
            SUPPRESS_WARN_LOGS ? "on" : "off");
        appendBootstrapLog("Loaded " + name + " v" + version + " from " + source);
    }

    /**
     * Returns <configFolder>/moderation-state.json. When that file is missing, each name in
     * LEGACY_CONFIG_NAMES is tried as a sibling folder, skipping the current folder's own name;
     * the first one containing the file is copied over and the loop stops. The path is returned
     * whether or not anything was found, so a fresh install gets a path to a file that does not
     * exist yet.
     */
    private Fi resolveStateFile(){
        Fi folder = getConfigFolder();
        Fi stateFile = folder.child("moderation-state.json");
        if(stateFile.exists()) return stateFile;

        Fi parent = folder.parent();
        // Without a parent folder there are no siblings to search.
        if(parent == null) return stateFile;

        for(String legacyName : LEGACY_CONFIG_NAMES){
            if(legacyName.equals(folder.name())) continue;

            Fi legacyStateFile = parent.child(legacyName).child("moderation-state.json");
            if(!legacyStateFile.exists()) continue;

            // The current config folder may not exist yet, so it is created before the copy.
            folder.mkdirs();
            legacyStateFile.copyTo(stateFile);
            Log.info("[ObraRen] Migrated moderation state from @ to @.", legacyStateFile.path(), stateFile.path());
            break;
        }

        return stateFile;
    }

    private void registerRuntimeCommands(){
        registerRuntimeClientCommands();
        registerRuntimeServerCommands();
    }

    /**
     * Needs Vars.netServer and its clientCommands to be non-null. Until then it returns without
     * setting the flag, so the tick retry tries again.
     */
    private void registerRuntimeClientCommands(){
        if(runtimeClientCommandsRegistered || Vars.netServer == null || Vars.netServer.clientCommands == null) return;

        registerClientCommands(Vars.netServer.clientCommands);
        runtimeClientCommandsRegistered = true;
        Log.info("[ObraRen] Registered client/admin commands directly.");
        appendBootstrapLog("Registered client/admin commands directly");
    }

    /**
     * Reaches the dedicated server's command handler by reflection, through the static instance of
     * mindustry.server.ServerControl and its handler field. A missing class or a null instance
     * returns quietly and leaves the flag false, so the tick retry keeps trying once a second on
     * such a runtime. Any other throwable is logged and is likewise retried.
     */
    private void registerRuntimeServerCommands(){
        if(runtimeServerCommandsRegistered) return;

        try{
            Class<?> serverControlClass = Class.forName("mindustry.server.ServerControl");
            Object instance = serverControlClass.getField("instance").get(null);
            if(instance == null) return;

            Object handler = serverControlClass.getField("handler").get(instance);
            // The field is read untyped, so its runtime type is checked before the cast.
            if(!(handler instanceof CommandHandler)){
                Log.err("[ObraRen] Server command handler was not a CommandHandler instance.");
                return;
            }

            registerServerCommands((CommandHandler)handler);
            runtimeServerCommandsRegistered = true;
            Log.info("[ObraRen] Registered dedicated-server commands directly.");
            appendBootstrapLog("Registered dedicated-server commands directly");
        }catch(ClassNotFoundException ignored){
            return;
        }catch(Throwable t){
            Log.err("[ObraRen] Failed to register dedicated-server commands directly.", t);
            appendBootstrapLog("Failed dedicated-server command registration: " + t.getClass().getName());
        }
    }

    /**
     * Each line goes to stdout and is appended to BOOTSTRAP_LOG_NAME, which is created on first
     * use. A failed file write is swallowed, so bootstrap logging cannot throw out of init().
     */
    private void appendBootstrapLog(String line){
        String stamped = "[" + TIMESTAMP_FORMAT.format(Instant.now()) + "] " + line;
        System.out.println("[ObraRen/bootstrap] " + stamped);

        try{
            Files.write(
                Paths.get(BOOTSTRAP_LOG_NAME),
                (stamped + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        }catch(Throwable ignoredFileFailure){
            // Ignore file write issues.
        }
    }

    /**
     * Runs the registration retry first, then applyFrozen for each online player.
     */
    private void serviceRuntime(){
        retryRuntimeCommandRegistration();
        refreshFrozenPlayers();
    }

    /**
     * Costs nothing once both flags are set. Otherwise the next attempt time is set before trying,
     * so a failing attempt at t=5000 ms is not retried before t=6000 ms.
     */
    private void retryRuntimeCommandRegistration(){
        if(runtimeClientCommandsRegistered && runtimeServerCommandsRegistered) return;

        long now = System.currentTimeMillis();
        if(now < nextCommandRegistrationAttemptAt) return;
        nextCommandRegistrationAttemptAt = now + COMMAND_REGISTRATION_RETRY_MS;
        registerRuntimeCommands();
    }

    /**
     * Any throwable from menu registration is caught so the rest of init() still runs; the plugin
     * then works with text commands only.
     */
    private void tryRegisterGuiCallbacks(){
        try{
            registerGuiCallbacks();
        }catch(Throwable t){
            guiSupported = false;
            Log.err("[ObraRen] GUI support is unavailable in this runtime; GUI commands were disabled.", t);
        }
    }

    /**
     * Console versions of the commands: the issuer is always "Console" and replies go through
     * logReply. "obraren" and "am" are the same root command. A trailing "reason..." parameter
     * reaches each callback as a single string.
     */
    @Override
    public void registerServerCommands(CommandHandler handler){
        handler.register("obraren", "<action> [args...]", "ObraRen root command. Use 'obraren help' for usage.",
            args -> handleObraRenServerCommand(args, this::logReply));
        handler.register("am", "<action> [args...]", "Short alias for ObraRen commands.",
            args -> handleObraRenServerCommand(args, this::logReply));
        handler.register("warn", "<player> <reason...>", "Warn an online player.",
            args -> handleWarn(args, "Console", this::logReply));
        handler.register("warns", "<player>", "Show stored warnings for a player.",
            args -> handleWarns(args, this::logReply));
        handler.register("mute", "<player> <minutes> <reason...>", "Mute a player.",
            args -> handleMute(args, "Console", this::logReply));
        handler.register("unmute", "<player>", "Remove an active mute.",
            args -> handleUnmute(args, this::logReply));
        handler.register("kick", "<player> <reason...>", "Kick an online player.",
            args -> handleKick(args, "Console", this::logReply));
        handler.register("freeze", "<player> [reason...]", "Freeze an online player.",
            args -> handleFreeze(args, "Console", this::logReply));
        handler.register("unfreeze", "<player>", "Remove a freeze from an online player.",
            args -> handleUnfreeze(args, this::logReply));
        handler.register("give", "<player> <item> <amount>", "Give an item stack to an online player.",
            args -> handleGive(args, "Console", this::logReply));
        handler.register("spawn", "<player> <unit> [count]", "Spawn units at an online player.",
            args -> handleSpawn(args, "Console", this::logReply));
    }

    /**
     * Chat versions of the same commands. Every one checks requireAdmin before doing anything and
     * uses the admin's plain name as the issuer. The three GUI aliases take no parameters and only
     * open the main menu.
     */
    @Override
    public void registerClientCommands(CommandHandler handler){
        handler.register("obraren", "<action> [args...]", "ObraRen root command. Use '/obraren help' for usage.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleObraRenClientCommand(args, player);
        });

        handler.register("am", "<action> [args...]", "Short alias for ObraRen commands.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleObraRenClientCommand(args, player);
        });

        handler.register("warn", "<player> <reason...>", "Warn an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleWarn(args, issuerName(player), player::sendMessage);
        });

        handler.register("warns", "<player>", "Show stored warnings for a player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleWarns(args, player::sendMessage);
        });

        handler.register("mute", "<player> <minutes> <reason...>", "Mute a player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleMute(args, issuerName(player), player::sendMessage);
        });

        handler.register("unmute", "<player>", "Remove an active mute.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleUnmute(args, player::sendMessage);
        });

        handler.register("kick", "<player> <reason...>", "Kick an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleKick(args, issuerName(player), player::sendMessage);
        });

        handler.register("freeze", "<player> [reason...]", "Freeze an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleFreeze(args, issuerName(player), player::sendMessage);
        });

        handler.register("unfreeze", "<player>", "Remove a freeze from an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleUnfreeze(args, player::sendMessage);
        });

        handler.register("give", "<player> <item> <amount>", "Give an item stack to an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleGive(args, issuerName(player), player::sendMessage);
        });

        handler.register("spawn", "<player> <unit> [count]", "Spawn units at an online player.", (args, player) -> {
            if(!requireAdmin(player)) return;
            handleSpawn(args, issuerName(player), player::sendMessage);
        });

        handler.register("gui", "", "Open the ObraRen admin GUI.", (args, player) -> {
            if(!requireAdmin(player)) return;
            openGui(player);
        });

        handler.register("admingui", "", "Open the ObraRen admin GUI.", (args, player) -> {
            if(!requireAdmin(player)) return;
            openGui(player);
        });

        handler.register("amgui", "", "Open the ObraRen admin GUI.", (args, player) -> {
            if(!requireAdmin(player)) return;
            openGui(player);
        });
    }

    /**
     * Registers five menu callbacks and four text-input callbacks and stores their IDs. An
     * exception here propagates to tryRegisterGuiCallbacks, which disables the GUI.
     */
    private void registerGuiCallbacks(){
        mainMenuId = Menus.registerMenu(this::handleMainMenuSelection);
        targetSourceMenuId = Menus.registerMenu(this::handleTargetSourceSelection);
        choiceMenuId = Menus.registerMenu(this::handleChoiceMenuSelection);
        muteDurationMenuId = Menus.registerMenu(this::handleMuteDurationSelection);
        spawnCountMenuId = Menus.registerMenu(this::handleSpawnCountSelection);
        reasonInputId = Menus.registerTextInput(this::handleReasonInput);
        giveAmountInputId = Menus.registerTextInput(this::handleGiveAmountInput);
        customMuteDurationInputId = Menus.registerTextInput(this::handleCustomMuteDurationInput);
        customSpawnCountInputId = Menus.registerTextInput(this::handleCustomSpawnCountInput);
    }

    /**
     * Console and chat entry points differ only in the issuer, the player passed on (null for
     * console) and where replies go.
     */
    private void handleObraRenServerCommand(String[] args, Cons<String> reply){
        handleObraRenCommand(args, "Console", null, reply);
    }

    private void handleObraRenClientCommand(String[] args, Player player){
        handleObraRenCommand(args, issuerName(player), player, player::sendMessage);
    }

    /**
     * player is null for console use. It chooses the "/am" or "am" usage prefix and decides
     * whether the gui action is allowed. The words after the action arrive as one argument, so
     * they are split into words first. They are then repacked into the shape each handle* method
     * expects, with trailing words joined into a single reason.
     */
    private void handleObraRenCommand(String[] args, String issuer, @Nullable Player player, Cons<String> reply){
        // The handler delivers "<action> [args...]" as at most two strings, so they are rejoined
        // and split on runs of whitespace. Example: "mute Bob 10 spamming links" becomes [mute,
        // Bob, 10, spamming, links], and the mute case repacks it as [Bob, 10, "spamming links"]
        // for handleMute. With a single argument the array is used as it is.
        if(args.length > 1) args = (args[0] + " " + args[1]).trim().split("\\s+");
        // An empty argument array shows help instead of running an action.
        if(args.length == 0){
            replyObraRenHelp(reply, player != null);
            return;
        }

        // Actions match case-insensitively; Locale.ROOT keeps the lower-casing independent of the
        // server locale.
        String action = args[0].toLowerCase(Locale.ROOT);
        switch(action){
            case "help":
                replyObraRenHelp(reply, player != null);
                break;
            case "warn":
                // Each case checks the minimum word count for its shape before indexing into args;
                // for warn that is the action, the player and at least one reason word.
                if(args.length < 3){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("warn <player> <reason...>", player != null));
                    return;
                }
                handleWarn(new String[]{args[1], combineArgs(args, 2)}, issuer, reply);
                break;
            case "warns":
                if(args.length < 2){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("warns <player>", player != null));
                    return;
                }
                handleWarns(new String[]{args[1]}, reply);
                break;
            case "mute":
                if(args.length < 4){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("mute <player> <minutes> <reason...>", player != null));
                    return;
                }
                handleMute(new String[]{args[1], args[2], combineArgs(args, 3)}, issuer, reply);
                break;
            case "unmute":
                if(args.length < 2){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("unmute <player>", player != null));
                    return;
                }
                handleUnmute(new String[]{args[1]}, reply);
                break;
            case "kick":
                if(args.length < 3){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("kick <player> <reason...>", player != null));
                    return;
                }
                handleKick(new String[]{args[1], combineArgs(args, 2)}, issuer, reply);
                break;
            case "freeze":
                if(args.length < 2){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("freeze <player> [reason...]", player != null));
                    return;
                }
                // Freeze takes an optional reason. With none, handleFreeze receives a one-element
                // array and uses its default reason.
                if(args.length > 2){
                    handleFreeze(new String[]{args[1], combineArgs(args, 2)}, issuer, reply);
                    return;
                }
                handleFreeze(new String[]{args[1]}, issuer, reply);
                break;
            case "unfreeze":
                if(args.length < 2){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("unfreeze <player>", player != null));
                    return;
                }
                handleUnfreeze(new String[]{args[1]}, reply);
                break;
            case "give":
                if(args.length < 4){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("give <player> <item> <amount>", player != null));
                    return;
                }
                handleGive(new String[]{args[1], args[2], args[3]}, issuer, reply);
                break;
            case "spawn":
                if(args.length < 3){
                    reply.get("[scarlet]Usage:[] " + obraRenUsage("spawn <player> <unit> [count]", player != null));
                    return;
                }
                // Words after the count are ignored; only args[3] is passed on as the count.
                if(args.length > 3){
                    handleSpawn(new String[]{args[1], args[2], args[3]}, issuer, reply);
                } else {
                    handleSpawn(new String[]{args[1], args[2]}, issuer, reply);
                }
                break;
            case "gui":
                // The console has no client to show menus to, so gui is refused when player is
                // null.
                if(player == null){
                    reply.get("[scarlet]The GUI can only be opened by an in-game admin.");
                    return;
                }
                openGui(player);
                break;
            default:
                reply.get("[scarlet]Unknown ObraRen action:[] " + action);
                replyObraRenHelp(reply, player != null);
                break;
        }
    }

    /**
     * Builds the help listing with a "/am " prefix for chat and "am " for the console. The GUI
     * lines are added only for chat, the only place they can be used.
     */
    private void replyObraRenHelp(Cons<String> reply, boolean client){
        String prefix = client ? "/am " : "am ";
        StringBuilder help = new StringBuilder();
        help.append("[accent]ObraRen commands:[]")
            .append("\n[lightgray]").append(prefix).append("help[]")
            .append("\n[lightgray]").append(prefix).append("warn <player> <reason...>[]")
            .append("\n[lightgray]").append(prefix).append("warns <player>[]")
            .append("\n[lightgray]").append(prefix).append("mute <player> <minutes> <reason...>[]")
            .append("\n[lightgray]").append(prefix).append("unmute <player>[]")
            .append("\n[lightgray]").append(prefix).append("kick <player> <reason...>[]")
            .append("\n[lightgray]").append(prefix).append("freeze <player> [reason...][]")
            .append("\n[lightgray]").append(prefix).append("unfreeze <player>[]")
            .append("\n[lightgray]").append(prefix).append("give <player> <item> <amount>[]")
            .append("\n[lightgray]").append(prefix).append("spawn <player> <unit> [count][]");
        if(client){
            help.append("\n[lightgray]/am gui[]")
                .append("\n[lightgray]/admingui[]");
        }
        reply.get(help.toString());
    }

    private String obraRenUsage(String suffix, boolean client){
        return (client ? "/am " : "am ") + suffix;
    }

    /**
     * Joins args from start onward with single spaces; a start past the end gives an empty string.
     * Example: combineArgs([kick, Bob, too, loud], 2) returns "too loud".
     */
    private String combineArgs(String[] args, int start){
        StringBuilder out = new StringBuilder();
        for(int i = start; i < args.length; i++){
            if(i > start) out.append(' ');
            out.append(args[i]);
        }
        return out.toString();
    }

    /**
     * Opening the GUI from chat lands on the main menu with a cleared session.
     */
    private void openGui(Player player){
        if(!guiSupported){
            player.sendMessage("[scarlet]ObraRen GUI is not available in this server runtime.");
            return;
        }
        showMainMenu(player);
    }

    /**
     * Warn and kick need an online target, because the player must receive the message or be
     * disconnected; args[1] is the reason already joined into one string.
     */
    private void handleWarn(String[] args, String issuer, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;
        executeWarn(target, issuer, args[1], reply);
    }

    /**
     * Uses findRecordForReadOnly, so an offline player with a stored record can be looked up as
     * well as an online one. The text matches buildWarningsMessage's output but is sent through
     * reply instead of being returned.
     */
    private void handleWarns(String[] args, Cons<String> reply){
        ModerationState.PlayerRecord record = findRecordForReadOnly(args[0], reply);
        if(record == null) return;

        StringBuilder out = new StringBuilder();
        out.append("[accent]Warnings for[] ").append(displayRecordName(record)).append(": ").append(record.warnings.size());

        if(record.activeMute != null){
            out.append("\n[accent]Active mute:[] ")
                .append(formatDuration(record.activeMute.expiresAt - System.currentTimeMillis()))
                .append(" remaining | ")
                .append(record.activeMute.reason);
        }

        if(record.warnings.isEmpty()){
            out.append("\n[lightgray]No warning history stored.");
            reply.get(out.toString());
            return;
        }

        // start is the oldest index shown, and the loop walks down to it newest first. Example:
        // with 8 warnings, start is 3 and i runs 7, 6, 5, 4, 3; with fewer than the limit, start
        // is 0 and every warning is listed.
        int start = Math.max(0, record.warnings.size() - WARNING_PREVIEW_LIMIT);
        for(int i = record.warnings.size() - 1; i >= start; i--){
            ModerationState.WarningEntry entry = record.warnings.get(i);
            out.append("\n[lightgray]-[] ")
                .append(formatTimestamp(entry.issuedAt))
                .append(" | ")
                .append(entry.issuer)
                .append(" | ")
                .append(entry.reason);
        }

        reply.get(out.toString());
    }

    /**
     * The duration is parsed before the target is looked up, so a bad number is reported even for
     * an unknown player. Muting works on offline stored records too; the online player, found
     * silently by the same input, is only used to notify them. Minutes convert to millis with a
     * long multiply, so 15 becomes 900,000.
     */
    private void handleMute(String[] args, String issuer, Cons<String> reply){
        long durationMinutes = parsePositiveLong(args[1], "Mute duration", reply);
        // parsePositiveLong returns -1 after sending its own error, so a non-positive result just
        // ends the command.
        if(durationMinutes <= 0L) return;

        ModerationState.PlayerRecord target = findMuteRecord(args[0], reply);
        if(target == null) return;
        Player online = findOnlinePlayerExact(args[0]);
        executeMute(target, online, issuer, args[2], durationMinutes * 60_000L, reply);
    }

    /**
     * As with mute, the target may be an offline stored record; an online match only adds a
     * notification to the player.
     */
    private void handleUnmute(String[] args, Cons<String> reply){
        ModerationState.PlayerRecord target = findMuteRecord(args[0], reply);
        if(target == null) return;
        Player online = findOnlinePlayerExact(args[0]);
        executeUnmute(target, online, reply);
    }

    private void handleKick(String[] args, String issuer, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;
        executeKick(target, issuer, args[1], reply);
    }

    private void handleFreeze(String[] args, String issuer, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;
        // With no reason given, the default "Staff freeze." is used.
        executeFreeze(target, issuer, args.length > 1 ? args[1] : "Staff freeze.", reply);
    }

    private void handleUnfreeze(String[] args, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;
        executeUnfreeze(target, reply);
    }

    /**
     * The checks run in the order target, item, amount, so only the first problem is reported. An
     * amount of zero, a negative number or a non-number stops the command after an error reply.
     */
    private void handleGive(String[] args, String issuer, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;

        ContentLookupResult<Item> itemResult = findItem(args[1]);
        if(itemResult.isAmbiguous()){
            reply.get("[scarlet]Multiple items match '" + args[1] + "'.");
            return;
        }
        if(!itemResult.found()){
            reply.get("[scarlet]No item found for '" + args[1] + "'.");
            return;
        }

        int amount = parsePositiveInt(args[2], "Item amount", reply);
        if(amount <= 0) return;

        executeGive(target, itemResult.value(), amount, issuer, reply);
    }

    /**
     * The count defaults to 1 when omitted; a supplied count goes through the same positive-int
     * parse as give amounts.
     */
    private void handleSpawn(String[] args, String issuer, Cons<String> reply){
        Player target = resolveOnlinePlayer(args[0], reply);
        if(target == null) return;

        ContentLookupResult<UnitType> unitResult = findUnit(args[1]);
        if(unitResult.isAmbiguous()){
            reply.get("[scarlet]Multiple units match '" + args[1] + "'.");
            return;
        }
        if(!unitResult.found()){
            reply.get("[scarlet]No unit found for '" + args[1] + "'.");
            return;
        }

        int count = args.length > 2 ? parsePositiveInt(args[2], "Spawn count", reply) : 1;
        if(count <= 0) return;

        executeSpawn(target, unitResult.value(), count, issuer, reply);
    }

    /**
     * The service returns the new total, which is reported to the issuer; the target sees the
     * issuer's name and the reason.
     */
    private void executeWarn(Player target, String issuer, String reason, Cons<String> reply){
        int warningCount = moderation.warn(target, issuer, reason);
        target.sendMessage("[scarlet]Warning from " + issuer + ":[] " + reason);
        reply.get("[accent]Warned[] " + target.plainName() + ". Total warnings: " + warningCount + ".");
        Log.info("[ObraRen] @ warned @: @", issuer, target.plainName(), reason);
    }

    /**
     * online may be null for an offline record. The mute is stored either way, and only the notice
     * to the player is skipped.
     */
    private void executeMute(ModerationState.PlayerRecord target, @Nullable Player online, String issuer, String reason, long durationMillis, Cons<String> reply){
        moderation.mute(target, issuer, reason, durationMillis);
        if(online != null){
            online.sendMessage("[scarlet]You have been muted by " + issuer + " for " + formatDuration(durationMillis) + ". Reason:[] " + reason);
        }
        reply.get("[accent]Muted[] " + displayRecordName(target) + " for " + formatDuration(durationMillis) + ".");
        Log.info("[ObraRen] @ muted @ for @: @", issuer, displayRecordName(target), formatDuration(durationMillis), reason);
    }

    /**
     * unmute returns false when there was no active mute, and nothing is sent to the target in
     * that case.
     */
    private void executeUnmute(ModerationState.PlayerRecord target, @Nullable Player online, Cons<String> reply){
        if(!moderation.unmute(target)){
            reply.get("[scarlet]That player does not have an active mute.");
            return;
        }
        if(online != null){
            online.sendMessage("[accent]Your mute has been removed.");
        }
        reply.get("[accent]Unmuted[] " + displayRecordName(target) + ".");
        Log.info("[ObraRen] Removed mute from @.", displayRecordName(target));
    }

    /**
     * The player sees the kick message as "issuer: reason".
     */
    private void executeKick(Player target, String issuer, String reason, Cons<String> reply){
        target.kick(issuer + ": " + reason);
        reply.get("[accent]Kicked[] " + target.plainName() + ".");
        Log.info("[ObraRen] @ kicked @: @", issuer, target.plainName(), reason);
    }

    /**
     * A null, empty or blank reason becomes "Staff freeze."; any other reason is trimmed. The
     * player is tracked, the freeze recorded, and applyFrozen is called at once so the freeze is
     * applied before the next update tick.
     */
    private void executeFreeze(Player target, String issuer, @Nullable String reason, Cons<String> reply){
        String appliedReason = reason == null || reason.trim().isEmpty() ? "Staff freeze." : reason.trim();
        moderation.trackPlayer(target);
        moderation.freeze(target, appliedReason);
        moderation.applyFrozen(target);

        target.sendMessage("[scarlet]You have been frozen by " + issuer + ".[] " + appliedReason);
        reply.get("[accent]Froze[] " + target.plainName() + ".");
        Log.info("[ObraRen] @ froze @: @", issuer, target.plainName(), appliedReason);
    }

    /**
     * Works by UUID and replies with an error, sending nothing to the target, when the service
     * reports the player was not frozen.
     */
    private void executeUnfreeze(Player target, Cons<String> reply){
        if(!moderation.unfreeze(target.uuid())){
            reply.get("[scarlet]That player is not frozen.");
            return;
        }

        target.sendMessage("[accent]You have been unfrozen.");
        reply.get("[accent]Unfroze[] " + target.plainName() + ".");
        Log.info("[ObraRen] Unfroze @.", target.plainName());
    }

    private void executeGive(Player target, Item item, int requestedAmount, String issuer, Cons<String> reply){
        // A player without a unit has nothing to hold items, so the give stops before touching
        // anything.
        if(target.unit() == null){
            reply.get("[scarlet]That player does not currently control a unit.");
            return;
        }

        // The unit's current stack is cleared first, because a unit holds one item type at a time
        // and the gift replaces it. The cap comes from maxAccepted, which is read after the clear.
        target.unit().clearItem();
        int allowed = target.unit().maxAccepted(item);
        if(allowed <= 0){
            reply.get("[scarlet]" + target.plainName() + " cannot carry " + displayItemName(item) + ".");
            return;
        }

        // Example: 500 requested with maxAccepted returning 30 delivers 30, and the reply adds
        // "(capped by carry capacity)".
        int deliveredAmount = Math.min(requestedAmount, allowed);
        target.unit().addItem(item, deliveredAmount);
        target.sendMessage("[accent]You received[] " + deliveredAmount + " " + displayItemName(item) + " from " + issuer + ".");
        reply.get("[accent]Gave[] " + deliveredAmount + " " + displayItemName(item) + " to " + target.plainName() + (deliveredAmount < requestedAmount ? " (capped by carry capacity)." : "."));
        Log.info("[ObraRen] @ gave @ x@ to @.", issuer, displayItemName(item), deliveredAmount, target.plainName());
    }

    private void executeSpawn(Player target, UnitType type, int count, String issuer, Cons<String> reply){
        // A unit type without a constructor is refused before any spawn is attempted; listGuiUnits
        // leaves such types out of the GUI as well.
        if(type.constructor == null){
            reply.get("[scarlet]That unit cannot be spawned.");
            return;
        }

        // Units are spread around the target: the angle step is 360/count degrees, and the radius
        // grows by 6 for every eight units. Example with count 10: steps of 36 degrees, units 0 to
        // 7 at radius 8 and units 8 and 9 at radius 14. Angles.trnsx and trnsy give the x and y
        // offsets for that angle and distance.
        for(int i = 0; i < count; i++){
            float angle = (360f / Math.max(1, count)) * i;
            float radius = 8f + (i / 8) * 6f;
            float spawnX = target.x + Angles.trnsx(angle, radius);
            float spawnY = target.y + Angles.trnsy(angle, radius);
            type.spawn(target.team(), spawnX, spawnY);
        }

        target.sendMessage("[accent]Spawned[] " + count + " " + displayUnitName(type) + " for your team by " + issuer + ".");
        reply.get("[accent]Spawned[] " + count + " " + displayUnitName(type) + " for " + target.plainName() + ".");
        Log.info("[ObraRen] @ spawned @ x@ for @.", issuer, displayUnitName(type), count, target.plainName());
    }

    /**
     * Lets everything through for players who are not frozen and for action types that
     * blocksFrozenAction does not list. Blocked actions always return false, but the chat notice
     * is rate-limited per UUID: a player blocked at t=0 and again at t=1500 ms is told once, and
     * next only from t=2000 ms.
     */
    private boolean allowAction(Administration.PlayerAction action){
        if(action.player == null || !moderation.isFrozen(action.player)) return true;
        if(!blocksFrozenAction(action.type)) return true;

        long now = System.currentTimeMillis();
        Long last = frozenActionNoticeAt.get(action.player.uuid());
        if(last == null || now - last >= FROZEN_ACTION_MESSAGE_COOLDOWN_MS){
            String reason = moderation.freezeReason(action.player.uuid());
            // The freeze reason is appended only when the service returns a non-empty one.
            if(reason == null || reason.isEmpty()){
                action.player.sendMessage("[scarlet]You are frozen and cannot do that.");
            } else {
                action.player.sendMessage("[scarlet]You are frozen and cannot do that.[] " + reason);
            }
            frozenActionNoticeAt.put(action.player.uuid(), now);
        }
        return false;
    }

    /**
     * Building, item transfer, configuration, rotation, payload and unit-command actions are
     * blocked; any type not listed here stays allowed while frozen.
     */
    private boolean blocksFrozenAction(Administration.ActionType type){
        return switch(type){
            case placeBlock, breakBlock, depositItem, withdrawItem, configure, rotate, pickupBlock, dropPayload,
                 removePlanned, commandUnits, commandBuilding, control -> true;
            default -> false;
        };
    }

    /**
     * Calls applyFrozen on every tick for each online player, frozen or not, so this loop runs
     * once per frame.
     */
    private void refreshFrozenPlayers(){
        for(Player player : Groups.player){
            moderation.applyFrozen(player);
        }
    }

    /**
     * Tells a rejoining muted player the remaining time and the reason, and alerts online admins
     * to a carried-over mute or freeze; a freeze is also applied to the player's unit immediately.
     */
    private void notifyJoinState(Player player){
        ModerationState.MuteEntry mute = moderation.activeMute(player);
        if(mute != null){
            player.sendMessage("[scarlet]You are still muted for " +
                formatDuration(mute.expiresAt - System.currentTimeMillis()) +
                ". Reason:[] " + mute.reason);
            notifyAdmins("[accent][ObraRen][] " + player.plainName() + " joined with an active mute.");
        }

        if(moderation.isFrozen(player)){
            moderation.applyFrozen(player);
            notifyAdmins("[accent][ObraRen][] " + player.plainName() + " joined while still frozen.");
        }
    }

    /**
     * Admins get the coloured message in chat, and the server log gets a copy with the colour tags
     * stripped.
     */
    private void notifyAdmins(String message){
        for(Player player : Groups.player){
            if(player.admin()) player.sendMessage(message);
        }
        Log.info("[ObraRen] @", Strings.stripColors(message));
    }

    /**
     * The session is reset every time, so returning to the main menu discards any half-finished
     * selection. The pressed button comes back as a flat index counted across rows: Warn 0,
     * Warnings 1, Mute 2, Unmute 3 and so on up to Spawn 8, with Close 9.
     */
    private void showMainMenu(Player player){
        GuiSession session = sessionFor(player);
        session.resetTransientState();
        Call.menu(player.con, mainMenuId, "ObraRen GUI", "Choose an admin action.", new String[][]{
            {"Warn", "Warnings", "Mute"},
            {"Unmute", "Kick", "Freeze"},
            {"Unfreeze", "Give", "Spawn"},
            {"Close"}
        });
    }

    /**
     * Every GUI callback repeats the admin check, so a response from a player who is no longer an
     * admin only gets the refusal message. Actions that may target offline players go through the
     * target-source menu first; the rest go straight to the online player list.
     */
    private void handleMainMenuSelection(Player player, int option){
        if(!requireAdmin(player)) return;
        // -1 is handled as the menu being dismissed, the same as Close.
        if(option == -1 || option == 9){
            guiSessions.remove(player.uuid());
            return;
        }

        GuiAction action = switch(option){
            case 0 -> GuiAction.WARN;
            case 1 -> GuiAction.WARNS;
            case 2 -> GuiAction.MUTE;
            case 3 -> GuiAction.UNMUTE;
            case 4 -> GuiAction.KICK;
            case 5 -> GuiAction.FREEZE;
            case 6 -> GuiAction.UNFREEZE;
            case 7 -> GuiAction.GIVE;
            case 8 -> GuiAction.SPAWN;
            default -> null;
        };
        if(action == null) return;

        GuiSession session = sessionFor(player);
        session.resetTransientState();
        session.action = action;
        if(allowsStoredRecords(action)){
            showTargetSourceMenu(player);
        } else {
            showPlayerChoiceMenu(player);
        }
    }

    /**
     * Flat indices: Online Players 0, Stored Records 1, Back 2.
     */
    private void showTargetSourceMenu(Player player){
        GuiSession session = sessionFor(player);
        Call.menu(player.con, targetSourceMenuId, actionLabel(session.action) + " Target", "Choose whether to use an online player or a stored player record.", new String[][]{
            {"Online Players", "Stored Records"},
            {"Back"}
        });
    }

    private void handleTargetSourceSelection(Player player, int option){
        if(!requireAdmin(player)) return;
        GuiSession session = sessionFor(player);
        if(option == -1 || option == 2){
            showMainMenu(player);
            return;
        }

        // Either list opens on its first page.
        session.page = 0;
        if(option == 0){
            showPlayerChoiceMenu(player);
        } else if(option == 1){
            showStoredRecordChoiceMenu(player);
        }
    }

    /**
     * Shows one page of online players sorted by name. currentChoices receives each shown player's
     * UUID in button order, so a flat option index equals its position in currentChoices and names
     * need not be unique. Example: with 8 players, page 1 shows players 6 and 7 in one row, then
     * Prev, Next and Back at indices 2, 3 and 4.
     */
    private void showPlayerChoiceMenu(Player admin){
        GuiSession session = sessionFor(admin);
        session.targetSource = GuiTargetSource.ONLINE;
        session.choiceType = GuiChoiceType.PLAYERS;

        List<Player> players = listOnlinePlayers();
        int start = session.page * GUI_PAGE_SIZE;
        int end = Math.min(players.size(), start + GUI_PAGE_SIZE);

        session.currentChoices.clear();
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();

        for(int i = start; i < end; i++){
            Player player = players.get(i);
            session.currentChoices.add(player.uuid());
            row.add(player.plainName());
            if(row.size() == 3){
                rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            }
        }

        if(!row.isEmpty()) rows.add(row.toArray(new String[0]));
        // The navigation row is always added, even on an empty page, so the menu can still be
        // left.
        rows.add(new String[]{"Prev", "Next", "Back"});

        String description = players.isEmpty()
            ? "No online players are available."
            : "Select a player for " + actionLabel(session.action) + ".";
        Call.menu(admin.con, choiceMenuId, actionLabel(session.action) + " Player", description, rows.toArray(new String[0][]));
    }

    /**
     * Same page layout as the player list, but built from stored records. For UNMUTE only records
     * with an active mute are listed. currentChoices holds record UUIDs, and the labels carry
     * warning and mute markers.
     */
    private void showStoredRecordChoiceMenu(Player admin){
        GuiSession session = sessionFor(admin);
        session.targetSource = GuiTargetSource.STORED;
        session.choiceType = GuiChoiceType.RECORDS;

        List<ModerationState.PlayerRecord> records = listStoredRecords(session.action);
        int start = session.page * GUI_PAGE_SIZE;
        int end = Math.min(records.size(), start + GUI_PAGE_SIZE);

        session.currentChoices.clear();
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();

        for(int i = start; i < end; i++){
            ModerationState.PlayerRecord record = records.get(i);
            session.currentChoices.add(record.uuid);
            row.add(displayRecordChoice(record));
            if(row.size() == 3){
                rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            }
        }

        if(!row.isEmpty()) rows.add(row.toArray(new String[0]));
        rows.add(new String[]{"Prev", "Next", "Back"});

        String description;
        if(records.isEmpty()){
            description = session.action == GuiAction.UNMUTE
                ? "No stored records with active mutes are available."
                : "No stored records are available.";
        } else {
            description = "Select a stored player record for " + actionLabel(session.action) + ".";
        }

        Call.menu(admin.con, choiceMenuId, actionLabel(session.action) + " Record", description, rows.toArray(new String[0][]));
    }

    /**
     * Decodes a flat option against the current page: indices below currentChoices.size pick an
     * entry, and the three after it are Prev, Next and Back. choiceType says what the stored
     * strings are: UUIDs for players and records, internal names for items and units. Prev and
     * Next only move the page, which is then clamped to the current list size before the same menu
     * is shown again.
     */
    private void handleChoiceMenuSelection(Player player, int option){
        if(!requireAdmin(player)) return;
        GuiSession session = sessionFor(player);

        if(option == -1){
            showMainMenu(player);
            return;
        }

        // The indices come from the entries actually shown, so a short last page moves the
        // navigation buttons left. Example: 2 entries puts Prev at 2, Next at 3 and Back at 4.
        int entriesCount = session.currentChoices.size;
        int prevIndex = entriesCount;
        int nextIndex = entriesCount + 1;
        int backIndex = entriesCount + 2;

        if(option < entriesCount){
            String selected = session.currentChoices.get(option);
            if(session.choiceType == GuiChoiceType.PLAYERS){
                session.selectedTargetUuid = selected;
                handlePlayerGuiSelection(player, session);
                return;
            }
            if(session.choiceType == GuiChoiceType.RECORDS){
                session.selectedTargetUuid = selected;
                handleStoredRecordGuiSelection(player, session);
                return;
            }
            if(session.choiceType == GuiChoiceType.ITEMS){
                session.selectedItemName = selected;
                promptGiveAmountInput(player);
                return;
            }
            if(session.choiceType == GuiChoiceType.UNITS){
                session.selectedUnitName = selected;
                showSpawnCountMenu(player);
                return;
            }
        }

        if(option == prevIndex){
            if(session.page > 0) session.page--;
        } else if(option == nextIndex){
            // Next has no upper bound here. clampPage pulls it back below, so pressing Next on the
            // last page shows that page again.
            session.page++;
        } else if(option == backIndex){
            // Back from a target list returns to the source menu when stored records are allowed,
            // otherwise to the main menu. Back from an item or unit list returns to the player
            // list for the same action.
            if(session.choiceType == GuiChoiceType.PLAYERS || session.choiceType == GuiChoiceType.RECORDS){
                session.page = 0;
                if(allowsStoredRecords(session.action)) showTargetSourceMenu(player);
                else showMainMenu(player);
            } else {
                session.page = 0;
                showPlayerChoiceMenu(player);
            }
            return;
        }

        if(session.choiceType == GuiChoiceType.PLAYERS){
            clampPage(session, listOnlinePlayers().size());
            showPlayerChoiceMenu(player);
        } else if(session.choiceType == GuiChoiceType.RECORDS){
            clampPage(session, listStoredRecords(session.action).size());
            showStoredRecordChoiceMenu(player);
        } else if(session.choiceType == GuiChoiceType.ITEMS){
            clampPage(session, listGuiItems().size());
            showItemChoiceMenu(player);
        } else if(session.choiceType == GuiChoiceType.UNITS){
            clampPage(session, listGuiUnits().size());
            showUnitChoiceMenu(player);
        }
    }

    /**
     * Looks the chosen UUID up again among online players, and reports an error if the player has
     * left since the list was shown. Actions that need more input open the next prompt; one-step
     * actions run and return to the main menu.
     */
    private void handlePlayerGuiSelection(Player player, GuiSession session){
        Player target = findOnlinePlayerByUuid(session.selectedTargetUuid);
        if(target == null){
            player.sendMessage("[scarlet]That player is no longer online.");
            showPlayerChoiceMenu(player);
            return;
        }

        switch(session.action){
            case WARN -> promptReasonInput(player, "Warn " + target.plainName(), "Enter a warning reason.", false);
            case WARNS -> {
                // trackPlayer returns the player's record, which is shown in an info popup.
                Call.infoMessage(player.con, buildWarningsMessage(moderation.trackPlayer(target)));
                showMainMenu(player);
            }
            case MUTE -> showMuteDurationMenu(player);
            case UNMUTE -> {
                executeUnmute(moderation.trackPlayer(target), target, player::sendMessage);
                showMainMenu(player);
            }
            case KICK -> promptReasonInput(player, "Kick " + target.plainName(), "Enter a kick reason.", false);
            case FREEZE -> promptReasonInput(player, "Freeze " + target.plainName(), "Enter an optional freeze reason.", true);
            case UNFREEZE -> {
                executeUnfreeze(target, player::sendMessage);
                showMainMenu(player);
            }
            case GIVE -> {
                // The item and unit lists open on their first page.
                session.page = 0;
                showItemChoiceMenu(player);
            }
            case SPAWN -> {
                session.page = 0;
                showUnitChoiceMenu(player);
            }
            default -> showMainMenu(player);
        }
    }

    /**
     * Only the warnings view, mute and unmute accept an offline record; any other action is sent
     * back to the source menu with an explanation.
     */
    private void handleStoredRecordGuiSelection(Player player, GuiSession session){
        ModerationState.PlayerRecord target = resolveGuiTargetRecord(session);
        if(target == null){
            player.sendMessage("[scarlet]That stored player record is no longer available.");
            showStoredRecordChoiceMenu(player);
            return;
        }

        switch(session.action){
            case WARNS -> {
                Call.infoMessage(player.con, buildWarningsMessage(target));
                showMainMenu(player);
            }
            case MUTE -> showMuteDurationMenu(player);
            case UNMUTE -> {
                Player online = findOnlinePlayerByUuid(target.uuid);
                executeUnmute(target, online, player::sendMessage);
                showMainMenu(player);
            }
            default -> {
                player.sendMessage("[scarlet]That GUI action requires an online player target.");
                showTargetSourceMenu(player);
            }
        }
    }

    /**
     * Flat indices 0 to 4 are the preset durations, 5 is Custom and 6 is Back.
     */
    private void showMuteDurationMenu(Player player){
        Call.menu(player.con, muteDurationMenuId, "Mute Duration", "Choose a mute duration.", new String[][]{
            {"5m", "15m", "30m"},
            {"60m", "180m", "Custom"},
            {"Back"}
        });
    }

    /**
     * A preset stores its minutes in pendingNumber and moves to the reason prompt. Custom opens a
     * numeric text input and stops here, leaving handleCustomMuteDurationInput to continue. The
     * target is resolved again before prompting because resolveGuiTargetRecord can return null.
     */
    private void handleMuteDurationSelection(Player player, int option){
        if(!requireAdmin(player)) return;
        GuiSession session = sessionFor(player);

        if(option == -1 || option == 6){
            showCurrentTargetChoiceMenu(player);
            return;
        }

        switch(option){
            case 0 -> session.pendingNumber = 5;
            case 1 -> session.pendingNumber = 15;
            case 2 -> session.pendingNumber = 30;
            case 3 -> session.pendingNumber = 60;
            case 4 -> session.pendingNumber = 180;
            case 5 -> {
                Call.textInput(player.con, customMuteDurationInputId, "Custom Mute Duration", "Enter mute duration in minutes.", 6, "", true, false);
                return;
            }
            default -> {
                return;
            }
        }

        ModerationState.PlayerRecord target = resolveGuiTargetRecord(session);
        if(target == null){
            player.sendMessage("[scarlet]That player record is no longer available.");
            showCurrentTargetChoiceMenu(player);
            return;
        }
        promptReasonInput(player, "Mute " + displayRecordName(target), "Enter a mute reason.", false);
    }

    /**
     * Flat indices 0 to 4 are the preset counts, 5 is Custom and 6 is Back.
     */
    private void showSpawnCountMenu(Player player){
        Call.menu(player.con, spawnCountMenuId, "Spawn Count", "Choose how many units to spawn.", new String[][]{
            {"1", "5", "10"},
            {"25", "50", "Custom"},
            {"Back"}
        });
    }

    /**
     * Back and dismissal return to the unit list. A preset count spawns immediately, while Custom
     * hands over to the numeric input.
     */
    private void handleSpawnCountSelection(Player player, int option){
        if(!requireAdmin(player)) return;
        GuiSession session = sessionFor(player);

        if(option == -1 || option == 6){
            showUnitChoiceMenu(player);
            return;
        }

        switch(option){
            case 0 -> session.pendingNumber = 1;
            case 1 -> session.pendingNumber = 5;
            case 2 -> session.pendingNumber = 10;
            case 3 -> session.pendingNumber = 25;
            case 4 -> session.pendingNumber = 50;
            case 5 -> {
                Call.textInput(player.con, customSpawnCountInputId, "Custom Spawn Count", "Enter how many units to spawn.", 4, "", true, false);
                return;
            }
            default -> {
                return;
            }
        }

        executeGuiSpawn(player);
    }

    /**
     * Sets choiceType to ITEMS and stores internal item names in currentChoices while showing
     * localized names. The description names the target only while they are still online.
     */
    private void showItemChoiceMenu(Player player){
        GuiSession session = sessionFor(player);
        session.choiceType = GuiChoiceType.ITEMS;
        List<Item> items = listGuiItems();
        int start = session.page * GUI_PAGE_SIZE;
        int end = Math.min(items.size(), start + GUI_PAGE_SIZE);

        session.currentChoices.clear();
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();

        for(int i = start; i < end; i++){
            Item item = items.get(i);
            session.currentChoices.add(item.name);
            row.add(displayItemName(item));
            if(row.size() == 3){
                rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            }
        }

        if(!row.isEmpty()) rows.add(row.toArray(new String[0]));
        rows.add(new String[]{"Prev", "Next", "Back"});

        Player target = findOnlinePlayerByUuid(session.selectedTargetUuid);
        String targetName = target == null ? "selected player" : target.plainName();
        String description = items.isEmpty()
            ? "No visible items are available."
            : "Choose an item for " + targetName + ".";
        Call.menu(player.con, choiceMenuId, "Give Item", description, rows.toArray(new String[0][]));
    }

    /**
     * Same layout as the item list, storing internal unit-type names and drawing only from the
     * types listGuiUnits allows.
     */
    private void showUnitChoiceMenu(Player player){
        GuiSession session = sessionFor(player);
        session.choiceType = GuiChoiceType.UNITS;
        List<UnitType> units = listGuiUnits();
        int start = session.page * GUI_PAGE_SIZE;
        int end = Math.min(units.size(), start + GUI_PAGE_SIZE);

        session.currentChoices.clear();
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();

        for(int i = start; i < end; i++){
            UnitType type = units.get(i);
            session.currentChoices.add(type.name);
            row.add(displayUnitName(type));
            if(row.size() == 3){
                rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            }
        }

        if(!row.isEmpty()) rows.add(row.toArray(new String[0]));
        rows.add(new String[]{"Prev", "Next", "Back"});

        Player target = findOnlinePlayerByUuid(session.selectedTargetUuid);
        String targetName = target == null ? "selected player" : target.plainName();
        String description = units.isEmpty()
            ? "No spawnable units are available."
            : "Choose a unit type for " + targetName + ".";
        Call.menu(player.con, choiceMenuId, "Spawn Unit", description, rows.toArray(new String[0][]));
    }

    /**
     * Text input with a 120-character limit that is not numeric; allowEmpty is true only for
     * freeze, whose reason is optional.
     */
    private void promptReasonInput(Player player, String title, String message, boolean allowEmpty){
        Call.textInput(player.con, reasonInputId, title, message, 120, "", false, allowEmpty);
    }

    /**
     * Numeric input of up to 6 characters, pre-filled with 100.
     */
    private void promptGiveAmountInput(Player player){
        Call.textInput(player.con, giveAmountInputId, "Give Amount", "Enter how many items to give.", 6, "100", true, false);
    }

    /**
     * A null text means the input was cancelled. Warn, mute and kick require a non-blank reason
     * and prompt again until they get one. Mute works on offline records, while warn, kick and
     * freeze need the target online and fall back to the player list otherwise. Freeze receives
     * the untrimmed text so executeFreeze can apply its own default for blank input.
     */
    private void handleReasonInput(Player player, @Nullable String text){
        if(!requireAdmin(player)) return;
        GuiSession session = sessionFor(player);
        if(text == null){
            player.sendMessage("[lightgray]GUI action cancelled.");
            showMainMenu(player);
            return;
        }

        ModerationState.PlayerRecord target = resolveGuiTargetRecord(session);
        if(target == null){
            player.sendMessage("[scarlet]That player record is no longer available.");
            showCurrentTargetChoiceMenu(player);
            return;
        }
        Player onlineTarget = findOnlinePlayerByUuid(target.uuid);

        if((session.action == GuiAction.WARN || session.action == GuiAction.MUTE || session.action == GuiAction.KICK) && text.trim().isEmpty()){
            player.sendMessage("[scarlet]This action requires a reason.");
            promptReasonInput(player, actionLabel(session.action) + " " + displayRecordName(target), "Enter a reason.", false);
            return;
        }

        switch(session.action){
            case WARN -> {
                if(onlineTarget == null){
                    player.sendMessage("[scarlet]That player is no longer online.");
                    showPlayerChoiceMenu(player);
                    return;
                }
                executeWarn(onlineTarget, issuerName(player), text.trim(), player::sendMessage);
            }
            // pendingNumber is an int number of minutes; multiplying by the long 60_000L keeps the
            // product a long. Example: 180 becomes 10,800,000 ms, shown as "3h 0m".
            case MUTE -> executeMute(target, onlineTarget, issuerName(player), text.trim(), session.pendingNumber * 60_000L, player::sendMessage);
            case KICK -> {
                if(onlineTarget == null){
                    player.sendMessage("[scarlet]That player is no longer online.");
                    showPlayerChoiceMenu(player);
                    return;
                }
                executeKick(onlineTarget, issuerName(player), text.trim(), player::sendMessage);
            }
            case FREEZE -> {
                if(onlineTarget == null){
                    player.sendMessage("[scarlet]That player is no longer online.");
                    showPlayerChoiceMenu(player);
                    return;
                }
                executeFreeze(onlineTarget, issuerName(player), text, player::sendMessage);
            }
            // Any other action has no use for a reason and returns without showing the main menu.
            default -> {
                return;
            }
        }

        showMainMenu(player);
    }

    /**
     * An invalid amount opens the same prompt again after parsePositiveInt has sent its error. The
     * target and the item are then looked up again from the session, by UUID and by internal name.
     */
    private void handleGiveAmountInput(Player player, @Nullable String text){
        if(!requireAdmin(player)) return;
        if(text == null){
            player.sendMessage("[lightgray]GUI action cancelled.");
            showMainMenu(player);
            return;
        }

        int amount = parsePositiveInt(text, "Item amount", player::sendMessage);
        if(amount <= 0){
            promptGiveAmountInput(player);
            return;
        }

        GuiSession session = sessionFor(player);
        Player target = findOnlinePlayerByUuid(session.selectedTargetUuid);
        if(target == null){
            player.sendMessage("[scarlet]That player is no longer online.");
            showPlayerChoiceMenu(player);
            return;
        }

        Item item = Vars.content.item(session.selectedItemName);
        if(item == null){
            player.sendMessage("[scarlet]That item is no longer available.");
            showItemChoiceMenu(player);
            return;
        }

        executeGive(target, item, amount, issuerName(player), player::sendMessage);
        showMainMenu(player);
    }

    /**
     * Parses the minutes, stores them in pendingNumber and continues to the reason prompt as a
     * preset would; invalid input opens the same input again.
     */
    private void handleCustomMuteDurationInput(Player player, @Nullable String text){
        if(!requireAdmin(player)) return;
        if(text == null){
            player.sendMessage("[lightgray]GUI action cancelled.");
            showMuteDurationMenu(player);
            return;
        }

        int minutes = parsePositiveInt(text, "Mute duration", player::sendMessage);
        if(minutes <= 0){
            Call.textInput(player.con, customMuteDurationInputId, "Custom Mute Duration", "Enter mute duration in minutes.", 6, "", true, false);
            return;
        }

        GuiSession session = sessionFor(player);
        session.pendingNumber = minutes;
        ModerationState.PlayerRecord target = resolveGuiTargetRecord(session);
        if(target == null){
            player.sendMessage("[scarlet]That player record is no longer available.");
            showCurrentTargetChoiceMenu(player);
            return;
        }
        promptReasonInput(player, "Mute " + displayRecordName(target), "Enter a mute reason.", false);
    }

    /**
     * A valid count is stored in pendingNumber and spawned at once; the 4-character input limit
     * keeps it at most 9999.
     */
    private void handleCustomSpawnCountInput(Player player, @Nullable String text){
        if(!requireAdmin(player)) return;
        if(text == null){
            player.sendMessage("[lightgray]GUI action cancelled.");
            showSpawnCountMenu(player);
            return;
        }

        int count = parsePositiveInt(text, "Spawn count", player::sendMessage);
        if(count <= 0){
            Call.textInput(player.con, customSpawnCountInputId, "Custom Spawn Count", "Enter how many units to spawn.", 4, "", true, false);
            return;
        }

        GuiSession session = sessionFor(player);
        session.pendingNumber = count;
        executeGuiSpawn(player);
    }

    /**
     * Final GUI spawn step: looks up the target and the unit again from the session, then spawns
     * pendingNumber units and returns to the main menu.
     */
    private void executeGuiSpawn(Player admin){
        GuiSession session = sessionFor(admin);
        Player target = findOnlinePlayerByUuid(session.selectedTargetUuid);
        if(target == null){
            admin.sendMessage("[scarlet]That player is no longer online.");
            showPlayerChoiceMenu(admin);
            return;
        }

        UnitType type = resolveGuiUnit(session.selectedUnitName);
        if(type == null){
            admin.sendMessage("[scarlet]That unit is no longer available.");
            showUnitChoiceMenu(admin);
            return;
        }

        executeSpawn(target, type, session.pendingNumber, issuerName(admin), admin::sendMessage);
        showMainMenu(admin);
    }

    @Nullable
    private UnitType resolveGuiUnit(@Nullable String name){
        if(name == null) return null;
        for(UnitType type : Vars.content.units()){
            if(name.equals(type.name)) return type;
        }
        return null;
    }

    /**
     * Snapshot of online players sorted case-insensitively by plain name. The GUI pages over this
     * order, so a join or leave between clicks can shift entries between pages.
     */
    private List<Player> listOnlinePlayers(){
        List<Player> players = new ArrayList<>();
        Groups.player.each(players::add);
        players.sort(Comparator.comparing(player -> player.plainName().toLowerCase(Locale.ROOT)));
        return players;
    }

    /**
     * Skips null records and records without a UUID. activeMute is called with each record's UUID
     * before record.activeMute is read, and its return value is not used. For UNMUTE only records
     * with a non-null activeMute remain. The result is sorted by display name.
     */
    private List<ModerationState.PlayerRecord> listStoredRecords(@Nullable GuiAction action){
        List<ModerationState.PlayerRecord> records = new ArrayList<>();
        for(ModerationState.PlayerRecord record : moderation.state().records()){
            if(record == null || record.uuid == null) continue;
            moderation.activeMute(record.uuid);
            if(action == GuiAction.UNMUTE && record.activeMute == null) continue;
            records.add(record);
        }
        records.sort(Comparator.comparing(record -> displayRecordName(record).toLowerCase(Locale.ROOT)));
        return records;
    }

    /**
     * Hidden items are left out of the GUI, though findItem still matches them by name.
     */
    private List<Item> listGuiItems(){
        List<Item> items = new ArrayList<>();
        for(Item item : Vars.content.items()){
            if(item.hidden) continue;
            items.add(item);
        }
        items.sort(Comparator.comparing(item -> displayItemName(item).toLowerCase(Locale.ROOT)));
        return items;
    }

    /**
     * Leaves out types without a constructor and types flagged internal or hidden, then sorts by
     * display name.
     */
    private List<UnitType> listGuiUnits(){
        List<UnitType> units = new ArrayList<>();
        for(UnitType type : Vars.content.units()){
            if(type.constructor == null || type.internal || type.hidden) continue;
            units.add(type);
        }
        units.sort(Comparator.comparing(unit -> displayUnitName(unit).toLowerCase(Locale.ROOT)));
        return units;
    }

    /**
     * An exhaustive switch over GuiAction, so adding a constant without a matching case fails to
     * compile.
     */
    private String actionLabel(GuiAction action){
        return switch(action){
            case WARN -> "Warn";
            case WARNS -> "Warnings";
            case MUTE -> "Mute";
            case UNMUTE -> "Unmute";
            case KICK -> "Kick";
            case FREEZE -> "Freeze";
            case UNFREEZE -> "Unfreeze";
            case GIVE -> "Give";
            case SPAWN -> "Spawn";
        };
    }

    /**
     * These three actions can act on offline stored records; the rest need an online target.
     */
    private boolean allowsStoredRecords(GuiAction action){
        return action == GuiAction.WARNS || action == GuiAction.MUTE || action == GuiAction.UNMUTE;
    }

    /**
     * Creates and stores a session on first use, so every GUI callback can call it without a null
     * check.
     */
    private GuiSession sessionFor(Player player){
        GuiSession session = guiSessions.get(player.uuid());
        if(session == null){
            session = new GuiSession();
            guiSessions.put(player.uuid(), session);
        }
        return session;
    }

    /**
     * The largest valid page is (total - 1) / GUI_PAGE_SIZE, or 0 for an empty list. Example: 13
     * entries give pages 0, 1 and 2, so page 3 reached through Next becomes 2.
     */
    private void clampPage(GuiSession session, int total){
        int maxPage = total == 0 ? 0 : (total - 1) / GUI_PAGE_SIZE;
        if(session.page < 0) session.page = 0;
        if(session.page > maxPage) session.page = maxPage;
    }

    /**
     * Returns to the list the target came from, using targetSource; a null source falls back to
     * the online list.
     */
    private void showCurrentTargetChoiceMenu(Player admin){
        GuiSession session = sessionFor(admin);
        if(session.targetSource == GuiTargetSource.STORED) showStoredRecordChoiceMenu(admin);
        else showPlayerChoiceMenu(admin);
    }

    /**
     * Strict online lookup: an ambiguous match and no match each produce an error reply and a null
     * result.
     */
    @Nullable
    private Player resolveOnlinePlayer(String input, Cons<String> reply){
        PlayerResolver.LookupResult<Player> result = moderation.resolver().findOnlineExact(input);
        if(result.isAmbiguous()){
            reply.get("[scarlet]Multiple online players match that target.");
            return null;
        }
        if(!result.found()){
            reply.get("[scarlet]No online player found for '" + input + "'.");
            return null;
        }
        return result.value();
    }

    /**
     * Same lookup without replies, used only to find an online player to notify.
     */
    @Nullable
    private Player findOnlinePlayerExact(String input){
        PlayerResolver.LookupResult<Player> result = moderation.resolver().findOnlineExact(input);
        return result.found() && !result.isAmbiguous() ? result.value() : null;
    }

    @Nullable
    private Player findOnlinePlayerByUuid(String uuid){
        if(uuid == null) return null;
        for(Player player : Groups.player){
            if(uuid.equals(player.uuid())) return player;
        }
        return null;
    }

    /**
     * An online target is preferred and tracked. Otherwise the stored record for that UUID is
     * returned, with activeMute called on its UUID first.
     */
    @Nullable
    private ModerationState.PlayerRecord resolveGuiTargetRecord(GuiSession session){
        if(session.selectedTargetUuid == null) return null;

        Player online = findOnlinePlayerByUuid(session.selectedTargetUuid);
        if(online != null) return moderation.trackPlayer(online);

        ModerationState.PlayerRecord stored = moderation.findRecord(session.selectedTargetUuid);
        if(stored != null) moderation.activeMute(stored.uuid);
        return stored;
    }

    /**
     * Lookup used by mute, unmute and warnings: an exact online match wins and is tracked, and
     * stored records are searched only when no one online matches. An ambiguous match at either
     * stage stops with an error.
     */
    @Nullable
    private ModerationState.PlayerRecord findMuteRecord(String input, Cons<String> reply){
        PlayerResolver.LookupResult<Player> online = moderation.resolver().findOnlineExact(input);
        if(online.isAmbiguous()){
            reply.get("[scarlet]Multiple online players match that target.");
            return null;
        }
        if(online.found()) return moderation.trackPlayer(online.value());

        PlayerResolver.LookupResult<ModerationState.PlayerRecord> stored = moderation.resolver().findStoredExact(input, moderation.state().records());
        if(stored.isAmbiguous()){
            reply.get("[scarlet]Multiple stored players match that target.");
            return null;
        }
        if(!stored.found()){
            reply.get("[scarlet]No player found for '" + input + "'.");
            return null;
        }
        return stored.value();
    }

    /**
     * Same resolution as findMuteRecord, with activeMute called on the found UUID before the
     * record is returned.
     */
    @Nullable
    private ModerationState.PlayerRecord findRecordForReadOnly(String input, Cons<String> reply){
        ModerationState.PlayerRecord target = findMuteRecord(input, reply);
        if(target == null) return null;
        moderation.activeMute(target.uuid);
        return target;
    }

    /**
     * Same content as handleWarns' reply, returned as a string for Call.infoMessage.
     */
    private String buildWarningsMessage(ModerationState.PlayerRecord target){
        StringBuilder out = new StringBuilder();
        out.append("[accent]Warnings for[] ").append(displayRecordName(target)).append(": ").append(target.warnings.size());

        if(target.activeMute != null){
            out.append("\n[accent]Active mute:[] ")
                .append(formatDuration(target.activeMute.expiresAt - System.currentTimeMillis()))
                .append(" remaining | ")
                .append(target.activeMute.reason);
        }

        if(target.warnings.isEmpty()){
            out.append("\n[lightgray]No warning history stored.");
            return out.toString();
        }

        int start = Math.max(0, target.warnings.size() - WARNING_PREVIEW_LIMIT);
        for(int i = target.warnings.size() - 1; i >= start; i--){
            ModerationState.WarningEntry entry = target.warnings.get(i);
            out.append("\n[lightgray]-[] ")
                .append(formatTimestamp(entry.issuedAt))
                .append(" | ")
                .append(entry.issuer)
                .append(" | ")
                .append(entry.reason);
        }
        return out.toString();
    }

    /**
     * First tries a direct content lookup with the normalized input. If that fails, it scans all
     * items and compares against both the internal and the localized name, and a second match
     * makes the result ambiguous at once.
     */
    private ContentLookupResult<Item> findItem(String input){
        String normalizedInput = normalizeLookup(input);
        if(normalizedInput.isEmpty()) return ContentLookupResult.notFound();

        Item direct = Vars.content.item(normalizedInput);
        if(direct != null) return ContentLookupResult.found(direct);

        Item match = null;
        for(Item item : Vars.content.items()){
            if(!matchesContent(normalizedInput, item.name, item.localizedName)) continue;
            if(match != null) return ContentLookupResult.ambiguous();
            match = item;
        }
        return match == null ? ContentLookupResult.notFound() : ContentLookupResult.found(match);
    }

    /**
     * Units have no direct lookup step, so an input equal to one unit's internal name and to
     * another unit's localized name is reported as ambiguous.
     */
    private ContentLookupResult<UnitType> findUnit(String input){
        String normalizedInput = normalizeLookup(input);
        if(normalizedInput.isEmpty()) return ContentLookupResult.notFound();

        UnitType match = null;
        for(UnitType type : Vars.content.units()){
            if(!matchesContent(normalizedInput, type.name, type.localizedName)) continue;
            if(match != null) return ContentLookupResult.ambiguous();
            match = type;
        }
        return match == null ? ContentLookupResult.notFound() : ContentLookupResult.found(match);
    }

    /**
     * Example: "[red]Copper " becomes "copper". Null becomes an empty string, which findItem and
     * findUnit treat as not found.
     */
    private String normalizeLookup(@Nullable String value){
        if(value == null) return "";
        return Strings.stripColors(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Both names are normalized the same way as the input, so case and colour tags do not affect
     * the match.
     */
    private boolean matchesContent(String normalizedInput, @Nullable String internalName, @Nullable String localizedName){
        return normalizeLookup(internalName).equals(normalizedInput) || normalizeLookup(localizedName).equals(normalizedInput);
    }

    /**
     * Returns the parsed value, or -1 after replying with either a "must be a positive number" or
     * an "Invalid ..." message.
     */
    private long parsePositiveLong(String value, String label, Cons<String> reply){
        try{
            long parsed = Long.parseLong(value);
            if(parsed <= 0L){
                reply.get("[scarlet]" + label + " must be a positive number.");
                return -1L;
            }
            return parsed;
        }catch(NumberFormatException e){
            reply.get("[scarlet]Invalid " + label.toLowerCase(Locale.ROOT) + ": '" + value + "'.");
            return -1L;
        }
    }

    /**
     * Example: "3000000000" parses as a long but exceeds 2147483647, so the reply is "too large"
     * and -1 is returned.
     */
    private int parsePositiveInt(String value, String label, Cons<String> reply){
        long parsed = parsePositiveLong(value, label, reply);
        if(parsed <= 0L) return -1;
        if(parsed > Integer.MAX_VALUE){
            reply.get("[scarlet]" + label + " is too large.");
            return -1;
        }
        return (int)parsed;
    }

    /**
     * Sends the refusal itself, so callers only need to return on false.
     */
    private boolean requireAdmin(Player player){
        if(player.admin()) return true;
        player.sendMessage("[scarlet]ObraRen commands are limited to server admins.");
        return false;
    }

    private String issuerName(Player player){
        return player.plainName();
    }

    /**
     * Falls back to the UUID when no name is stored.
     */
    private String displayRecordName(ModerationState.PlayerRecord record){
        return record.lastKnownName == null || record.lastKnownName.isEmpty() ? record.uuid : record.lastKnownName;
    }

    /**
     * Example: a record named Bob with 3 warnings and an active mute is shown as "Bob [3W] [M]".
     */
    private String displayRecordChoice(ModerationState.PlayerRecord record){
        StringBuilder name = new StringBuilder(displayRecordName(record));
        if(!record.warnings.isEmpty()) name.append(" [").append(record.warnings.size()).append("W]");
        if(record.activeMute != null) name.append(" [M]");
        return name.toString();
    }

    private String displayItemName(Item item){
        return item.localizedName == null || item.localizedName.isEmpty() ? item.name : item.localizedName;
    }

    private String displayUnitName(UnitType type){
        return type.localizedName == null || type.localizedName.isEmpty() ? type.name : type.localizedName;
    }

    private String formatTimestamp(long timestamp){
        return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(timestamp));
    }

    /**
     * Negative input is clamped to "0s". Only the two largest units are shown: 3,725,000 ms is
     * 3725 s, giving "1h 2m", and 90,061,000 ms gives "1d 1h".
     */
    private String formatDuration(long millis){
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long days = totalSeconds / 86_400L;
        long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L;
        long seconds = totalSeconds % 60L;

        if(days > 0L) return days + "d " + hours + "h";
        if(hours > 0L) return hours + "h " + minutes + "m";
        if(minutes > 0L) return minutes + "m " + seconds + "s";
        return seconds + "s";
    }

    /**
     * Console replies are logged with the colour tags stripped.
     */
    private void logReply(String message){
        Log.info("[ObraRen] @", Strings.stripColors(message));
    }

    /**
     * Main-menu actions; button indices are mapped to these by an explicit switch, not by
     * ordinal().
     */
    private enum GuiAction{
        WARN,
        WARNS,
        MUTE,
        UNMUTE,
        KICK,
        FREEZE,
        UNFREEZE,
        GIVE,
        SPAWN
    }

    /**
     * Tells handleChoiceMenuSelection how to read the strings in currentChoices.
     */
    private enum GuiChoiceType{
        PLAYERS,
        RECORDS,
        ITEMS,
        UNITS
    }

    /**
     * Where the current target came from, so a step that fails to find the target can return to
     * the right list.
     */
    private enum GuiTargetSource{
        ONLINE,
        STORED
    }

    /**
     * Mutable wizard state for one admin; each menu step reads the fields set by earlier steps and
     * writes its own.
     */
    private static final class GuiSession{
        GuiAction action;
        GuiChoiceType choiceType;
        GuiTargetSource targetSource;
        int page;
        /**
         * Minutes for a mute, or the unit count for a spawn, depending on the action.
         */
        int pendingNumber;
        /**
         * UUID of the chosen player or record; items and units are stored by internal name
         * instead.
         */
        String selectedTargetUuid;
        String selectedItemName;
        String selectedUnitName;
        /**
         * The strings behind the entry buttons on the current page, in button order.
         */
        final Seq<String> currentChoices = new Seq<>();

        /**
         * action is kept; everything chosen after the action is cleared.
         */
        void resetTransientState(){
            choiceType = null;
            targetSource = null;
            page = 0;
            pendingNumber = 0;
            selectedTargetUuid = null;
            selectedItemName = null;
            selectedUnitName = null;
            currentChoices.clear();
        }
    }

    /**
     * Three-way result: found with a value, ambiguous, or not found. found() tests the value, so
     * the ambiguous and not-found results both report false there.
     */
    private static final class ContentLookupResult<T>{
        @Nullable
        private final T value;
        private final boolean ambiguous;

        private ContentLookupResult(@Nullable T value, boolean ambiguous){
            this.value = value;
            this.ambiguous = ambiguous;
        }

        static <T> ContentLookupResult<T> found(T value){
            return new ContentLookupResult<>(value, false);
        }

        static <T> ContentLookupResult<T> ambiguous(){
            return new ContentLookupResult<>(null, true);
        }

        static <T> ContentLookupResult<T> notFound(){
            return new ContentLookupResult<>(null, false);
        }

        boolean found(){
            return value != null;
        }

        boolean isAmbiguous(){
            return ambiguous;
        }

        T value(){
            return value;
        }
    }
}
