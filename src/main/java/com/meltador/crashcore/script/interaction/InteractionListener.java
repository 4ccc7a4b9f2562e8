package com.meltador.crashcore.script.interaction;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.script.CustomEvent;
import com.meltador.crashcore.script.CustomNodes;

import java.util.HashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Starts the custom event scripts' listener nodes from the server's events. The pins handed to a
 * start are the player or entity, then the event, then what the event is about.
 */
public class InteractionListener implements Listener {

	public static HashMap<Interaction, LeftClickListener> leftClicksListener = new HashMap<Interaction, LeftClickListener>();
	public static HashMap<Interaction, RightClickListener> rightClicksListener = new HashMap<Interaction, RightClickListener>();

	/**
	 * Starts every node of this type in every custom event script.
	 */
	public static void callEvent(Object[] args, String type) {
		for (CustomEvent file : CustomNodes.customevent.values()) {
			file.getScript().run(type, args);
		}
	}

	/**
	 * Starts the nodes of this type only in the scripts attached to the entity (attachlistenerentity
	 * stores each script id between two U+E315 characters).
	 */
	public static void callEntityEvent(Entity ent, Object[] args, String type) {
		PersistentDataContainer cont = ent.getPersistentDataContainer();
		if (!cont.has(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING)) {
			return;
		}
		String data = cont.get(CustomNodes.CUSTOMEVENTKEY, PersistentDataType.STRING);
		for (CustomEvent file : CustomNodes.customevent.values()) {
			if (data.contains('\uE315' + file.data.uuid.toString() + '\uE315')) {
				file.getScript().run(type, args);
			}
		}
	}

	@EventHandler
	public void onRightClick(PlayerInteractEntityEvent e) {
		// The off hand fires a second event for the same click.
		if (e.getHand() != EquipmentSlot.HAND) {
			return;
		}
		Player player = e.getPlayer();
		Entity ent = e.getRightClicked();
		RightClickListener listener = rightClicksListener.get(ent);
		if (listener != null) {
			listener.onClick(player, player.getInventory().getItemInMainHand());
		}
		callEntityEvent(ent, new Object[] { player, e, ent }, "rightclickinteraction");
	}

	@EventHandler
	public void onDamage(EntityDamageEvent e) {
		Entity ent = e.getEntity();
		callEntityEvent(ent, new Object[] { ent, e, e.getDamage() }, "damageaction");
	}

	/**
	 * A player's hit on an entity is its left click; an Interaction's hit arrives here as well.
	 */
	@EventHandler
	public void onAttack(EntityDamageByEntityEvent e) {
		Entity ent = e.getEntity();
		Entity damager = e.getDamager();
		if (damager instanceof Player) {
			Player player = (Player) damager;
			LeftClickListener listener = leftClicksListener.get(ent);
			if (listener != null) {
				listener.onClick(player, player.getInventory().getItemInMainHand());
			}
			callEntityEvent(ent, new Object[] { player, e, ent }, "leftclickinteraction");
		}
		callEntityEvent(damager, new Object[] { damager, e, ent, e.getDamage() }, "attackaction");
		callEntityEvent(ent, new Object[] { ent, e, damager, e.getDamage() }, "attackedaction");
	}

	@EventHandler
	public void onDeath(EntityDeathEvent e) {
		Entity ent = e.getEntity();
		callEntityEvent(ent, new Object[] { ent, e }, "deathaction");
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		callEvent(new Object[] { e.getPlayer(), e }, "joinaction");
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		callEvent(new Object[] { e.getPlayer(), e }, "quitaction");
	}

	/**
	 * Chat arrives off the main thread; the scripts run on it. Cancelled chat, such as an answer
	 * taken by a playerchatevent node, starts nothing.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onChat(AsyncPlayerChatEvent e) {
		Player player = e.getPlayer();
		String message = e.getMessage();
		CrashScheduler.runTask(Main.INSTANCE, () -> callEvent(new Object[] { player, e, message }, "chataction"));
	}

	@EventHandler
	public void onRespawn(PlayerRespawnEvent e) {
		callEvent(new Object[] { e.getPlayer(), e }, "respawnaction");
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		callEvent(new Object[] { e.getPlayer(), e }, "moveaction");
	}

	@EventHandler
	public void onExplode(EntityExplodeEvent e) {
		callEvent(new Object[] { e.getEntity(), e }, "explodeaction");
	}
}
