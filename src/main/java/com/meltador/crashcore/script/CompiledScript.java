/*
 * Compiles an editor file's node graph into linked Node objects and runs it. update picks entry
 * nodes whose type is in the rules' listener list. createNode turns every node reachable from them
 * into a Node, sharing instances through the compiledNodes cache during one compile. run starts
 * each entry node of a given type with a fresh execution map that records the output pins of exec
 * nodes; later nodes read those pins through their inputs, while nodes without exec outputs are
 * recomputed on each read. Event-style nodes keep that map alive in registered callbacks so their
 * outputs can run later.
 */
package com.meltador.crashcore.script;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.editor.EditorFile2;
import com.meltador.crashcore.editor.EditorGroup;
import com.meltador.crashcore.editor.EditorNode;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.CustomModel;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.model.ModelEntity;
import com.meltador.crashcore.script.interaction.InteractionListener;
import com.meltador.crashcore.script.interaction.LeftClickListener;
import com.meltador.crashcore.script.interaction.RightClickListener;
import com.meltador.crashcore.script.inv.ClickListener;
import com.meltador.crashcore.script.inv.CloseListener;
import com.meltador.crashcore.script.inv.InventoryListener;
import com.meltador.crashcore.script.miscellaneous.CrashMobScripts;
import com.meltador.crashcore.script.miscellaneous.ProjectileData;
import com.meltador.crashcore.script.player.PlayerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CompiledScript {

	/**
	 * Shared empty script: it has no starting nodes, so run on it does nothing.
	 */
	public static CompiledScript NULL_SCRIPT = new CompiledScript();

	/**
	 * Entry points compiled from listener nodes; run starts only those whose type matches.
	 */
	public HashSet<Node> startingNodes = new HashSet<>();
	/**
	 * Hash of the editor file last compiled; update recompiles only when the file's hash differs
	 * from it.
	 */
	public int hash;

	@Deprecated
	public CompiledScript() {

	}

	public CompiledScript(CompiledScriptRules rules, EditorFile file) {
		update(rules, file);
	}

	public void update(CompiledScriptRules rules, EditorFile file) {
		if (hash != file.hashCode()) {
			hash = file.hashCode();
			if (file instanceof EditorFile2) {
				EditorFile2 file2 = (EditorFile2) file;
				// Each group becomes a special function named by its id. Calling it first
				// registers "out_<id>", so the group's out node hands its pins back as the
				// caller's output and runs the caller's exec outputs in the caller's execution
				// map. Then it runs the group script from its "in_<id>" listener with the caller's
				// input values.
				for (EditorGroup group : file2.groups.values()) {
					CompiledScriptRules groupRules = new CompiledScriptRules();
					groupRules.listeners.add("in_" + group.id);
					CompiledScript script = new CompiledScript(groupRules, group.file);
					FunctionsManager.specialFunctions.put(group.id, payload -> {
						FunctionsManager.specialFunctions.put("out_" + group.id, payload2 -> {
							payload.execution.put(payload.instance, payload2.inputPins);
							for (Node output : payload.execOutput) {
								output.run(payload.execution);
							}
						});
						script.run("in_" + group.id, payload.inputPins.values);
					});
				}
			}
			startingNodes.clear();
			for (EditorNode n : file.nodes.values()) {
				if (isListener(rules, n)) {
					startingNodes.add(createNode(file, n));
				}
			}
			// Emptied after compiling so the next update builds fresh nodes rather than reusing
			// ones from the old file; within one pass, a node reached from several listeners is a
			// single shared instance.
			compiledNodes.clear();
		}
	}

	/**
	 * Editor node id to compiled Node, filled only while update compiles.
	 */
	public HashMap<Integer, Node> compiledNodes = new HashMap<>();

	/**
	 * Compiles the nodes this one's inputs connect to, then registers this node, then compiles the
	 * nodes it hands execution to. Returns the cached instance when this id was already compiled
	 * in the current pass.
	 */
	public Node createNode(EditorFile file, EditorNode n) {
		Node node = compiledNodes.get(n.id);
		if (node != null) {
			return node;
		}

		node = new Node();
		node.type = n.type;
		// A type missing from the functions map leaves value null; run then resolves it through
		// its built-in switch, custom nodes or special functions.
		node.value = FunctionsManager.functions.get(n.type);
		// connector_ nodes without a registered function pass their input pins through unchanged.
		if (node.value == null && node.type.startsWith("connector_")) {
			node.value = (e) -> {
				return e;
			};
		}
		// Only nodes with exec outputs keep their results in the execution map; getSingleOutput
		// re-evaluates the others on every read.
		node.exec = isExec(n);
		node.input = new Input[n.inputs.length];
		for (int i = 0; i < n.inputs.length; i++) {
			EditorNode.Input stub = n.inputs[i];
			// A null stub leaves the slot null, and that input then reads as null.
			if (stub != null) {
				if (stub instanceof EditorNode.InputConnection) {
					EditorNode.InputConnection inputConnection = (EditorNode.InputConnection) stub;
					node.input[i] = new Connection(createNode(file, file.nodes.get(inputConnection.nodeID)),
							inputConnection.pinPos);
				} else if (stub instanceof EditorNode.InputData) {
					EditorNode.InputData inputData = (EditorNode.InputData) stub;
					node.input[i] = new Data(inputData.data);
				}
			}
		}
		// registered before following exec outputs so cycles resolve to this node
		compiledNodes.put(n.id, node);
		for (int id : n.execOutput) {
			node.execOutput.add(createNode(file, file.nodes.get(id)));
		}
		return node;
	}

	public void run(String type, Object[] data) {
		for (Node node : startingNodes) {
			if (node.type.equals(type)) {
				// Each matching entry node gets its own fresh execution map.
				node.start(new HashMap<Node, Pins>(), data);
			}
		}
	}

	/**
	 * A compiled graph node. When value is set it maps input pins to output pins, and a null
	 * result stops the chain at this node.
	 */
	public static class Node {
		public HashSet<Node> execOutput = new HashSet<>();
		public Input[] input;
		public Function<Pins, Pins> value;
		public String type;
		public boolean exec;

		/**
		 * Entry point of a run: the incoming data become this node's output pins, which downstream
		 * inputs read by index.
		 */
		public void start(HashMap<Node, Pins> execution, Object[] data) {
			execution.put(this, new Pins(data));
			for (Node output : execOutput) {
				output.run(execution);
			}
		}

		/**
		 * Reads all inputs, then applies value or handles a built-in type, a custom node or a
		 * special function. Finally it runs the exec outputs, unless one of those branches
		 * returned early.
		 */
		public void run(HashMap<Node, Pins> execution) {
			Pins inputPins = new Pins(new Object[input.length]);
			for (int i = 0; i < input.length; i++) {
				inputPins.values[i] = getSingleOutput(execution, input[i]);
			}
			if (value != null) {
				Pins outputPins = value.apply(inputPins);
				if (outputPins == null) {
					return;
				}
				execution.put(this, outputPins);
			} else {
				switch (type) {
				// When true, runs every exec output except "else" nodes. When false, runs only the
				// "else" nodes, which then continue with their own outputs.
				case "if":
					boolean b = (Boolean) inputPins.values[0];
					if (b) {
						for (Node n : execOutput) {
							if (!n.type.equalsIgnoreCase("else")) {
								n.run(execution);
							}
						}
					} else {
						for (Node n : execOutput) {
							if (n.type.equalsIgnoreCase("else")) {
								n.run(execution);
							}
						}
					}
					return;
				// Event nodes register a callback keyed by the player, inventory or interaction
				// and return at once. Their outputs run only when the callback fires, with the
				// event's pins stored as this node's output in the same execution map. Here the
				// second pin picks the on or off listener map.
				case "playershiftevent": {
					Player player = (Player) inputPins.values[0];
					Node instance = this;
					Boolean on = (Boolean) inputPins.values[1];
					Consumer<Pins> cons = (pins) -> {
						execution.put(instance, pins);
						for (Node output : execOutput) {
							output.run(execution);
						}
					};
					if (on) {
						PlayerListener.shiftlisteneron.put(player, cons);
					} else {
						PlayerListener.shiftlisteneroff.put(player, cons);
					}
				}
					return;
				case "playerjumpevent": {
					Player player = (Player) inputPins.values[0];
					Node instance = this;
					Consumer<Pins> cons = (pins) -> {
						execution.put(instance, pins);
						for (Node output : execOutput) {
							output.run(execution);
						}
					};
					PlayerListener.jumplistener.put(player, cons);
				}
					return;
				case "playerchatevent": {
					Player player = (Player) inputPins.values[0];
					Node instance = this;
					Consumer<Pins> cons = (pins) -> {
						execution.put(instance, pins);
						for (Node output : execOutput) {
							output.run(execution);
						}
					};
					PlayerListener.chatlistener.put(player, cons);
				}
					return;
				// Each call adds min to the count and runs the outputs with it until the count
				// passes max. With min 20 and max 60 the outputs see 20, 40 and 60, and the fourth
				// call cancels the task at 80.
				case "timer": {
					int min = ((Double) inputPins.values[0]).intValue();
					int max = ((Double) inputPins.values[1]).intValue();
					Node instance = this;
					CrashScheduler.runTaskTimer(Main.INSTANCE, new Consumer<CrashScheduler.CancelHandle>() {

						int currentTicks = 0;

						@Override
						public void accept(CrashScheduler.CancelHandle task) {
							currentTicks += min;
							if (currentTicks > max) {
								task.cancel();
								return;
							}
							execution.put(instance, new Pins((double) currentTicks));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					}, min, min);
				}
					return;
				// Runs the outputs times times, with the index 0 to times-1 as this node's pin;
				// zero or a negative count runs nothing.
				case "repeat":
					int times = ((Double) inputPins.values[0]).intValue();
					for (int i = 0; i < times; i++) {
						execution.put(this, new Pins((double) i));
						for (Node output : execOutput) {
							output.run(execution);
						}
					}
					return;
				// Outputs run after the tick delay from the first pin, still using this run's
				// execution map.
				case "wait":
					CrashScheduler.runTaskLater(Main.INSTANCE, () -> {
						for (Node output : execOutput) {
							output.run(execution);
						}
					}, ((Double) inputPins.values[0]).intValue());
					return;
				case "shotprojectile": {
					Entity entity = (Entity) inputPins.values[0];
					Vector vec = ((Vector) inputPins.values[1]).copy();
					Double gravity = (Double) inputPins.values[2];
					Double time = (Double) inputPins.values[3];
					Double spread = (Double) inputPins.values[4];
					// Spread is in degrees. Each axis gets a random rotation within half the
					// spread either way, so a spread of 10 tilts the direction by up to 5 degrees
					// around each of the three axes.
					if (spread != 0) {
						double rad = Math.toRadians(spread);
						vec.rotateVector(new float[] { 1, 0, 0 }, (Math.random() - 0.5) * rad);
						vec.rotateVector(new float[] { 0, 1, 0 }, (Math.random() - 0.5) * rad);
						vec.rotateVector(new float[] { 0, 0, 1 }, (Math.random() - 0.5) * rad);
					}
					Node instance = this;
					// When exec is called, the pins are a hit-entity flag, the entity, a hit-block
					// flag and the block, so later nodes can tell which one is set.
					ProjectileData data = new ProjectileData(entity, vec, gravity, time.intValue()) {
						@Override
						public void exec(Entity entity, Block block) {
							execution.put(instance, new Pins(entity != null, entity, block != null, block));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					};
					data.launch();
				}
					return;
				case "pfnearentitiesfilter": {
					CrashMobScripts.pfnearentitiesfilter(inputPins, execOutput, execution, this);
				}
					return;

				case "closeinventoryevent": {
					Inventory inv = (Inventory) inputPins.values[0];
					Node instance = this;
					CloseListener listener = new CloseListener() {
						@Override
						public void onClose(Player player) {
							execution.put(instance, new Pins(player));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					};
					InventoryListener.closelistener.put(inv, listener);
				}
					return;
				case "clickinventoryevent": {
					Inventory inv = (Inventory) inputPins.values[0];
					Node instance = this;
					ClickListener listener = new ClickListener() {
						@Override
						public void onClick(Player player, int slot, ItemStack item, Cancellable event,
								boolean isPrimaryInventory) {
							// A missing item is replaced with stone, so the item pin is never
							// null.
							if (item == null) {
								item = new ItemStack(Material.STONE);
							}
							execution.put(instance,
									new Pins(player, (double) slot, item, event, isPrimaryInventory));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					};
					InventoryListener.clickslistener.put(inv, listener);
				}
					return;
				// Each list entry in turn becomes this node's pin and runs all outputs before the
				// next entry.
				case "foreachlist": {
					List<String> list = (List<String>) inputPins.values[0];
					for (int i = 0; i < list.size(); i++) {
						String str = list.get(i);
						execution.put(this, new Pins(str));
						for (Node output : execOutput) {
							output.run(execution);
						}
					}
				}
					return;
				case "onleftclickinteraction": {
					Interaction interaction = (Interaction) inputPins.values[0];
					Node instance = this;
					LeftClickListener listener = new LeftClickListener() {
						@Override
						public void onClick(Player player, ItemStack item) {
							execution.put(instance, new Pins(player, item));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					};
					InteractionListener.leftClicksListener.put(interaction, listener);
				}
					return;
				case "onrightclickinteraction": {
					Interaction interaction = (Interaction) inputPins.values[0];
					Node instance = this;
					RightClickListener listener = new RightClickListener() {
						@Override
						public void onClick(Player player, ItemStack item) {
							execution.put(instance, new Pins(player, item));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					};
					InteractionListener.rightClicksListener.put(interaction, listener);
				}
					return;
				case "foreachmodelelements": {
					ModelEntity model = (ModelEntity) inputPins.values[0];
					String filter = (String) inputPins.values[1];
					// Without a registered model for this entity, nothing runs, not even the
					// outputs.
					CustomModel cmodel = ModelEditor.models.get(model.data.customModel);
					if (cmodel == null) {
						return;
					}
					for (Map.Entry<String, UUID> entry : model.data.uuids.entrySet()) {
						String name = cmodel.getElementName(entry.getKey());
						// Elements match by a case-insensitive substring of their name, and
						// unnamed elements are skipped. The entity from Bukkit.getEntity can be
						// null when it is not found.
						if (name == null || !name.toLowerCase().contains(filter.toLowerCase())) {
							continue;
						}
						Entity ent = Bukkit.getEntity(entry.getValue());
						execution.put(this, new Pins(ent, name));
						for (Node output : execOutput) {
							output.run(execution);
						}
					}
				}
					return;
				case "foreachworld": {
					List<World> list = Bukkit.getWorlds();
					for (int i = 0; i < list.size(); i++) {
						World world = list.get(i);
						if (world != null) {
							execution.put(this, new Pins(world));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					}
				}
					return;
				case "foreachplayer": {
					World world = (World) inputPins.values[0];
					List<Player> players = world.getPlayers();
					for (int i = 0; i < players.size(); i++) {
						Player player = players.get(i);
						if (player != null) {
							execution.put(this, new Pins(player));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					}
				}
					return;
				case "foreachinv": {
					// Empty slots are skipped; each remaining item runs the outputs once.
					Inventory inv = (Inventory) inputPins.values[0];
					for (int i = 0; i < inv.getSize(); i++) {
						ItemStack item = inv.getItem(i);
						if (item != null) {
							execution.put(this, new Pins(item));
							for (Node output : execOutput) {
								output.run(execution);
							}
						}
					}
				}
					return;
				}
				// a type that is a UUID refers to a user-defined custom node
				if (type.length() == 36) {
					try {
						// A 36-character type that is not a valid UUID throws
						// IllegalArgumentException, which is caught below so the type falls
						// through to the special functions.
						UUID uuid = UUID.fromString(type);
						CustomNode custom = CustomNodes.nodes.get(uuid);
						if (custom != null) {
							custom.updateScript();
							// walk the custom script and hook its "output" nodes back into this node
							List<Node> nodes = new ArrayList<>(custom.getScript().startingNodes);
							List<Node> nextNodes = new ArrayList<>();
							// each node is walked once, so an exec cycle in the custom script ends the walk
							HashSet<Node> visited = new HashSet<>();
							while (nodes.size() != 0) {
								for (Node n : nodes) {
									for (Node n2 : n.execOutput) {
										// Each output node of the custom script is rewired to
										// report back to this node. The assignment repeats on
										// every run, so it points at the most recent caller. The
										// walk does not continue past output nodes.
										if (n2.type.equals("output")) {
											Node instance = this;
											n2.value = (p) -> {
												execution.put(instance, p);
												for (Node output : instance.execOutput) {
													output.run(execution);
												}
												return p;
											};
										} else if (visited.add(n2)) {
											nextNodes.add(n2);
										}
									}
								}
								nodes = nextNodes;
								nextNodes = new ArrayList<Node>();
							}
							for (int i = 0; i < custom.data.inputs.length; i++) {
								// intinput values arrive as text, or as a number from a connected
								// node, and are parsed here. A non-numeric value stops this node
								// with the error instead of running its outputs without pins.
								if (custom.data.inputs[i].equals("intinput")) {
									try {
										inputPins.values[i] = Double.valueOf(String.valueOf(inputPins.values[i]));
									} catch (NumberFormatException ex) {
										// IllegalStateException is used because an
										// IllegalArgumentException would be swallowed by the outer
										// catch and fall through to the special functions.
										throw new IllegalStateException("Not a number for input " + i + " of custom node " + uuid, ex);
									}
								}
							}
							// The custom script's "input" listeners receive the converted pin
							// values; its output nodes then drive this node's outputs.
							custom.getScript().run("input", inputPins.values);
						}
						// A valid UUID with no registered custom node does nothing and skips the
						// outputs.
						return;
					} catch (IllegalArgumentException ex) {
					}
				}
				// Special functions get the pins, this node, the execution map and the outputs,
				// and decide themselves whether the outputs run.
				Consumer<FunctionPayload> consumer = FunctionsManager.specialFunctions.get(type);
				if (consumer != null) {
					consumer.accept(new FunctionPayload(inputPins, this, execution, execOutput));
					return;
				}
				// The looked-up function is kept in value, so later runs of this node take the
				// direct path above.
				value = FunctionsManager.functions.get(type);
				if (value != null) {
					Pins outputPins = value.apply(inputPins);
					if (outputPins == null) {
						return;
					}
					execution.put(this, outputPins);
				}
			}
			// Also reached when no function is found, so an unknown type simply passes execution
			// on.
			for (Node output : execOutput) {
				output.run(execution);
			}
		}

		/**
		 * An exec source returns the pin it stored in this run's execution map. A pure source is
		 * re-evaluated recursively from its own inputs on each read. Data returns its string, and
		 * anything else, null included, yields null.
		 */
		public Object getSingleOutput(HashMap<Node, Pins> execution, Input input) {
			if (input instanceof Connection) {
				Connection connection = (Connection) input;
				if (connection.node.exec) {
					return execution.get(connection.node).values[connection.index];
				} else {
					Pins inputPins = new Pins(new Object[connection.node.input.length]);
					for (int i = 0; i < connection.node.input.length; i++) {
						inputPins.values[i] = getSingleOutput(execution, connection.node.input[i]);
					}
					// Same lazy lookup as in run, cached on the source node.
					if (connection.node.value == null) {
						connection.node.value = FunctionsManager.functions.get(connection.node.type);
					}
					return connection.node.value.apply(inputPins).values[connection.index];
				}
			} else if (input instanceof Data) {
				Data data = (Data) input;
				return data.data;
			}
			return null;
		}

	}

	/**
	 * Links an input to one output pin, by index, of another compiled node.
	 */
	public static class Connection implements Input {
		public Node node;
		public int index;

		public Connection(Node node, int index) {
			this.node = node;
			this.index = index;
		}

	}

	/**
	 * Literal string value held in an input slot.
	 */
	public static class Data implements Input {
		public String data;

		public Data(String data) {
			this.data = data;
		}
	}

	/**
	 * Marker type for the two input kinds, Connection and Data.
	 */
	public static interface Input {

	}

	/**
	 * True when the node's type is one of the rules' listener types.
	 */
	public static boolean isListener(CompiledScriptRules rules, EditorNode n) {
		if (rules.listeners.contains(n.type)) {
			return true;
		}
		return false;
	}

	/**
	 * A node counts as exec when it hands execution to at least one other node.
	 */
	public static boolean isExec(EditorNode n) {
		if (n.execOutput.length > 0) {
			return true;
		}
		return false;
	}

}
