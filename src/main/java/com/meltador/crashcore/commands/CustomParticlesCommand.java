/*
 * Lets a player spawn a saved custom particle effect at their feet ("spawn") or eyes ("eyespawn"),
 * and tab-completes the subcommands and effect names. The effect is looked up in
 * ParticleEditor.particles by UUID or by name, and one ParticleInstance is built per emitter. A
 * ParticleEngine is then started with the player's orientation and a callback that re-reads it.
 * The duration comes from an optional third argument or from the effect's own tick count.
 */
package com.meltador.crashcore.commands;

import com.meltador.crashcore.particles.CustomParticle;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.particles.ParticleEmitter;
import com.meltador.crashcore.particles.ParticleEngine;
import com.meltador.crashcore.particles.ParticleInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CustomParticlesCommand implements CommandExecutor, TabCompleter {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player p = (Player) sender;
			
			// With one argument, only the two known subcommands get a usage hint; any other single
			// word gets no reply.
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("spawn")) {
					p.sendMessage("§cWrong arguments. /customparticles spawn <id or name> [duration in ticks]");
				} else if (args[0].equalsIgnoreCase("eyespawn")) {
					p.sendMessage("§cWrong arguments. /customparticles eyespawn <id or name> [duration in ticks]");
				}
			} else if (args.length == 2 || args.length == 3) {
				// Two or three arguments with an unknown subcommand fall through without any
				// message.
				if (args[0].equalsIgnoreCase("spawn") || args[0].equalsIgnoreCase("eyespawn")) {
					CustomParticle particle = null;
					try {
						// A string that is not a UUID makes fromString throw, leaving particle
						// null so the name search below runs.
						particle = ParticleEditor.particles.get(UUID.fromString(args[1]));
					} catch (IllegalArgumentException e) {}
					if (particle == null) {
						// Name matching ignores case and takes the first hit in the map's
						// iteration order, so duplicate names resolve to whichever comes first.
						for (CustomParticle candidate : ParticleEditor.particles.values()) {
							if (candidate.data.name.equalsIgnoreCase(args[1])) {
								particle = candidate;
								break;
							}
						}
					}
					if (particle != null) {
						Location loc = p.getLocation();
						boolean eye = args[0].equalsIgnoreCase("eyespawn");
						if (eye) {
							loc = p.getEyeLocation();
						}
						List<ParticleInstance> instances = new ArrayList<>();
						for (ParticleEmitter emitter : particle.data.emitters) {
							ParticleInstance instance = new ParticleInstance();
							instance.setEmitter(emitter);
							instances.add(instance);
						}
						// Yaw is negated and converted to radians, and pitch is passed only for
						// eyespawn, so a feet spawn stays level. The effect's own ticks value goes
						// to the constructor whatever duration is later given to start.
						ParticleEngine engine = new ParticleEngine(loc, -Math.toRadians(loc.getYaw()), eye ? Math.toRadians(loc.getPitch()) : 0, 0, particle.data.ticks, instances, (e) -> {
							// Each time the engine invokes this callback, it refreshes location
							// and yaw from the player, and pitch only in eye mode, using the same
							// conversions as the constructor call.
							if (eye) {
								e.location = p.getEyeLocation();
								e.pitch = Math.toRadians(e.location.getPitch());
							} else {
								e.location = p.getLocation();
							}
							e.yaw = -Math.toRadians(e.location.getYaw());
						});
						if (args.length == 3) {
							int ticks;
							try {
								// A non-integer duration returns before start is called, so
								// nothing is spawned.
								ticks = Integer.parseInt(args[2]);
							} catch (NumberFormatException e) {
								p.sendMessage("§cDuration must be expressed in ticks (an integer)");
								return true;
							}
							engine.start(ticks);
							p.sendMessage("§aCustom Particles spawned for " + ticks + " ticks.");
						} else {
							engine.start(particle.data.ticks);
							p.sendMessage("§aCustom Particles spawned for " + particle.data.ticks + " ticks.");
						}
					} else {
						p.sendMessage("§cInvalid ID/name.");
					}
				}
			} else {
				sender.sendMessage("§cWrong Argument.");
				sender.sendMessage("§c/customparticles spawn <id or name> [duration in ticks]: spawns custom particles.");
				sender.sendMessage("§c/customparticles eyespawn <id or name> [duration in ticks]: spawns custom particles.");
			}
		} else {
			sender.sendMessage("§cYou must be a player.");
		}
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		List<String> list = new ArrayList<>();
		
		if (args.length == 1) {
			list.add("spawn");
			list.add("eyespawn");
		} else if (args.length == 2) {
			if (args[0].equalsIgnoreCase("spawn") || args[0].equalsIgnoreCase("eyespawn")) {
				for (CustomParticle particle : ParticleEditor.particles.values()) {
					// This is a case-sensitive substring test, unlike the case-insensitive lookup
					// in onCommand, so typing "fire" does not suggest "Fire".
					if (particle.data.name.contains(args[1])) {
						list.add(particle.data.name);
					}
				}
			}
		}
		
		return list;
	}

}
