// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);

    double getMaxHealth();

    void setMaxHealth(double health);
}
