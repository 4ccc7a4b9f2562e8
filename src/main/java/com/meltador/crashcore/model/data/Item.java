/*
 * Item element passing "item" to its base constructor; item_id starts empty and custom_item starts
 * false.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class Item extends BaseElement implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean custom_item = false;
	public String item_id = "";

	public Item() {
		super("item");
	}

}
