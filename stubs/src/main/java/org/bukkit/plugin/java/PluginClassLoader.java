// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * One plug-in's class loader: parent-first (the server's loader), then the plug-in's jar, then the
 * other plug-ins' jars. Constructing it constructs the plug-in's main class. A built-in stand-in
 * plug-in gets one with no jar, so all its classes come from the server's loader.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<PluginClassLoader> CONSTRUCTING = new ThreadLocal<>();

    final PluginDescriptionFile description;
    final File dataFolder;
    final File file;
    private final JavaPlugin plugin;

    public PluginClassLoader(ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file) throws Exception {
        super(file == null ? new URL[0] : new URL[] {file.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        LOADERS.add(this);
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class);
            CONSTRUCTING.set(this);
            try {
                plugin = main.getDeclaredConstructor().newInstance();
            } finally {
                CONSTRUCTING.remove();
            }
        } catch (Exception | Error e) {
            close();
            throw e;
        }
    }

    static PluginClassLoader constructing() {
        return CONSTRUCTING.get();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Enables or disables the plug-in (onEnable/onDisable), as Bukkit's plug-in loader does. */
    public void setEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }

    private Class<?> findLocal(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : super.findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return findLocal(name);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : LOADERS) {
                if (other != this) {
                    try {
                        return other.findLocal(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        LOADERS.remove(this);
        super.close();
    }
}
