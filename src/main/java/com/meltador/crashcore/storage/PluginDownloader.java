/*
 * Installs a plugin by id on an async task. It fetches the plugin's info JSON and takes the jar
 * name from its name field. The jar is written into the plugins folder, or into the server's
 * update folder when that jar already exists. Every network or file error is printed, and the task
 * then stops.
 */
package com.meltador.crashcore.storage;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class PluginDownloader {

	public static void downloadPlugin(String id) {
		CrashScheduler.runTaskAsynchronously(Main.INSTANCE, () -> {
			JsonObject json;
			try {
				String str = IOUtils.toString(new URL("https://plugins.example/api/plugin/" + id + "/info"), Charset.forName("UTF-8"));
				json = ConnectionClientHandler.gson.fromJson(str, JsonObject.class);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			String name = json.get("name").getAsString();

			File pluginsFolder = new File("plugins");
			File file = new File(pluginsFolder, name + ".jar");
			// Rejects a name whose jar path resolves outside the folder; for example, the name
			// "../x" gives plugins/../x.jar, whose canonical path is not under plugins.
			if (!isInside(pluginsFolder, file)) {
				Main.INSTANCE.getLogger().warning("Invalid plugin name: " + name);
				return;
			}
			
			boolean update = false;
			
			// An installed plugin is replaced through the server's update folder
			if (file.exists()) {
				File updateFolder = Main.INSTANCE.getServer().getUpdateFolderFile();
				file = new File(updateFolder, name + ".jar");
				if (!isInside(updateFolder, file)) {
					Main.INSTANCE.getLogger().warning("Invalid plugin name: " + name);
					return;
				}
				update = true;
			}

			try {
				
				// Runs on both paths, and its result is ignored when the folder already exists.
				Main.INSTANCE.getServer().getUpdateFolderFile().mkdir();
				
				URL url;
				
				// When Main.upgrade is set, the download request also carries
				// ConnectionClientHandler.proRequestID.
				if (Main.upgrade != null) {
					url = new URL("https://plugins.example/catalog/"+id+"/download?prorequestid="+ConnectionClientHandler.proRequestID);
				} else {
					url = new URL("https://plugins.example/catalog/"+id+"/download");
				}
				
				try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
						FileOutputStream fileOutputStream = new FileOutputStream(file)) {
					FileChannel fileChannel = fileOutputStream.getChannel();
					// Copies from file position 0 until the download stream ends; Long.MAX_VALUE
					// only removes any size cap.
					fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
				}

				if (update) {
					Main.INSTANCE.getLogger().info(name + " has been updated!");
				} else {
					Main.INSTANCE.getLogger().info(name + " has been downloaded!");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}

		});
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. The result is true only for
	 * paths strictly below base, false for base itself, and false when canonicalisation fails.
	 */
	private static boolean isInside(File base, File file) {
		try {
			java.nio.file.Path basePath = base.getCanonicalFile().toPath();
			java.nio.file.Path filePath = file.getCanonicalFile().toPath();
			return !filePath.equals(basePath) && filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
