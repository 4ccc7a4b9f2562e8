package com.meltador.crashcore.particles;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.storage.SLAPI;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps a custom particle's Data and stores it as particles/<uuid>.dat in the plugin data folder.
 */
public class CustomParticle {

    public Data data;

    public CustomParticle(Data data) {
        this.data = data;
    }

    /**
     * A new particle: one second long, with no emitters.
     */
    public CustomParticle(UUID id) {
        this.data = new Data();
        this.data.id = id;
        this.data.name = "Custom_Particles";
        this.data.ticks = 20;
        this.data.emitters = new ArrayList<>();
    }

    /**
     * Write failures are only printed.
     */
    public void save() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "particles");
        if (!folder.exists()) folder.mkdirs();
        try {
            SLAPI.save(data, new File(folder, data.id.toString() + ".dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file and drops the particle from ParticleEditor.particles. Running engines keep
     * their emitters until they end.
     */
    public void remove() {
        new File(new File(Main.INSTANCE.getDataFolder(), "particles"), data.id.toString() + ".dat").delete();
        ParticleEditor.particles.remove(data.id);
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public UUID id;
        public String name;
        // Length of the property loop; ParticleEngine uses it as a modulus, so it stays above 0.
        public int ticks;
        public List<ParticleEmitter> emitters;
    }
}
