// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Bukkit's HumanEntity is also an AnimalTamer and an InventoryHolder. This one is neither.
 */
public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openWorkbench(Location location, boolean force);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isBlocking();

    void wakeup(boolean setSpawnLocation);

    boolean dropItem(boolean dropAll);

    Location getLastDeathLocation();

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);

    InventoryView openInventory(Inventory inventory);

    boolean discoverRecipe(NamespacedKey recipe);
}
