/*
 * Element that nests other elements, passing "group" to its base constructor; content starts as an
 * empty list.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group extends BaseElement implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public List<BaseElement> content = new ArrayList<BaseElement>();
    
    public Group() {
        super("group");
    }
    
}
