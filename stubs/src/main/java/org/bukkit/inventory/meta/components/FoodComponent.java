// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.inventory.meta.components;

public interface FoodComponent {
	int getNutrition();

	void setNutrition(int nutrition);

	float getSaturation();

	void setSaturation(float saturation);

	boolean canAlwaysEat();

	void setCanAlwaysEat(boolean canAlwaysEat);
}
