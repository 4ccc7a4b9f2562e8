/*
 * Resolves a script particle id to a Particle constant name for servers whose enum still uses the
 * older names. The id is normalized, tried directly, and then looked up in a fixed rename table.
 */
package com.meltador.crashcore.script.miscellaneous;

import org.bukkit.Particle;

public class ParticleUtils1_19 {

    /**
     * Tries id as an enum name first and only then maps newer names onto the older constants;
     * returns null if neither matches.
     */
    public String getParticleName(String id){
        // Normalizes the id, e.g. "minecraft:dust" becomes "DUST", before the lookup.
        id = id.strip().replaceAll("minecraft:","").toUpperCase();
        String particle = null;
        try {
            particle = Particle.valueOf(id).name();
        }catch (IllegalArgumentException e){}
        if(particle==null){
            // Only these eight newer names are mapped, e.g. DUST becomes REDSTONE; any other
            // unknown id stays null.
            switch (id) {
                case "FIREWORK":
                    particle = "FIREWORKS_SPARK";
                    break;
                case "EXPLOSION":
                    particle = "EXPLOSION_LARGE";
                    break;
                case "ENCHANT":
                    particle = "ENCHANTMENT_TABLE";
                    break;
                case "DUST":
                    particle = "REDSTONE";
                    break;
                case "ENTITY_EFFECT":
                    particle = "SPELL_MOB";
                    break;
                case "SMOKE":
                    particle = "SMOKE_NORMAL";
                    break;
                case "BLOCK":
                    particle = "BLOCK_CRACK";
                    break;
                case "ITEM":
                    particle = "ITEM_CRACK";
                    break;
            }
        }
        return particle;
    }
}
