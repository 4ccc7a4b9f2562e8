/*
 * Handles the custommodel command for players and dispatches on the argument count. With two
 * arguments it runs spawn or kill, with three to five it runs spawnanimation, and a single
 * argument only prints usage hints. Models are resolved by UUID first, then by case-insensitive
 * name. A spawnanimation entity is temporary: tasks scheduled on CrashScheduler remove it after
 * the duration, and with "follow" they also move it with the player each tick until then. Tab
 * completion suggests subcommands, model names, animation ids and the follow/stay keyword at the
 * matching positions.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.data.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CustomModelCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String s, String[] args) {

        // Only players can use any subcommand, since every branch needs the sender's location or
        // replies as a Player.
        if (sender instanceof Player) {

            Player p = (Player) sender;

            // A single argument only prints usage for spawn or kill. Any other word gets no reply
            // at all.
            if (args.length == 1) {

                if (args[0].equalsIgnoreCase("spawn")) {

                    p.sendMessage("§cWrong arguments. /custommodel spawn <id or name>");

                } else if (args[0].equalsIgnoreCase("kill")) {

                    p.sendMessage("§cWrong arguments. /custommodel kill <uuid>");

                }

            } else if (args.length == 2) {

                if (args[0].equalsIgnoreCase("spawn")) {

                    CustomModel customModel = null;

                    // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
                    // Swallowing it lets the name search below run instead.
                    try {
                        customModel = ModelEditor.models.get(UUID.fromString(args[1]));
                    } catch (IllegalArgumentException ignored) {

                    }

                    // The name fallback takes the first case-insensitive match in the map's
                    // iteration order. With duplicate names, which model spawns depends on that
                    // order.
                    if (customModel == null) {
                        for (CustomModel m : ModelEditor.models.values())
                            if (m.data.name.equalsIgnoreCase(args[1])) {
                                customModel = m;
                                break;
                            }
                    }

                    if (customModel != null) {

                        // Cloning keeps setPitch from touching the player's own location, so the
                        // model spawns at the player's position with zero pitch.
                        Location location = p.getLocation().clone();
                        location.setPitch(0);

                        // Each spawn gets a fresh entity UUID linked to the model's UUID. That
                        // entity UUID, not the model's, is the one kill accepts.
                        ModelEntity me = new ModelEntity(UUID.randomUUID(), customModel.data.uuid);
                        me.spawn(customModel, location);

                        p.sendMessage("§aModel Entity spawned with '" + me.data.uuid.toString() + "' UUID.");

                    } else p.sendMessage("§cInvalid ID/name.");

                } else if (args[0].equalsIgnoreCase("spawnanimation")) {

                    sender.sendMessage("§c" + "/custommodel spawnanimation <id or name> <animation> [duration]: spawns a temporary custom model with an animation.");

                } else if (args[0].equalsIgnoreCase("kill")) {

                    ModelEntity me = null;

                    try {
                        // kill looks entities up only by their UUID. Names and malformed text both
                        // lead to "not found".
                        me = ModelEditor.entities.get(UUID.fromString(args[1]));
                    } catch (IllegalArgumentException ignored) {

                    }

                    if (me != null) {
                        me.remove();
                        p.sendMessage("§aModel Entity removed.");
                    } else p.sendMessage("§cModel Entity not found.");

                }

            } else if (args.length == 3 || args.length == 4 || args.length == 5) {

                if (args[0].equalsIgnoreCase("spawnanimation")) {

                    CustomModel customModel = null;

                    try {
                        customModel = ModelEditor.models.get(UUID.fromString(args[1]));
                    } catch (IllegalArgumentException ignored) {

                    }

                    if (customModel == null) {
                        for (CustomModel m : ModelEditor.models.values())
                            if (m.data.name.equalsIgnoreCase(args[1])) {
                                customModel = m;
                                break;
                            }
                    }

                    if (customModel != null) {

                        Animation animation = null;

                        // The animation id is matched ignoring case, and the first match wins.
                        for (Animation a : customModel.data.animations)
                            if (a.id.equalsIgnoreCase(args[2])) {
                                animation = a;
                                break;
                            }

                        if (animation != null) {

                            Location location = p.getLocation().clone();
                            location.setPitch(0);

                            ModelEntity me = new ModelEntity(UUID.randomUUID(), customModel.data.uuid);
                            me.spawn(customModel, location);
                            me.setPersistent(false);

                            // The duration defaults to the animation's tickDurations and is
                            // replaced by a numeric fourth argument. For example, "40" gives 40
                            // ticks, while "abc" keeps the default and warns the player.
                            int duration = animation.tickDurations;

                            if (args.length == 4 || args.length == 5) {

                                try {
                                    duration = Integer.parseInt(args[3]);
                                } catch (NumberFormatException x) {
                                    p.sendMessage("§cInvalid duration, using default: " + animation.tickDurations);
                                }

                                // Only "follow" adds behaviour. "stay" or any other fifth word
                                // leaves the entity where it spawned.
                                if (args.length == 5) {
                                    if (args[4].equalsIgnoreCase("follow")) {

                                        // The returned handle is kept so the delayed task just
                                        // below can cancel this per-tick follow loop once the
                                        // duration ends.
                                        CrashScheduler.CancelHandle cancelTask = CrashScheduler.runTaskTimer(Main.INSTANCE, () -> {

                                            Location loc = p.getLocation();

                                            // The player's position and yaw and pitch are copied
                                            // straight into the entity data. Unlike the spawn
                                            // location, pitch is not zeroed here. dirty marks the
                                            // entity as changed.
                                            me.data.origin[0] = (float) loc.getX();
                                            me.data.origin[1] = (float) loc.getY();
                                            me.data.origin[2] = (float) loc.getZ();
                                            me.data.rotation[0] = loc.getYaw();
                                            me.data.rotation[1] = loc.getPitch();

                                            me.dirty = true;

                                        }, 1, 1);

                                        CrashScheduler.runTaskLater(Main.INSTANCE, () -> cancelTask.cancel(), duration);

                                    }
                                }

                            }

                            // Removal is scheduled after the duration whether or not the entity
                            // follows the player.
                            CrashScheduler.runTaskLater(Main.INSTANCE, () -> {
                                if (me != null) me.remove();
                            }, duration);

                            // The animation is queued with the same duration used for removal, so
                            // it plays until the entity goes away.
                            me.data.currentAnimations.add(new ModelEntity.ModelEntityAnimationData(animation.id, duration));

                            p.sendMessage("§aTemporary Model Entity spawned with '" + me.data.uuid.toString() + "' UUID for " + duration + " ticks.");

                        } else p.sendMessage("§cInvalid animation ID.");

                    } else p.sendMessage("§cInvalid ID/name.");

                }

            } else {
                // Reached with no arguments or more than five. It lists every subcommand,
                // including the follow|stay option.
                sender.sendMessage("§cWrong Argument.");
                sender.sendMessage("§c" + "/custommodel spawn <id or name>: spawns a custom model.");
                sender.sendMessage("§c" + "/custommodel spawnanimation <id or name> <animation> [duration] [follow|stay]: spawns a temporary custom model with an animation.");
                sender.sendMessage("§c" + "/custommodel kill <uuid>: kills a custom model.");
            }

        } else sender.sendMessage("§cYou must be a player.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String s, String[] args) {

        // Positions with no suggestions return an empty list; the fourth, duration, argument never
        // gets any.
        List<String> commands = new ArrayList<>();

        if (args.length == 1) {
            commands.add("spawn");
            commands.add("spawnanimation");
            commands.add("kill");
        } else {
            if (args.length == 2) {
                if (args[0].equalsIgnoreCase("spawn") || args[0].equalsIgnoreCase("spawnanimation")) {
                    for (CustomModel m : ModelEditor.models.values()) {
                        // This filter uses a case-sensitive contains, while onCommand matches
                        // whole names ignoring case.
                        if (m.data.name.contains(args[1]))
                            commands.add(m.data.name);
                    }
                }
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("spawnanimation")) {
                    // Suggests animation ids from every model whose name equals the second
                    // argument ignoring case, filtered by a case-sensitive contains.
                    for (CustomModel m : ModelEditor.models.values())
                        if (m.data.name.equalsIgnoreCase(args[1])) {
                            for (Animation a : m.data.animations)
                                if (a.id.contains(args[2]))
                                    commands.add(a.id);
                        }
                }
            } else if (args.length == 5) {
                if (args[0].equalsIgnoreCase("spawnanimation")) {
                    commands.add("follow");
                    commands.add("stay");
                }
            }
        }

        return commands;
    }

}
