// Stand-in for the web panel (the service that commands the servers linked to it, which can't be had here).
package com.meltador.stubs.panel;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Listens on localhost; packets are one JSON object a line, UTF-8: {"type", "kind": "request" | "info", "info"}.
 * Logs the plug-in in with any well-formed token "networkid&&serverid&&key" (three non-empty parts; there are
 * no accounts here, so the key is not checked) and answers the free plan (upgrade null, never paid); refuses any
 * other token. Prints every packet the plug-in sends on stdout, one line each, and keeps them for next();
 * send() and each JSON line typed on stdin go to the plug-in that logged in.
 */
public class PanelServer {

	// The plug-in's ConnectionClient.PORT
	public static final int PORT = 25580;

	private final ServerSocket server;
	private final List<JsonObject> received = new ArrayList<>();
	private final List<Socket> sockets = new ArrayList<>();
	private volatile Writer plugin;

	private PanelServer(ServerSocket server) {
		this.server = server;
	}

	public static PanelServer start(int port) throws IOException {
		PanelServer panel = new PanelServer(new ServerSocket(port, 50, InetAddress.getByName("localhost")));
		Thread thread = new Thread(panel::accept, "panel-accept");
		thread.setDaemon(true);
		thread.start();
		return panel;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				Thread thread = new Thread(() -> serve(socket), "panel-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		Writer out = null;
		try (socket) {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
				JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
				if ("login".equals(packet.get("type").getAsString())) {
					JsonObject answer = login(packet.getAsJsonObject("info").get("token"));
					write(out, envelope("login", "info", answer).toString());
					if (answer.get("accepted").getAsBoolean()) {
						plugin = out;
					}
				}
				synchronized (received) {
					received.add(packet);
					received.notifyAll();
				}
			}
		} catch (Exception e) {
			System.err.println("[panel] connection ended: " + e);
		} finally {
			if (plugin == out) {
				plugin = null;
			}
			synchronized (sockets) {
				sockets.remove(socket);
			}
		}
	}

	// The token "networkid&&serverid&&key"
	private static JsonObject login(JsonElement token) {
		String[] parts = token == null || token.isJsonNull() ? new String[0] : token.getAsString().split("&&", -1);
		JsonObject answer = new JsonObject();
		if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
			answer.addProperty("accepted", false);
			answer.addProperty("reason", "Invalid token");
			System.err.println("[panel] login refused");
			return answer;
		}
		answer.addProperty("accepted", true);
		answer.addProperty("networkid", parts[0]);
		answer.addProperty("serverid", parts[1]);
		answer.addProperty("prorequestid", UUID.randomUUID().toString());
		answer.add("upgrade", JsonNull.INSTANCE);
		System.err.println("[panel] logged in: network " + parts[0] + ", server " + parts[1]);
		return answer;
	}

	private static JsonObject envelope(String type, String kind, JsonObject info) {
		JsonObject packet = new JsonObject();
		packet.addProperty("type", type);
		packet.addProperty("kind", kind);
		packet.add("info", info);
		return packet;
	}

	private static void write(Writer out, String line) throws IOException {
		synchronized (out) {
			out.write(line + "\n");
			out.flush();
		}
	}

	/**
	 * Sends one packet line, e.g. {"type":"console","kind":"request","info":{}}, to the logged-in plug-in.
	 */
	public void send(String json) throws IOException {
		Writer out = plugin;
		if (out == null) {
			throw new IOException("No plug-in logged in");
		}
		write(out, json);
	}

	/**
	 * Takes the oldest packet of that type the plug-in has sent (the login request included), waiting up to
	 * timeoutMs for one; null when none came.
	 */
	public JsonObject next(String type, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (Iterator<JsonObject> it = received.iterator(); it.hasNext();) {
					JsonObject packet = it.next();
					if (type.equals(packet.get("type").getAsString())) {
						it.remove();
						return packet;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	/**
	 * Closes the port and the plug-in's connection (which then tries again every few seconds).
	 */
	public void stop() throws IOException {
		server.close();
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
	}

	// Usage: PanelServer [port]; then type one packet a line
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		PanelServer panel = start(port);
		System.err.println("[panel] listening on localhost:" + port + "; type one JSON packet a line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank()) continue;
			try {
				panel.send(line);
			} catch (Exception e) {
				System.err.println("[panel] not sent: " + e.getMessage());
			}
		}
		// stdin closed: keep serving until killed
		Thread.currentThread().join();
	}
}
