package com.meltador.crashcore.script.miscellaneous;

import com.meltador.crashcore.script.CompiledScript.Node;
import com.meltador.crashcore.script.Pins;

import java.util.HashMap;
import java.util.HashSet;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Script nodes serving the mob add-on's pathfinding.
 */
public class CrashMobScripts {
    /**
     * The pathfinder's nearby-entities filter: runs the node's outputs once for every living entity
     * (the ones a mob can target) within range blocks of the entity on each axis, the entity itself
     * left out, with that entity as pin 0. Nodes down the branch filter and act on it.
     */
    public static void pfnearentitiesfilter(Pins inputPins, HashSet<Node> execOutput, HashMap<Node, Pins> execution, Node instance) {
        Entity entity = (Entity) inputPins.values[0];
        double range = (Double) inputPins.values[1];
        for (Entity near : entity.getNearbyEntities(range, range, range)) {
            if (near instanceof LivingEntity) {
                execution.put(instance, new Pins(near));
                for (Node output : execOutput) {
                    output.run(execution);
                }
            }
        }
    }
}
