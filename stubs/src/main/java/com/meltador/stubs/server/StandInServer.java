// Stand-in for the Minecraft server (Paper's host part; Minecraft can't be had here).
package com.meltador.stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server's host: run in a folder with plugins/, it loads the plug-ins, runs the main
 * thread and the scheduler, and reads console lines (a command as the console, a player line, or
 * stop). The game itself (Server, worlds, players) is ServerImpl's.
 */
public final class StandInServer {
    public static StandInServer INSTANCE;

    private final File root;
    private final Logger logger = LogBridge.logger(null);
    private final SchedulerImpl scheduler = new SchedulerImpl();
    private final PluginManagerImpl pluginManager = new PluginManagerImpl(this);
    private final ConsoleSender console = new ConsoleSender();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    private StandInServer(File root) {
        this.root = root;
    }

    /** Runs the server in the current folder; console lines from standard input until stop or end of input. */
    public static void main(String[] args) throws IOException {
        LogBridge.start(); // log4j's console appender takes the real stdout before it is redirected
        System.setOut(new PrintStream(new LogStream(Level.INFO), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LogStream(Level.WARN), true, StandardCharsets.UTF_8));
        StandInServer server = start(new File("."));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server in root (in this process): main thread, plug-ins loaded and enabled. */
    public static StandInServer start(File root) {
        long t0 = System.nanoTime();
        StandInServer server = new StandInServer(root.getAbsoluteFile().toPath().normalize().toFile());
        INSTANCE = server;
        Bukkit.setServer(new ServerImpl(server));
        server.logger.info("Starting the stand-in Minecraft server: " + Bukkit.getVersion() + " in " + server.root.getPath());
        File plugins = new File(server.root, "plugins");
        plugins.mkdirs();
        server.scheduler.start();
        server.sync(() -> {
            server.pluginManager.loadPlugins(plugins, System.getProperty("standin.plugins", ""));
            server.pluginManager.enablePlugins();
            return null;
        });
        server.logger.info(String.format(Locale.ROOT, "Done (%.3fs)! Type \"stop\" to stop.", (System.nanoTime() - t0) / 1e9));
        return server;
    }

    /** Disables the plug-ins (reverse order) on the main thread, then stops the main thread and the pool. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        logger.info("Stopping server");
        sync(() -> {
            for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) p.kickPlayer("Server closed");
            pluginManager.disablePlugins();
            return null;
        });
        scheduler.shutdown();
    }

    /**
     * Runs one console line on the main thread and waits: a ServerCommandEvent with the line as typed,
     * then, unless cancelled, its command: stop, a player line (PlayerLines), or a command as the console.
     */
    public void console(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line.trim());
        try {
            String l = sync(() -> {
                pluginManager.callEvent(event);
                return event.isCancelled() ? null : event.getCommand();
            });
            if (l == null) return;
            if (l.equals("stop")) {
                stop();
                return;
            }
            sync(() -> {
                if (!PlayerLines.handle(l)) dispatchCommand(console, l);
                return null;
            });
        } catch (RuntimeException e) {
            logger.log(java.util.logging.Level.SEVERE, "Error running console line '" + event.getCommand() + "'", e);
        }
    }

    /** Runs c on the main thread (directly when called on it) and returns its result; its exception is rethrown. */
    public <T> T sync(Callable<T> c) {
        FutureTask<T> task = new FutureTask<>(c);
        if (isPrimaryThread()) task.run();
        else scheduler.post(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Blocks the caller (not the main thread) until n ticks have passed. */
    public void waitTicks(int n) {
        scheduler.waitTicks(n);
    }

    public File getRoot() {
        return root;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    public PluginCommand getPluginCommand(String name) {
        Command c = commands.get(name.toLowerCase(Locale.ENGLISH));
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

    /** Registers commands under "prefix:name" and, when free, their name and aliases. */
    void registerCommands(String prefix, List<Command> list) {
        prefix = prefix.toLowerCase(Locale.ENGLISH);
        for (Command c : list) {
            String name = c.getName().toLowerCase(Locale.ENGLISH);
            commands.put(prefix + ":" + name, c);
            commands.putIfAbsent(name, c);
            for (String alias : c.getAliases()) {
                commands.put(prefix + ":" + alias.toLowerCase(Locale.ENGLISH), c);
                commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), c);
            }
        }
    }

    /**
     * Runs a command line (no leading '/') as the sender, on the main thread; the command checks the
     * permission and sends its usage when its executor returns false. An unknown command is told
     * to the sender and gives false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) return sync(() -> dispatchCommand(sender, commandLine));
        String[] parts = commandLine.split(" ");
        Command target = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ENGLISH));
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            target.execute(sender, parts[0].toLowerCase(Locale.ENGLISH), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, t);
        }
        return true;
    }

    /**
     * Tab completion of a command line, as a client asks for it: without a space, the command
     * names that start with it ('/' first for a player); else the command's completions for the
     * arguments (the last one may be empty). Null for an unknown command.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        if (!isPrimaryThread()) return sync(() -> tabComplete(sender, line));
        String l = line.startsWith("/") ? line.substring(1) : line;
        int space = l.indexOf(' ');
        if (space < 0) {
            String prefix = sender instanceof Player ? "/" : "";
            return commands.keySet().stream().filter(k -> k.startsWith(l.toLowerCase(Locale.ENGLISH))).sorted().map(k -> prefix + k).toList();
        }
        String label = l.substring(0, space);
        Command target = commands.get(label.toLowerCase(Locale.ENGLISH));
        return target == null ? null : target.tabComplete(sender, label, l.substring(space + 1).split(" ", -1));
    }

    /** System.out/err of the server run by main(): each line goes to log4j's root logger, as on Paper. */
    private static final class LogStream extends OutputStream {
        private final Level level;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LogStream(Level level) {
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                line.write(b);
                return;
            }
            String s = line.toString(StandardCharsets.UTF_8);
            line.reset();
            LogManager.getRootLogger().log(level, (Message) new SimpleMessage(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s));
        }
    }
}
