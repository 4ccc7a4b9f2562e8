// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Unlike Bukkit's, this LivingEntity is not a ProjectileSource.
 */
public interface LivingEntity extends Damageable, Attributable {
    Location getEyeLocation();

    RayTraceResult rayTraceBlocks(double maxDistance);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffect(PotionEffect effect, boolean force);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean getCanPickupItems();

    void setCanPickupItems(boolean pickup);

    EntityEquipment getEquipment();

    void setAI(boolean ai);

    boolean hasAI();

    void swingMainHand();

    void swingOffHand();

    boolean isClimbing();

    boolean isGliding();

    void setGliding(boolean gliding);

    boolean isSwimming();

    void setSwimming(boolean swimming);

    boolean isSleeping();

    void setInvisible(boolean invisible);

    boolean isInvisible();
}
