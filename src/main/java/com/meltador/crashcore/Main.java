/*
 * Bootstraps the plugin. A console filter is attached at construction, and the debug flag and
 * shared instance are set at load. Enabling picks version-specific helpers, restores saved state
 * from the data folder and starts the subsystems. A background thread keeps the panel connection
 * alive, and repeating tasks send server stats, usage charts and buffered console lines over it
 * only while its channel is active. Other timers keep the recent order, the playtime ranking and
 * the play counters current and drop dead interaction entities. Disabling shuts the network event
 * loop down.
 */
package com.meltador.crashcore;

import com.meltador.crashcore.bridge.CitizensListener;
import com.meltador.crashcore.bridge.LuckPermsManager;
import com.meltador.crashcore.bridge.WorldGuardManager;
import com.meltador.crashcore.commands.CrashConnectCommand;
import com.meltador.crashcore.commands.CustomParticlesCommand;
import com.meltador.crashcore.commands.ReloadResourcepackCommand;
import com.meltador.crashcore.config.CustomConfigManager;
import com.meltador.crashcore.console.ConsoleFilter;
import com.meltador.crashcore.debug.DebugManager;
import com.meltador.crashcore.discord.DiscordBotManager;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.CustomModelCommand;
import com.meltador.crashcore.model.CustomModelListener;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.ModelListener;
import com.meltador.crashcore.model.ModelUtils_1_19_4;
import com.meltador.crashcore.model.ModelUtils_1_20_5;
import com.meltador.crashcore.model.Scripts;
import com.meltador.crashcore.net.ConnectionClient;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.packet.PacketManager;
import com.meltador.crashcore.packet.PacketPlayerManagerCrashPanel;
import com.meltador.crashcore.packet.PlayerChannelListener;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.pkg.PackageManager;
import com.meltador.crashcore.player.PlayerData;
import com.meltador.crashcore.player.PlayerDatas;
import com.meltador.crashcore.player.PlayerList;
import com.meltador.crashcore.player.PlayerListener;
import com.meltador.crashcore.player.PlayerMessage;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.interaction.InteractionListener;
import com.meltador.crashcore.script.inv.InventoryListener;
import com.meltador.crashcore.script.miscellaneous.ParticleUtils;
import com.meltador.crashcore.script.miscellaneous.ParticleUtils1_19;
import com.meltador.crashcore.script.miscellaneous.ParticleUtils1_21;
import com.meltador.crashcore.storage.ConfigManager;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.utilities.ColorUtils;
import com.meltador.crashcore.utilities.TPS;
import com.meltador.crashcore.utilities.VersionChecker;
import com.meltador.crashcore.utilities.gui.GuiListener;
import com.meltador.crashcore.versions.IUtils;
import com.meltador.crashcore.versions.Utils1_19;
import com.meltador.crashcore.versions.Utils1_20;
import com.meltador.crashcore.versions.Utils1_21_3;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.Bukkit;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Both lifecycle hooks and the static fields below are shared with the rest of the plugin through
 * INSTANCE and the static accessors.
 */
public class Main extends JavaPlugin {

    private static long START_TIME = System.currentTimeMillis(); // Epoch milliseconds at class load, used for the uptime.

    /**
     * Assigned in onLoad, so it is set before onEnable or any listener runs.
     */
    public static Main INSTANCE;
    /**
     * Stays null until token.dat is read successfully, and a null value triggers the delayed
     * welcome notice in onEnable.
     */
    public static String token;
    public static Thread connectionThread;
    public static String upgrade;

    /**
     * Set only by the presence of the debug_local file, and passed to the connection loop when it
     * starts.
     */
    private static boolean debug = false;

    /**
     * The filter is attached in the constructor, before onLoad, so console output is captured from
     * the earliest point. The cast to the log4j core Logger is needed because the API Logger
     * interface has no addFilter method.
     */
    public Main() {
        ConsoleFilter filter = new ConsoleFilter();
        Logger logger = (Logger) LogManager.getRootLogger();
        logger.addFilter(filter);
    }

    @Override
    public void onLoad() {
        Main.INSTANCE = this;
        // Only the file's existence matters, and its contents are never read.
        File debugFile = new File(this.getDataFolder(), "debug_local");
        if (debugFile.exists()) {
            debug = true;
        }
    }

    public static boolean getDebug() {
        return debug;
    }

    @Override
    public void onEnable() {
        VersionChecker.checkVersion("CrashCore", "4", "0.6.4 BETA");

        // The version string chooses one set of helpers. For example, "1.20.5" gets Utils1_20, the
        // 1.20.5 model helper and the 1.19 particle helper. Any string not listed, including the
        // empty string returned when no version is found, falls to the default branch and gets the
        // newest set.
        switch (getMinecraftVersion()) {
            case "1.19":
            case "1.19.1":
            case "1.19.2":
            case "1.19.3":
            case "1.19.4":
                Main.utils = new Utils1_19();
                ModelEditor.modelUtils = new ModelUtils_1_19_4();
                ParticleUtils.utils = new ParticleUtils1_19();
                break;
            case "1.20":
            case "1.20.1":
            case "1.20.2":
            case "1.20.3":
            case "1.20.4":
                Main.utils = new Utils1_20();
                ModelEditor.modelUtils = new ModelUtils_1_19_4();
                ParticleUtils.utils = new ParticleUtils1_19();
                break;
            case "1.20.5":
            case "1.20.6":
                Main.utils = new Utils1_20();
                ModelEditor.modelUtils = new ModelUtils_1_20_5();
                ParticleUtils.utils = new ParticleUtils1_19();
                break;
            case "1.21":
            case "1.21.1":
            case "1.21.2":
                Main.utils = new Utils1_20();
                ModelEditor.modelUtils = new ModelUtils_1_20_5();
                ParticleUtils.utils = new ParticleUtils1_21();
                break;
            default:
                Main.utils = new Utils1_21_3();
                ModelEditor.modelUtils = new ModelUtils_1_20_5();
                ParticleUtils.utils = new ParticleUtils1_21();
        }

        // Every data folder is created before anything below reads or writes files in it.
        File playerdatasFolder = new File(Main.INSTANCE.getDataFolder(), "playerdatas");
        if (!playerdatasFolder.exists()) {
            playerdatasFolder.mkdirs();
        }

        File userdatasFolder = new File(Main.INSTANCE.getDataFolder(), "userdatas");
        if (!userdatasFolder.exists()) {
            userdatasFolder.mkdirs();
        }

        // On the first run the folder is new, so empty lists are written to disk. On later runs
        // the same four lists are loaded instead.
        File playerlistFolder = new File(Main.INSTANCE.getDataFolder(), "playerlist");
        if (!playerlistFolder.exists()) {
            playerlistFolder.mkdirs();
            PlayerList.saveNames();
            PlayerList.saveRecent();
            PlayerList.savePlaytime();
            PlayerList.saveAlphabetic();
        } else {
            PlayerList.loadNames();
            PlayerList.loadRecent();
            PlayerList.loadPlaytime();
            PlayerList.loadAlphabetic();
        }

        File token = new File(this.getDataFolder(), "token.dat");
        if (token.exists()) {
            try {
                // If loading fails, the stack trace is printed and token stays null, so the
                // welcome notice is still scheduled.
                Main.token = (String) SLAPI.load(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File pack = new File(this.getDataFolder(), "pack.dat");
        if (pack.exists()) {
            try {
                // A stored value that is not a Boolean throws ClassCastException, which is caught
                // here and leaves the field unchanged.
                PlayerListener.resourcePack = (Boolean) SLAPI.load(pack);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The version helpers are assigned above, before any of these loaders runs.
        PacketManager.manager = new PacketPlayerManagerCrashPanel();
        FunctionsManager.loadBase();
        CustomNodes.load();
        PackageManager.load();
        ModelEditor.load();
        Scripts.load();
        DiscordBotManager.load();
        ParticleEditor.load();
        CustomConfigManager.load();
        DebugManager.load();

        if (Main.token == null) {
            // The check is repeated inside the task because the token may have been set during the
            // 40 delay. In that case the notice is skipped.
            CrashScheduler.runTaskLater(this, () -> {
                if (Main.token != null) return;
                Bukkit.getConsoleSender().sendMessage("§c§l====================[CrashCore]=====================");
                Bukkit.getConsoleSender().sendMessage(" §c§lWelcome to CrashPanel!");
                Bukkit.getConsoleSender().sendMessage("   §cTo start using the web panel, create a free account at webpanel.example");
                Bukkit.getConsoleSender().sendMessage("   §cThen follow the guide to connect your server:");
                Bukkit.getConsoleSender().sendMessage("   §chttps://webpanel.example/crashpanel/guide/getting-started");
                Bukkit.getConsoleSender().sendMessage(" §c");
                Bukkit.getConsoleSender().sendMessage(" §cNeed help? Join our Discord:");
                Bukkit.getConsoleSender().sendMessage(" §chttps://webpanel.example/discord");
                Bukkit.getConsoleSender().sendMessage("§c§l====================================================");
            }, 40);
        }

        File serverData = new File(this.getDataFolder(), "ServerProperties.dat");
        if (serverData.exists()) {
            // The raw HashMap cast is unchecked, so the map's contents are not verified here.
            try {
                FunctionsManager.serverData = (HashMap) SLAPI.load(serverData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no saved file, the current in-memory value is written, so the file exists from
            // the next start on.
            try {
                SLAPI.save(FunctionsManager.serverData, serverData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File resourcepack = new File(Main.INSTANCE.getDataFolder(), "resourcepack.txt");
        if (resourcepack.exists()) {
            try {
                PlayerListener.resourcePackUrl = Files.readString(resourcepack.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The connection loop runs on its own thread, so onEnable does not wait on it. An
        // exception escaping keepConnected is printed and ends the thread.
        connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionClient.keepConnected(debug);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TPS.init(this, 20);
        connectionThread.start();
        // The com.sun.management bean is used because the standard java.lang one has no CPU load
        // method. Both async timers below capture this single instance.
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        CrashScheduler.runTaskTimerAsynchronously(this, new Runnable() {
            public void run() {

                // Nothing is built or sent until the connection handler reports an active channel.
                if (!ConnectionClientHandler.channelActivated) return;
                JsonObject json = new JsonObject();

                if (Bukkit.getVersion().toLowerCase().contains("spigot")) {
                    json.addProperty("software", Bukkit.getName() + " (Spigot) " + Bukkit.getBukkitVersion());
                } else {
                    json.addProperty("software", Bukkit.getName() + " " + Bukkit.getBukkitVersion());
                }
                // getSystemCpuLoad returns a fraction of the whole system, so 0.375 becomes 37.
                // cpumax scales with cores, so 8 processors give 800.
                json.addProperty("cpu", "" + (int) (osBean.getSystemCpuLoad() * 100D));
                json.addProperty("cpumax", "" + (osBean.getAvailableProcessors() * 100));
                // totalMemory is the heap currently reserved by the JVM, shown in MiB. For
                // example, 536,870,912 bytes becomes 512.
                json.addProperty("ram", String.valueOf((Runtime.getRuntime().totalMemory() / 1024L / 1024L)));
                json.addProperty("rammax", String.valueOf(Runtime.getRuntime().maxMemory() / 1024L / 1024L));
                json.addProperty("tps", TPS.getTPS());
                json.addProperty("tpsmax", "20");
                // Whole seconds since the class loaded. For example, 90,500 ms elapsed gives 90.
                json.addProperty("uptime", "" + (System.currentTimeMillis() - START_TIME) / 1000L);
                json.addProperty("players", Bukkit.getOnlinePlayers().size());
                json.addProperty("playersmax", Bukkit.getMaxPlayers());
                ConnectionClientHandler.sendInfoPacket("generalinformation", json);
            }
        }, 200, 200);

        CrashScheduler.runTaskTimerAsynchronously(this, new Runnable() {
            public void run() {

                if (!ConnectionClientHandler.channelActivated) return;
                JsonObject json = new JsonObject();

                // Same CPU and heap figures as the general information packet, each given an
                // explicit minimum of 0 so the panel can scale two charts.
                json.addProperty("chart1", "" + (int) (osBean.getSystemCpuLoad() * 100D));
                json.addProperty("maxchart1", "" + (osBean.getAvailableProcessors() * 100));
                json.addProperty("minchart1", "0");
                json.addProperty("chart2", String.valueOf((Runtime.getRuntime().totalMemory() / 1024L / 1024L)));
                json.addProperty("maxchart2", String.valueOf(Runtime.getRuntime().maxMemory() / 1024L / 1024L));
                json.addProperty("minchart2", "0");
                ConnectionClientHandler.sendInfoPacket("usagecharts", json);
            }
        }, 200, 200);

        CrashScheduler.runTaskTimer(this, new Runnable() {
            public void run() {

                // While disconnected the buffer is emptied every run, so old lines are dropped
                // rather than sent later in one burst.
                if (!ConnectionClientHandler.channelActivated) {
                    ConsoleFilter.newMessages.clear();
                    return;
                }

                if (!(ConsoleFilter.newMessages.size() > 0)) return;

                JsonObject json = new JsonObject();

                json.addProperty("init", false);

                JsonArray array = new JsonArray();

                // The copy and the clear both happen while holding the list's monitor. A line
                // added by another thread that locks the same list cannot slip in between them and
                // be lost.
                synchronized (ConsoleFilter.newMessages) {
                    for (PlayerMessage mex : ConsoleFilter.newMessages) {
                        JsonObject message = new JsonObject();

                        // The stored date-time is read as UTC and sent as epoch milliseconds.
                        message.addProperty("dt", mex.getDatetime().toInstant(ZoneOffset.UTC).toEpochMilli());
                        message.addProperty("mx", mex.getMessage());

                        array.add(message);
                    }

                    ConsoleFilter.newMessages.clear();
                }

                json.add("data", array);

                ConnectionClientHandler.sendInfoPacket("console", json);
            }
        }, 20, 20);

        // moves the online players to the end of the recent list
        CrashScheduler.runTaskTimer(this, new Runnable() {
            public void run() {

                for (Player p : Bukkit.getOnlinePlayers()) {
                    UUID uuid = p.getUniqueId();
                    // Remove-then-add puts each online player at the tail. A UUID not yet present
                    // is simply appended, so no duplicates are created.
                    PlayerList.recent.remove(uuid);
                    PlayerList.recent.add(uuid);
                    PlayerList.saveRecent();
                }
            }
        }, 300, 300);


        // sorts the playtime hashmap
        CrashScheduler.runTaskTimer(this, new Runnable() {
            public void run() {
                HashMap<UUID, Integer> sortedPlayers = PlayerList.sortByValue(PlayerList.playtime);

                // The sorted copy replaces the field, so later readers of PlayerList.playtime see
                // the ranked order.
                PlayerList.playtime = sortedPlayers;
                PlayerList.savePlaytime();
            }
        }, 1200, 1200);

        CrashScheduler.runTaskTimer(this, new Runnable() {
            // Counts runs between disk saves. It belongs to this one anonymous task and is only
            // touched by it.
            private int i = 0;

            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    UUID uuid = p.getUniqueId();
                    PlayerData data = PlayerDatas.getPlayerData(uuid);
                    // Each run adds 5 to both the total and the current-session counters of every
                    // online player.
                    data.setTotalPlayTime(data.getTotalPlayTime() + 5);
                    data.setLastPlayTime(data.getLastPlayTime() + 5);
                }

                // Starting from 0, i reaches 13 on the 14th run, so the first save happens then.
                // After the reset and the increment below it is 1, so later saves come every 13th
                // run.
                if (i > 12) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        UUID uuid = p.getUniqueId();
                        PlayerData data = PlayerDatas.getPlayerData(uuid);
                        // The ranking map gets the total as an int before each player's data is
                        // written out.
                        PlayerList.playtime.put(uuid, (int) data.getTotalPlayTime());
                        data.save();
                    }
                    i = 0;
                }

                i++;
            }
        }, 100, 100);

        CrashScheduler.runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy of the key set lets dead entities be removed from the map
                // without a ConcurrentModificationException.
                for (Interaction i : new HashSet<>(InteractionListener.leftClicksListener.keySet())) {
                    if (i.isDead()) InteractionListener.leftClicksListener.remove(i);
                }
                for (Interaction i : new HashSet<>(InteractionListener.rightClicksListener.keySet())) {
                    if (i.isDead()) InteractionListener.rightClicksListener.remove(i);
                }
            }
        }, 1200, 1200);

        // Expects a packet shaped like {"info":{"data":true}}. The boolean becomes the autopack
        // setting and is saved at once.
        ConnectionClientHandler.requestPacketListeners.put("packmanager", new RequestPacketListener("packmanager") {
            @Override
            public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
                ConfigManager.autopack = packet.get("info").getAsJsonObject().get("data").getAsBoolean();
                ConfigManager.save();
            }
        });

        // An existing config is loaded first, and saving afterwards in every case writes a
        // config.yml with current values when none existed.
        if (new File(Main.INSTANCE.getDataFolder(), "config.yml").exists()) {
            ConfigManager.load();
        }
        ConfigManager.save();

        Bukkit.getPluginManager().registerEvents(new PlayerListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new PlayerChannelListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new InteractionListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new CitizensListener(), Main.INSTANCE);
        // Two different classes are named PlayerListener, so the script one is fully qualified.
        Bukkit.getPluginManager().registerEvents(new com.meltador.crashcore.script.player.PlayerListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new CustomModelListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new GuiListener(), Main.INSTANCE);
        Bukkit.getPluginManager().registerEvents(new ModelListener(), Main.INSTANCE);

        // Each command name must be declared in the plugin descriptor. Otherwise getCommand
        // returns null and the call throws, aborting the rest of onEnable.
        getCommand("crashconnect").setExecutor(new CrashConnectCommand());
        getCommand("reloadresourcepack").setExecutor(new ReloadResourcepackCommand());
        getCommand("custommodel").setExecutor(new CustomModelCommand());
        getCommand("custommodel").setTabCompleter(new CustomModelCommand());
        getCommand("customparticles").setExecutor(new CustomParticlesCommand());
        getCommand("customparticles").setTabCompleter(new CustomParticlesCommand());

        // Each integration is initialised only when a plugin with that name is installed, so its
        // classes are not touched otherwise.
        if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            WorldGuardManager.init();
        }
        getServer().getPluginManager().getPlugin("ProtocolLib");
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            LuckPermsManager.init();
        }

        ColorUtils.add(new ColorUtils());
        getLogger().info("CrashCore has started");
    }

    @Override
    public void onDisable() {
        // Pending addon entries are dropped before the Netty event loop group is shut down.
        ConnectionClientHandler.addonsToUpdate.clear();
        ConnectionClient.group.shutdownGracefully();
    }

    /**
     * Entries are id and name joined by "%%%". For example, ("42", "Shop") is stored as
     * "42%%%Shop" before the handler is asked to send the pending updates.
     */
    public void addAddonsToUpdate(String id, String name) {
        ConnectionClientHandler.addonsToUpdate.add(id + "%%%" + name);
        ConnectionClientHandler.sendAddonToUpdate();
    }

    /**
     * Set exactly once in onEnable's version switch. It is null before onEnable runs.
     */
    public static IUtils utils;

    public static String getMinecraftVersion() {
        // Extracts the dotted number from the "(MC: x.y.z)" part of the server version. For
        // example, "git-xyz (MC: 1.20.4)" yields group 2 = "1.20.4".
        Matcher m = Pattern.compile("(\\(MC: )([\\d\\.]+)(\\))").matcher(Bukkit.getVersion());
        if (m.find()) {
            return m.group(2);
        }
        // When nothing matches, the empty string sends onEnable's switch to its default branch.
        return "";
    }
}
