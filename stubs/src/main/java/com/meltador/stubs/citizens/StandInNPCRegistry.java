// Stand-in for the Citizens plug-in's NPC registry (Citizens can't be had here).
package com.meltador.stubs.citizens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInNPCRegistry implements NPCRegistry {

    final List<StandInNPC> npcs = new CopyOnWriteArrayList<>();
    final Logger logger;
    private int nextId;

    StandInNPCRegistry(Logger logger) {
        this.logger = logger;
    }

    @Override
    public NPC createNPC(EntityType type, String name) {
        // Ids count from 0. NPCs are kept only in memory, unlike Citizens, which saves them across
        // restarts.
        StandInNPC npc = new StandInNPC(this, nextId++, type, name);
        npcs.add(npc);
        return npc;
    }

    @Override
    public NPC getNPC(Entity entity) {
        for (StandInNPC npc : npcs) {
            if (entity != null && npc.getEntity() == entity) return npc;
        }
        return null;
    }

    @Override
    public boolean isNPC(Entity entity) {
        return getNPC(entity) != null;
    }

    void tick() {
        for (StandInNPC npc : npcs) npc.navigator.tick();
    }

    void despawnAll() {
        for (StandInNPC npc : npcs) npc.despawn();
    }
}
