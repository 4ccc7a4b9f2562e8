// Stand-in for a Citizens NPC (Citizens can't be had here): its entity is spawned in the stand-in world through the Bukkit API.
package com.meltador.stubs.citizens;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.ai.speech.SpeechContext;
import net.citizensnpcs.api.ai.speech.SpeechController;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class StandInNPC implements NPC {

    /** Players within this many blocks hear the NPC speak. */
    static final double HEARING_RANGE = 30;

    final StandInNPCRegistry registry;
    final int id;
    final EntityType type;
    final String name;
    final StandInNavigator navigator = new StandInNavigator(this);
    private Entity entity;

    StandInNPC(StandInNPCRegistry registry, int id, EntityType type, String name) {
        this.registry = registry;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean spawn(Location location) {
        if (getEntity() != null) return false;
        // A plain entity of the given type is spawned. Citizens protects its NPCs by default;
        // nothing here keeps this one from being hurt or killed, and no spawn event is fired.
        entity = location.getWorld().spawnEntity(location, type);
        entity.setCustomName(name);
        entity.setCustomNameVisible(true);
        return true;
    }

    boolean despawn() {
        navigator.cancel();
        if (entity == null) return false;
        if (!entity.isDead()) entity.remove();
        entity = null;
        return true;
    }

    @Override
    public void destroy() {
        despawn();
        registry.npcs.remove(this);
    }

    @Override
    public Entity getEntity() {
        // An entity killed or removed by something else leaves the NPC despawned.
        if (entity != null && entity.isDead()) entity = null;
        return entity;
    }

    @Override
    public Navigator getNavigator() {
        return navigator;
    }

    @Override
    public SpeechController getDefaultSpeechController() {
        return this::speak;
    }

    private void speak(SpeechContext context) {
        String line = "<" + name + "> " + context.getMessage();
        registry.logger.info("NPC " + id + " says: " + line);
        Entity self = getEntity();
        if (self == null) return;
        for (Entity nearby : self.getNearbyEntities(HEARING_RANGE, HEARING_RANGE, HEARING_RANGE)) {
            if (nearby instanceof Player) ((Player) nearby).sendMessage(line);
        }
    }

    @Override
    public String toString() {
        Entity self = getEntity();
        return "NPC " + id + " " + name + " (" + type + ") " + (self == null ? "not spawned" : "at " + self.getLocation()) + navigator;
    }
}
