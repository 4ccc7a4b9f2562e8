// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.inventory.meta.components.consumable;

import org.bukkit.Sound;

public interface ConsumableComponent {
	float getConsumeSeconds();

	void setConsumeSeconds(float consumeSeconds);

	Animation getAnimation();

	void setAnimation(Animation animation);

	Sound getSound();

	void setSound(Sound sound);

	boolean hasConsumeParticles();

	void setConsumeParticles(boolean consumeParticles);

	enum Animation {
		NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE
	}
}
