/*
 * Holds the node types that a compile treats as script entry points.
 */
package com.meltador.crashcore.script;

import java.util.ArrayList;
import java.util.List;

public class CompiledScriptRules {

	public List<String> listeners = new ArrayList<String>();

}
