/*
 * Carries one node call's input pins. exec stores the returned output pins under the calling node
 * in the shared execution map, then runs each exec-output node with that map.
 */
package com.meltador.crashcore.script;

import java.util.HashMap;
import java.util.HashSet;

public class FunctionPayload {
	public Pins inputPins;
	public CompiledScript.Node instance;
	public HashMap<CompiledScript.Node, Pins> execution;
	public HashSet<CompiledScript.Node> execOutput;
	
	public FunctionPayload(Pins inputPins, CompiledScript.Node instance, HashMap<CompiledScript.Node, Pins> execution, HashSet<CompiledScript.Node> execOutput) {
		this.inputPins = inputPins;
		this.instance = instance;
		this.execution = execution;
		this.execOutput = execOutput;
	}
	
	public void exec(Pins pins) {
		execution.put(instance, pins);
		
		for (CompiledScript.Node output : execOutput) {
			output.run(execution);
		}
	}
}
