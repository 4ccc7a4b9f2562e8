/*
 * Records a plugin's version under its id and polls a remote catalog for that id, comparing the
 * published version string with the local one; on any difference, newer or older, it logs a
 * console warning, queues the addon for the update notice and stops polling.
 */
package com.meltador.crashcore.utilities;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;

public class VersionChecker {



    /**
     * This HashMap will contain all currently running plugins to check the versions of the plugin as given provided version
     */
    public static HashMap<String, String> versions = new HashMap<>();
    public static void checkVersion(String name, String id, String version) {

        versions.put(id, version);

        // Check if there is a new version available
        CrashScheduler.runTaskTimerAsynchronously(Main.INSTANCE, t -> {

            JsonObject json;

            try {
                String str = IOUtils.toString(new URL("https://plugin-store.example/api/plugin/" + id + "/info"), Charset.forName("UTF-8"));
                json = ConnectionClientHandler.gson.fromJson(str, JsonObject.class);
            } catch (IOException e) {
                // A network or read failure just skips this round; the timer tries again on its
                // next run.
                return;
            }

            String onlineVersion = json.get("version").getAsString();

            if (!onlineVersion.equals(version)) {

                CrashScheduler.runTask(Main.INSTANCE, () ->  {
                    Bukkit.getServer().getConsoleSender().sendMessage("§c[" + name + "] The plugin is outdated (your version: " + version + ", online version: " + onlineVersion + "), update it now at https://plugin-store.example/catalog/" + id);
                    ConnectionClientHandler.addonsToUpdate.add(id + "%%%" + name);
                    ConnectionClientHandler.sendAddonToUpdate();
                    t.cancel();

                });

            }


        }, 1, 12000);

    }



}
