package com.meltador.crashcore.storage;

import com.meltador.crashcore.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class SLAPI {

	public static void save(Object obj, String path) throws IOException {
		save(obj, Paths.get(path));
	}

	public static void save(Object obj, File file) throws IOException {
		save(obj, file.toPath());
	}

	private static void save(Object obj, Path path) throws IOException {
		// Create temporary and backup file paths
		Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");
		Path backupPath = path.resolveSibling(path.getFileName() + ".bak");

		// Write the object to a temporary file
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempPath.toFile()))) {
			oos.writeObject(obj);
			oos.flush();
		}

		// Backup the original if it exists
		if (Files.exists(path)) {
			Files.move(path, backupPath, StandardCopyOption.REPLACE_EXISTING);
		}

		// Replace the original with the new file
		Files.move(tempPath, path, StandardCopyOption.ATOMIC_MOVE);

		// Delete the backup file once everything succeeded
		Files.deleteIfExists(backupPath);
	}

	public static Object load(String path) throws IOException{
		return load(Paths.get(path));
	}

	public static Object load(File file) throws IOException {
		return load(file.toPath());
	}

	private static Object load(Path path) throws IOException {
		// Try to load from the main file
		if (Files.exists(path)) {
			try {
				return readObjectFromFile(path);
			} catch (IOException | ClassNotFoundException e) {
				Main.INSTANCE.getLogger().severe("Failed to load main file: " + path + ". Trying backup. Error: " + e.getMessage());
			}
		}

		// Fallback: try to load from the backup file
		Path backupPath = path.resolveSibling(path.getFileName() + ".bak");
		if (Files.exists(backupPath)) {
			try {
				Main.INSTANCE.getLogger().severe("Loading from backup file: " + backupPath);
				return readObjectFromFile(backupPath);
			} catch (IOException | ClassNotFoundException e) {
				Main.INSTANCE.getLogger().severe("Failed to load backup file as well: " + backupPath + ". Error: " + e.getMessage());
			}
		}

		// If neither file works, throw an exception
		throw new IOException("Both main and backup files are missing or corrupted: " + path + ", " + backupPath);
	}

	private static Object readObjectFromFile(Path path) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path.toFile()))) {
			return ois.readObject();
		}
	}


}
