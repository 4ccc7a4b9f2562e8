/*
 * Runs per-player one-shot script callbacks on chat, sneak toggles and jumps, each kept in a
 * static map keyed by player. Whatever registers a callback puts it in the matching map, and the
 * first matching event removes and runs it, so each registration fires only once. A captured chat
 * message is cancelled and its callback runs on a scheduled task. The same event object is then
 * fired again asynchronously and marked in the events set, so this listener lets it through on the
 * second pass.
 */
package com.meltador.crashcore.script.player;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.script.Pins;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class PlayerListener implements Listener {

	
	// chatlistener and events are also used on the async chat threads
	public static ConcurrentHashMap<Player, Consumer<Pins>> chatlistener = new ConcurrentHashMap<Player, Consumer<Pins>>();
	public static HashMap<Player, Consumer<Pins>> shiftlisteneron = new HashMap<Player, Consumer<Pins>>();
	public static HashMap<Player, Consumer<Pins>> shiftlisteneroff = new HashMap<Player, Consumer<Pins>>();
	public static HashMap<Player, Consumer<Pins>> jumplistener = new HashMap<Player, Consumer<Pins>>();
	
	/**
	 * Holds chat events this listener re-fires itself, so onChat can recognise them on their
	 * second pass.
	 */
	public static Set<AsyncPlayerChatEvent> events = ConcurrentHashMap.newKeySet();
	
	@EventHandler(priority = EventPriority.LOWEST)
	public void onChat(AsyncPlayerChatEvent e) {
		// Removing the marker lets a re-fired event through exactly once; the same event object
		// arriving a third time would be handled as new.
		if (events.remove(e)) {
			return;
		}

		// Removing rather than reading ensures a later message from the same player is not
		// captured by the same callback.
		Consumer<Pins> callback = chatlistener.remove(e.getPlayer());
		
		if (callback != null) {
			e.setCancelled(true);
			CrashScheduler.runTask(Main.INSTANCE, new Runnable() {
				public void run() {
					// The callback gets the event itself and can change it before the re-fire
					// below, since the re-fire is scheduled only after the callback returns.
					callback.accept(new Pins(e.getMessage(), e));
					CrashScheduler.runTaskAsynchronously(Main.INSTANCE, new Runnable() {
						public void run() {
							events.add(e);
							Bukkit.getPluginManager().callEvent(e);
						}
					});
				}
			});
		}
	}
	
	@EventHandler
	public void onShift(PlayerToggleSneakEvent e) {
		if (e.isSneaking()) {
			// Sneak-on and sneak-off callbacks sit in separate maps, so releasing sneak never
			// consumes a callback waiting for pressing it.
			Consumer<Pins> callback = shiftlisteneron.remove(e.getPlayer());
			if (callback != null) {
				callback.accept(new Pins());
			}
		} else {
			Consumer<Pins> callback = shiftlisteneroff.remove(e.getPlayer());
			if (callback != null) {
				callback.accept(new Pins());
			}
		}
	}
	
	@EventHandler
	public void onJump(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		// Any move while upward velocity is positive counts as a jump, so the first such move
		// event consumes the callback.
		if (p.getVelocity().getY() > 0) {
			Consumer<Pins> callback = jumplistener.remove(p);
			if (callback != null) {
				callback.accept(new Pins(e));
			}
		}
	}
	
}
