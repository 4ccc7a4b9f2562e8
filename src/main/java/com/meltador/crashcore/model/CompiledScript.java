/*
 * Runs the tick-driven starting nodes of a compiled script. tick starts each "tickaction" node
 * whose delay divides the timer, hasTicks reports whether any such node would match that timer,
 * and has checks for a starting node of a given type.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.editor.EditorFile;
import com.meltador.crashcore.script.CompiledScriptRules;

import java.util.HashMap;

public class CompiledScript extends com.meltador.crashcore.script.CompiledScript {

    public static CompiledScript NULL_SCRIPT = new CompiledScript();

    public CompiledScript() {
        super();
    }
    public CompiledScript(CompiledScriptRules rules, EditorFile file) {
        super(rules, file);
    }

    public void tick(int timer, Object[] args) {
        for (Node n : startingNodes) {
            if (n.type.equals("tickaction")) {

                // The delay is text in the node's first input, parsed as a double and truncated,
                // so "2.5" acts as 2: timer 6 starts the node, timer 7 does not.
                int delay = Double.valueOf(((Data) n.input[0]).data).intValue();

                // Skipping zero avoids the ArithmeticException that timer % 0 would throw.
                if (delay == 0)
                    continue;
                if (timer % delay == 0)
                    n.start(new HashMap<>(), args);

            }
        }
    }

    public boolean has(String type) {
        for (Node n : startingNodes) {
            if (n.type.equals(type))
                return true;
        }
        return false;
    }

    public boolean hasTicks(int timer) {
        for (Node n : startingNodes) {
            if (n.type.equals("tickaction")) {
                int delay = Double.valueOf(((Data) n.input[0]).data).intValue();
                // Unlike tick, a zero delay counts as a match here.
                if (delay == 0)
                    return true;
                if (timer % delay == 0)
                    return true;
            }
        }
        return false;
    }

}
