// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private boolean cancel;
	private final DamageCause cause;
	private double damage;

	public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
		super(damagee);
		this.cause = cause;
		this.damage = damage;
	}

	public DamageCause getCause() {
		return cause;
	}

	public double getDamage() {
		return damage;
	}

	/**
	 * This stub only stores the number. Bukkit's setDamage also rescales the armor and other
	 * damage modifiers against the new base damage.
	 */
	public void setDamage(double damage) {
		this.damage = damage;
	}

	public enum DamageCause {
		CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
		BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER, THORNS, KILL, CUSTOM
	}

	public boolean isCancelled() {
		return cancel;
	}

	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
