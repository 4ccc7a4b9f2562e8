/*
 * Hooks the Citizens NPC plugin into the scripting layer. Once Citizens reports that it has
 * enabled, the listener announces the "citizens" addon to connected clients and registers script
 * functions by name in FunctionsManager.functions. Each function reads its inputs by position from
 * pins.values and returns its outputs as a new Pins, so the order of values is the contract with
 * script callers. Most functions take the NPC handle that spawnnpc or entitytonpc produces.
 */
package com.meltador.crashcore.bridge;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.script.FunctionsManager;
import com.meltador.crashcore.script.Pins;
import com.meltador.crashcore.script.Vector;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.ai.EntityTarget;
import net.citizensnpcs.api.ai.speech.SpeechContext;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class CitizensListener implements Listener {

	@EventHandler
	public void citizenEnable(CitizensEnableEvent enable) {
		Main.INSTANCE.getLogger().info("Citizens detected.");
		ConnectionClientHandler.addons.add("citizens");
		ConnectionClientHandler.sendAddonPacket("citizens");
	
		FunctionsManager.functions.put("spawnnpc", (pins) -> {
			String type = (String) pins.values[0];
			String name = (String) pins.values[1];
			World world = (World) pins.values[2];
			Vector vect = (Vector) pins.values[3];

			EntityType entityType = null;
			try
			{
				// The type name is upper-cased before lookup, so "villager" resolves to VILLAGER;
				// an unknown name throws, the exception is caught, and entityType stays null.
				entityType = EntityType.valueOf(type.toUpperCase());
			}
			catch (IllegalArgumentException e) { }


			// An unrecognised type yields null rather than an empty Pins, and no NPC is created.
			if (entityType == null) return null;

			NPC npc = CitizensAPI.getNPCRegistry().createNPC(entityType, name);
			npc.spawn(vect.getLocation(world));

			// Outputs are the NPC handle first and its spawned entity second.
			return new Pins(npc, npc.getEntity());
		});
		
		FunctionsManager.functions.put("despawnnpc", (pins) -> {
			NPC npc = (NPC) pins.values[0];

			// destroy removes the NPC from the Citizens registry as well as from the world.
			npc.destroy();
			return new Pins();
		});
		
		FunctionsManager.functions.put("pausenavigationnpc", (pins) -> {
			NPC npc = (NPC) pins.values[0];
			Boolean paused = (Boolean) pins.values[1];

			npc.getNavigator().setPaused(paused);
			return new Pins();
		});

		FunctionsManager.functions.put("npctarget", (pins) -> {
			NPC npc = (NPC) pins.values[0];

			Location loc = npc.getNavigator().getTargetAsLocation();
			if (loc != null) {
				return new Pins(true, new Vector(loc.getX(), loc.getY(), loc.getZ()));
			}
			// With no location target the flag is false, and the zero vector is only a
			// placeholder.
			return new Pins(false, new Vector(0, 0, 0));
		});

		FunctionsManager.functions.put("setnpctarget", (pins) -> {
			NPC npc = (NPC) pins.values[0];
			Vector vect = (Vector) pins.values[1];

			// A margin of zero makes the navigator walk to the exact point instead of stopping
			// nearby. The world comes from the live entity, so the NPC must be spawned.
			npc.getNavigator().getLocalParameters().distanceMargin(0);
			npc.getNavigator().setTarget(vect.getLocation(npc.getEntity().getWorld()));
			return new Pins();
		});

		FunctionsManager.functions.put("npctargetent", (pins) -> {
			NPC npc = (NPC) pins.values[0];

			EntityTarget ent = npc.getNavigator().getEntityTarget();
			if (ent != null && ent.getTarget() != null) {
				return new Pins(true, ent.getTarget(), ent.isAggressive());
			}
			// With no entity target, the NPC's own entity fills the slot and both flags are false.
			return new Pins(false, npc.getEntity(), false);
		});

		FunctionsManager.functions.put("setnpctargetent", (pins) -> {
			NPC npc = (NPC) pins.values[0];
			Entity ent = (Entity) pins.values[1];
			Boolean aggressive = (Boolean) pins.values[2];

			npc.getNavigator().setTarget(ent, aggressive);
			return new Pins();
		});

		FunctionsManager.functions.put("entitytonpc", (pins) -> {
			Entity entity = (Entity) pins.values[0];

			if (CitizensAPI.getNPCRegistry().isNPC(entity)) {
				return new Pins(CitizensAPI.getNPCRegistry().getNPC(entity), true);
			}
			// An entity that is not an NPC gives a null handle with false.
			return new Pins(null, false);
		});

		FunctionsManager.functions.put("npcspeak", (pins) -> {
			NPC npc = (NPC) pins.values[0];
			String str = (String) pins.values[1];

			npc.getDefaultSpeechController().speak(new SpeechContext(str));
			return new Pins();
		});
	}


	
}
