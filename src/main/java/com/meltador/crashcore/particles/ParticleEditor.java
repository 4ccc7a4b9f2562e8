/*
 * Keeps the custom particles in memory, loaded from the particles folder at start, and serves the
 * panel's particle list and particle editor. Three handlers are registered: the list request, the
 * editor request that returns a particle's data, and the editor info packet that renames, updates
 * or deletes a particle. uuidCounter ties the list and the editor together. The list sends it as
 * the create link, and an editor request for that UUID creates the particle and draws a new
 * counter. Every change is written to disk at once with CustomParticle.save or removed with
 * remove.
 */
package com.meltador.crashcore.particles;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.net.InfoPacketListener;
import com.meltador.crashcore.net.RequestPacketListener;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.utilities.gson.ParticlePropertyValueDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the custom particles and serves the panel's particle list and particle editor.
 */
public class ParticleEditor {

    /**
     * The UUID the next new particle will get. It is published in the create link before any
     * particle with it exists.
     */
    public static UUID uuidCounter = UUID.randomUUID();
    /**
     * Keyed by Data.id. load and the editor request add to it, and CustomParticle.remove takes
     * entries out.
     */
    public static Map<UUID, CustomParticle> particles = new ConcurrentHashMap<>();
    // Writes emitters as plain fields and reads their keyframe values back with the deserializer.
    private static Gson gson = new GsonBuilder().registerTypeAdapter(ParticlePropertyValue.class, new ParticlePropertyValueDeserializer()).create();

    /**
     * Must run before any editor packet is handled; otherwise stored particles are unknown to the
     * listeners and ignored.
     */
    public static void load() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "particles");
        if (!folder.exists()) folder.mkdirs();
        // Each file is loaded in its own try, so one unreadable file does not stop the rest.
        for (File f : folder.listFiles()) {
            if (!f.getName().endsWith(".dat")) continue;
            try {
                // A file that holds something other than CustomParticle.Data fails the cast and is
                // skipped by the catch below.
                CustomParticle.Data data = (CustomParticle.Data) SLAPI.load(f);
                // The key is the stored id, not the file name. If two files hold the same id, the
                // one listed later replaces the other.
                particles.put(data.id, new CustomParticle(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ConnectionClientHandler.requestPacketListeners.put("customparticleslist", new RequestPacketListener("customparticleslist") {

            @Override
            public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
                JsonObject value = packet.get("info").getAsJsonObject();
                JsonObject collection = new JsonObject();

                // All matches are returned on a single page.
                collection.addProperty("page", 1);
                collection.addProperty("maxpage", 1);
                // sessionid is echoed so the panel can match the answer to its session. It is read
                // as an int here, while the editor handlers pass it on as a string.
                collection.addProperty("sessionid", value.get("sessionid").getAsInt());
                collection.addProperty("createlink", link(uuidCounter));
                JsonArray array = new JsonArray();
                // Both sides are lowercased, so the match is a substring match that ignores case.
                // An empty text matches every particle.
                String text = value.get("text").getAsString().toLowerCase();

                for (CustomParticle particle : particles.values()) {
                    if (particle.data.name.toLowerCase().contains(text)) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID + "/particleimgs/" + particle.data.id.toString() + ".gif");
                        obj.addProperty("name", particle.data.name);
                        obj.addProperty("id", particle.data.id.toString());
                        obj.addProperty("link", link(particle.data.id));
                        array.add(obj);
                    }
                }

                collection.add("elements", array);
                ConnectionClientHandler.sendInfoPacket("customparticleslist", collection);
            }
        });
        ConnectionClientHandler.requestPacketListeners.put("particleeditor", new RequestPacketListener("particleeditor") {

            @Override
            public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
                UUID uuid;
                try {
                    // A malformed id gets no answer.
                    uuid = UUID.fromString(packet.get("info").getAsJsonObject().get("id").getAsString());
                } catch (IllegalArgumentException e) {
                    return;
                }
                String sessionid = packet.get("info").getAsJsonObject().get("sessionid").getAsString();
                CustomParticle particle = particles.get(uuid);
                // Only the UUID advertised in the create link makes a new particle; it is then
                // replaced, so a repeated request finds the stored one. Other unknown ids get no
                // reply.
                if (particle == null && uuid.equals(uuidCounter)) {
                    particle = new CustomParticle(uuid);
                    particle.save();
                    particles.put(uuid, particle);
                    // The next list request advertises the new value. The old UUID now finds the
                    // stored particle and does not create another one.
                    uuidCounter = UUID.randomUUID();
                }

                if (particle != null) {
                    JsonObject json = new JsonObject();
                    json.addProperty("datatype", "data");
                    json.addProperty("key", particle.data.id.toString());
                    json.addProperty("id", particle.data.id.toString());
                    json.addProperty("name", particle.data.name);
                    json.addProperty("ticks", particle.data.ticks);
                    // Gson skips the transient timelines, so only the shape and the keyframes are
                    // sent.
                    json.add("emitters", gson.toJsonTree(particle.data.emitters));
                    json.addProperty("sessionid", sessionid);
                    ConnectionClientHandler.sendInfoPacket("particleeditor", json);
                }
            }
        });
        // Handles three edit types: changename, update and deleteall. Any other type is ignored,
        // with no answer.
        ConnectionClientHandler.infoPacketListeners.put("particleeditor", new InfoPacketListener("particleeditor") {

            @Override
            public void onPacket(ChannelHandlerContext ctx, JsonObject packet) {
                JsonObject value = packet.get("info").getAsJsonObject();
                JsonObject info = value.get("data").getAsJsonObject();
                UUID uuid = UUID.fromString(value.get("id").getAsString());
                CustomParticle particle = particles.get(uuid);
                // An unknown or already deleted id is ignored.
                if (particle == null) return;
                String sessionid = value.get("sessionid").getAsString();
                String type = info.get("type").getAsString();
                if (type.equals("changename")) {
                    // A rename is saved but gets no answer, unlike update and deleteall.
                    particle.data.name = info.get("name").getAsString();
                    particle.save();
                } else if (type.equals("update")) {
                    // ticks is a modulus of the engine, so it is kept above 0. The emitters are a
                    // new list, so running engines keep the one they started with.
                    particle.data.ticks = Math.max(1, info.get("ticks").getAsInt());
                    // The TypeToken keeps the element type, so each keyframe value goes through
                    // ParticlePropertyValueDeserializer. The new emitters start with no cached
                    // timelines.
                    particle.data.emitters = gson.fromJson(info.get("emitters"), (new TypeToken<List<ParticleEmitter>>(){}).getType());
                    particle.save();
                    JsonObject json = new JsonObject();
                    json.addProperty("datatype", "save_feedback");
                    json.addProperty("key", particle.data.id.toString());
                    json.addProperty("sessionid", sessionid);
                    ConnectionClientHandler.sendInfoPacket("particleeditor", json);
                } else if (type.equals("deleteall")) {
                    // After remove, the particle object is still used below to fill the key of the
                    // answer.
                    particle.remove();
                    JsonObject json = new JsonObject();
                    json.addProperty("datatype", "deleteall");
                    json.addProperty("key", particle.data.id.toString());
                    json.addProperty("sessionid", sessionid);
                    ConnectionClientHandler.sendInfoPacket("particleeditor", json);
                }
            }
        });
    }

    private static String link(UUID id) {
        // The link is built from the IDs stored at login. For example, network n1, server s1 and a
        // given id give "/crashpanel/network/n1/particles/s1?file=" followed by that id.
        return "/crashpanel/network/" + ConnectionClientHandler.networkID + "/particles/" + ConnectionClientHandler.serverID + "?file=" + id.toString();
    }
}
