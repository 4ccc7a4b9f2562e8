// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import com.meltador.stubs.server.LogBridge;
import com.meltador.stubs.server.StandInServer;

/** Base class of plug-ins; only the host's PluginClassLoader may construct one (as in Bukkit). */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private final Server server;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        loader = PluginClassLoader.constructing();
        // The loader is found only while PluginClassLoader's constructor builds the main class on
        // this thread, so any later instance fails here with IllegalStateException, where Bukkit
        // throws IllegalArgumentException.
        if (loader == null) {
            throw new IllegalStateException("JavaPlugin requires the server's PluginClassLoader");
        }
        server = Bukkit.getServer();
        logger = LogBridge.logger(loader.description.getName());
    }

    @Override
    public final File getDataFolder() {
        return loader.dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.description;
    }

    @Override
    public final String getName() {
        return loader.description.getName();
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    protected final File getFile() {
        return loader.file;
    }

    protected final ClassLoader getClassLoader() {
        return loader;
    }

    /** Calls onEnable or onDisable when the state changes. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /** The data folder's config.yml, read on first use. */
    public FileConfiguration getConfig() {
        // Bukkit's getConfig also sets the jar's bundled config.yml as defaults; this stub reads
        // only the data folder's file, so keys missing there have no default.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        return config;
    }

    /** The command declared in this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ENGLISH);
        PluginCommand command = StandInServer.INSTANCE.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = StandInServer.INSTANCE.getPluginCommand(getName().toLowerCase(Locale.ENGLISH) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
