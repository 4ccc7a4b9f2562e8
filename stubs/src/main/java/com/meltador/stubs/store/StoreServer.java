// Stand-in for the plug-in store (plugin-store.example and plugins.example can't be reached here):
// one HTTPS server answering both host names, from a folder holding <id>.properties (name, version)
// and <id>.jar for each plug-in id.
package com.meltador.stubs.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;

public class StoreServer {

    private static final Pattern INFO = Pattern.compile("/api/plugin/([\\w-]+)/info");
    private static final Pattern DOWNLOAD = Pattern.compile("/catalog/([\\w-]+)/download");

    private final File folder;
    private final HttpsServer server;

    private StoreServer(File folder, File keystore, int port) throws Exception {
        this.folder = folder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the store on 127.0.0.1 (port 443 for the plug-in's URLs). */
    public static StoreServer start(File folder, File keystore, int port) throws Exception {
        return new StoreServer(folder, keystore, port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[store] " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI());
        Matcher info = INFO.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        byte[] body = null;
        if (info.matches()) {
            File props = new File(folder, info.group(1) + ".properties");
            if (props.exists()) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(props)) {
                    p.load(in);
                }
                JsonObject json = new JsonObject();
                json.addProperty("name", p.getProperty("name"));
                json.addProperty("version", p.getProperty("version"));
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } else if (download.matches()) {
            File jar = new File(folder, download.group(1) + ".jar");
            if (jar.exists()) body = Files.readAllBytes(jar.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Arguments: the store's folder, then optionally the keystore (stubs/store/store.p12) and the port (443). */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "store");
        File keystore = new File(args.length > 1 ? args[1] : "stubs/store/store.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(folder, keystore, port);
        System.out.println("[store] serving " + folder.getAbsolutePath() + " on https://127.0.0.1:" + port);
    }
}
