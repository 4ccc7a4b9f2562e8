// Stand-in for a Citizens NPC's navigator (Citizens can't be had here): moves the NPC's entity a step a tick, in a straight line, toward its target.
package com.meltador.stubs.citizens;

import net.citizensnpcs.api.ai.EntityTarget;
import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.ai.NavigatorParameters;

import org.bukkit.Location;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class StandInNavigator implements Navigator {

    /** Blocks a tick: about a walking player's speed. */
    static final double SPEED = 0.2;
    /** An aggressive NPC hits its target from this close, once a second, for this much damage. */
    static final double ATTACK_RANGE = 2;
    static final int ATTACK_TICKS = 20;
    static final double ATTACK_DAMAGE = 2;

    private final StandInNPC npc;
    private final NavigatorParameters parameters = new NavigatorParameters();
    private Location target;
    private Entity entityTarget;
    private boolean aggressive;
    private boolean paused;
    private int attackCooldown;

    StandInNavigator(StandInNPC npc) {
        this.npc = npc;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public Location getTargetAsLocation() {
        return entityTarget != null ? entityTarget.getLocation() : target;
    }

    @Override
    public NavigatorParameters getLocalParameters() {
        return parameters;
    }

    @Override
    public void setTarget(Location target) {
        cancel();
        this.target = target == null ? null : target.clone();
    }

    @Override
    public void setTarget(Entity target, boolean aggressive) {
        cancel();
        this.entityTarget = target;
        this.aggressive = aggressive;
    }

    @Override
    public EntityTarget getEntityTarget() {
        Entity followed = entityTarget;
        boolean attacks = aggressive;
        return followed == null ? null : new EntityTarget() {
            @Override
            public Entity getTarget() {
                return followed;
            }

            @Override
            public boolean isAggressive() {
                return attacks;
            }
        };
    }

    void cancel() {
        target = null;
        entityTarget = null;
        aggressive = false;
    }

    /**
     * The entity is teleported a step at a time and ignores blocks and gravity, unlike Citizens,
     * which pathfinds. Of the parameters, only the distance margin is read; speed and attacks use
     * the fixed constants above.
     */
    void tick() {
        Entity self = npc.getEntity();
        if (entityTarget != null && entityTarget.isDead()) cancel();
        Location goal = getTargetAsLocation();
        if (self == null || paused || goal == null) return;
        Location at = self.getLocation();
        if (goal.getWorld() != at.getWorld()) {
            cancel();
            return;
        }
        double distance = at.distance(goal);
        if (entityTarget != null) {
            if (attackCooldown > 0) attackCooldown--;
            if (aggressive && distance <= ATTACK_RANGE && attackCooldown == 0 && entityTarget instanceof Damageable) {
                ((Damageable) entityTarget).damage(ATTACK_DAMAGE, self);
                attackCooldown = ATTACK_TICKS;
            }
            // Follows up to the margin (at least a block away, not into the target).
            if (distance <= Math.max(parameters.distanceMargin(), 1)) return;
        } else if (distance <= Math.max(parameters.distanceMargin(), SPEED)) {
            // Arrived: a zero margin ends exactly on the target point.
            if (parameters.distanceMargin() < SPEED) {
                Location end = goal.clone();
                end.setYaw(at.getYaw());
                end.setPitch(at.getPitch());
                self.teleport(end);
            }
            // Arriving here, and the cancels above, fire no navigation events, unlike Citizens'
            // NavigationCompleteEvent and NavigationCancelEvent.
            target = null;
            return;
        }
        Vector step = goal.toVector().subtract(at.toVector()).normalize().multiply(Math.min(SPEED, distance));
        self.teleport(at.clone().add(step).setDirection(step));
    }

    @Override
    public String toString() {
        Location goal = getTargetAsLocation();
        return goal == null ? "" : (paused ? ", paused on the way to " : ", walking to ") + goal;
    }
}
