/*
 * Turns script text into Bukkit particles and their extra data. Names go through the version
 * adapter in utils, so a script name resolves to whatever constant this server's Particle enum
 * uses. getParticleData then parses the data string according to which constant it received.
 */
package com.meltador.crashcore.script.miscellaneous;

import com.meltador.crashcore.utilities.HexUtils;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.inventory.ItemStack;

public class ParticleUtils {

    /**
     * Name adapter; the 1.19 variant also maps newer names onto older enum constants.
     */
    public static ParticleUtils1_19 utils = new ParticleUtils1_19();

    public static Particle getParticle(String id){
        Particle particle = null;
        try {
            particle = Particle.valueOf(utils.getParticleName(id));
        }catch (IllegalArgumentException | NullPointerException e){}
        return particle;
    }

    /**
     * Expected formats: a dust transition is "from,to,size", dust is "color,size", and item and
     * block take a material id. Any other particle, or a color string of another length, returns
     * null, and missing comma parts throw ArrayIndexOutOfBoundsException.
     */
    public static Object getParticleData(Particle particle,String data){
        if(particle.name().equals(utils.getParticleName("DUST_COLOR_TRANSITION"))){
            String[] parts = data.split(",");
            String hex = parts[0];
            // Each color picks its parser by length alone: 7 characters go to hex2Rgb and 9 to
            // hex2Argb, so the two ends may mix forms.
            if (hex.length() == 7) {
                String hex2 = parts[1];
                if (hex2.length() == 7) {
                    return new Particle.DustTransition(HexUtils.hex2Rgb(hex), HexUtils.hex2Rgb(hex2), Float.parseFloat(parts[2]));
                }else if (hex2.length() == 9) {
                    return new Particle.DustTransition(HexUtils.hex2Rgb(hex), HexUtils.hex2Argb(hex2), Float.parseFloat(parts[2]));
                }
            }else if (hex.length() == 9) {
                String hex2 = parts[1];
                if (hex2.length() == 7) {
                    return new Particle.DustTransition(HexUtils.hex2Argb(hex), HexUtils.hex2Rgb(hex2), Float.parseFloat(parts[2]));
                }else if (hex2.length() == 9) {
                    return new Particle.DustTransition(HexUtils.hex2Argb(hex), HexUtils.hex2Argb(hex2), Float.parseFloat(parts[2]));
                }
            }
        }else if(particle.name().equals(utils.getParticleName("DUST"))){
            String[] parts = data.split(",");
            String hex = parts[0];
            if(hex.length()==7){
                return new Particle.DustOptions(HexUtils.hex2Rgb(hex),Float.parseFloat(parts[1]));
            }else if(hex.length()==9){
                return new Particle.DustOptions(HexUtils.hex2Argb(hex),Float.parseFloat(parts[1]));
            }
        }else if(particle.name().equals(utils.getParticleName("ITEM"))){
            // Accepts "minecraft:stone" or "stone" alike; an unknown material falls back to AIR
            // instead of null.
            Material m = Material.getMaterial(data.strip().replaceAll("minecraft:","").toUpperCase());
            if(m!=null){
                return new ItemStack(m);
            }
            return new ItemStack(Material.AIR);
        }else if(particle.name().equals(utils.getParticleName("BLOCK"))){
            Material m = Material.getMaterial(data.strip().replaceAll("minecraft:","").toUpperCase());
            if(m!=null){
                return m.createBlockData();
            }
            return Material.AIR.createBlockData();
        }
        return null;
    }
}
