/*
 * Variant for servers whose Particle enum already uses the newer names: it only normalizes the id
 * and returns the matching constant name or null, with no rename table.
 */
package com.meltador.crashcore.script.miscellaneous;

import org.bukkit.Particle;

public class ParticleUtils1_21 extends ParticleUtils1_19{

    @Override
    public String getParticleName(String id){
        id = id.strip().replaceAll("minecraft:","").toUpperCase();
        String particle = null;
        try {
            particle = Particle.valueOf(id).name();
        }catch (IllegalArgumentException e){}
        return particle;
    }
}
