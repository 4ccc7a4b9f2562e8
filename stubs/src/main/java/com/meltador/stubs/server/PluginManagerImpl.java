// Stand-in for the Minecraft server (Paper's host part; Minecraft can't be had here).
package com.meltador.stubs.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.apache.logging.log4j.LogManager;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * Loads the plug-ins (jars in plugins/ and the built-in stand-ins named by -Dstandin.plugins) in
 * depend/softdepend order, enables and disables them, and dispatches events to @EventHandler
 * methods by priority. A handler gets the events that share the HandlerList of its parameter's
 * event class, as in Bukkit.
 */
final class PluginManagerImpl implements PluginManager {
    private final StandInServer server;
    private final Map<String, PluginClassLoader> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<EventPriority, List<Handler>> handlers = new EnumMap<>(EventPriority.class);

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, Object handlerList, boolean ignoreCancelled) {
    }

    private record Candidate(PluginDescriptionFile description, File jar, String source) {
    }

    PluginManagerImpl(StandInServer server) {
        this.server = server;
        for (EventPriority p : EventPriority.values()) handlers.put(p, new CopyOnWriteArrayList<>());
    }

    /** Constructs every plug-in in load order, then calls their onLoad. */
    void loadPlugins(File folder, String builtins) {
        Map<String, Candidate> found = new LinkedHashMap<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    ZipEntry entry = jf.getEntry("plugin.yml");
                    if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
                    try (InputStream in = jf.getInputStream(entry)) {
                        add(found, new Candidate(new PluginDescriptionFile(in), jar, jar.getPath()));
                    }
                } catch (Exception e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", e);
                }
            }
        }
        for (String name : builtins.split(",")) {
            if (name.isBlank()) continue;
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin-plugins/" + name.trim() + ".yml")) {
                if (in == null) throw new InvalidDescriptionException("No built-in stand-in plug-in named " + name.trim());
                add(found, new Candidate(new PluginDescriptionFile(in), null, "built-in " + name.trim()));
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load built-in plug-in '" + name.trim() + "'", e);
            }
        }
        for (Candidate c : order(found)) {
            PluginDescriptionFile d = c.description();
            String missing = d.getDepend().stream().filter(dep -> !plugins.containsKey(dep)).findFirst().orElse(null);
            if (missing != null) {
                server.getLogger().severe("Could not load '" + c.source() + "': Unknown dependency " + missing + ". Please install " + missing + " to run this plugin.");
                continue;
            }
            try {
                PluginClassLoader loader = new PluginClassLoader(StandInServer.class.getClassLoader(), d, new File(folder, d.getName()), c.jar());
                plugins.put(d.getName(), loader);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + c.source() + "' in folder '" + folder.getPath() + "'", e);
            }
        }
        for (PluginClassLoader loader : loaders()) {
            Plugin p = loader.getPlugin();
            try {
                p.getLogger().info("Loading server plugin " + p.getDescription().getFullName());
                p.onLoad();
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + p.getDescription().getFullName() + " (Is it up to date?)", e);
            }
        }
    }

    private void add(Map<String, Candidate> found, Candidate c) {
        if (found.containsKey(c.description().getName())) {
            server.getLogger().severe("Ambiguous plugin name '" + c.description().getName() + "' for " + c.source() + " and " + found.get(c.description().getName()).source());
        } else {
            found.put(c.description().getName(), c);
        }
    }

    /** Each plug-in after those it depends or soft-depends on; in a cycle, the first one found goes first. */
    private List<Candidate> order(Map<String, Candidate> found) {
        List<Candidate> order = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        while (order.size() < found.size()) {
            Candidate next = null;
            for (Candidate c : found.values()) {
                if (placed.contains(c.description().getName())) continue;
                // Entries under loadbefore in plugin.yml are not consulted here, unlike Bukkit,
                // where a plug-in named in another's loadbefore is loaded after that one.
                List<String> deps = new ArrayList<>(c.description().getDepend());
                deps.addAll(c.description().getSoftDepend());
                if (deps.stream().allMatch(dep -> placed.contains(dep) || !found.containsKey(dep))) {
                    next = c;
                    break;
                }
                if (next == null) next = c;
            }
            order.add(next);
            placed.add(next.description().getName());
        }
        return order;
    }

    List<PluginClassLoader> loaders() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    /** Registers each plug-in's commands, then enables it (onEnable), in load order. */
    void enablePlugins() {
        // All plug-ins are enabled in one pass, whatever their load setting, whereas the real
        // server enables STARTUP plug-ins before the worlds load and POSTWORLD ones after.
        for (PluginClassLoader loader : loaders()) {
            Plugin p = loader.getPlugin();
            if (p.isEnabled()) continue;
            p.getLogger().info("Enabling " + p.getDescription().getFullName());
            server.registerCommands(p.getName(), PluginCommandYamlParser.parse(p));
            try {
                loader.setEnabled(true);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", e);
                disable(loader);
            }
        }
    }

    /** Disables every plug-in (onDisable) in reverse load order, then closes their class loaders. */
    void disablePlugins() {
        List<PluginClassLoader> list = loaders();
        Collections.reverse(list);
        for (PluginClassLoader loader : list) disable(loader);
        for (PluginClassLoader loader : list) {
            try {
                loader.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void disable(PluginClassLoader loader) {
        Plugin p = loader.getPlugin();
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            loader.setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(p);
        handlers.values().forEach(list -> list.removeIf(h -> h.plugin() == p));
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginClassLoader loader = plugins.get(name.replace(' ', '_'));
        return loader == null ? null : loader.getPlugin();
    }

    @Override
    public Plugin[] getPlugins() {
        return loaders().stream().map(PluginClassLoader::getPlugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Object list = handlerList(params[0]);
            // The method is logged and skipped here, unlike Bukkit, where registerEvents throws
            // IllegalPluginAccessException with this message.
            if (list == null) {
                plugin.getLogger().severe("Unable to find handler list for event " + params[0].getName() + ". Static getHandlerList method required!");
                continue;
            }
            m.setAccessible(true);
            handlers.get(eh.priority()).add(new Handler(plugin, listener, m, params[0], list, eh.ignoreCancelled()));
        }
    }

    /** The HandlerList of the first class from c upwards that declares a static getHandlerList(). */
    private static Object handlerList(Class<?> c) {
        for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    /** Calls the matching handlers in the caller's thread, LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made, so handlers run in whatever thread calls this, whereas the real
        // server throws IllegalStateException for an asynchronous event fired on the main thread,
        // and Paper also throws for a synchronous one fired off it.
        Object list = event.getHandlers();
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers.get(priority)) {
                if (h.handlerList() != list || !h.type().isInstance(event)) continue;
                if (h.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    LogManager.getRootLogger().error("Could not pass event " + event.getClass().getSimpleName() + " to "
                            + h.plugin().getDescription().getFullName(), cause);
                }
            }
        }
    }
}
