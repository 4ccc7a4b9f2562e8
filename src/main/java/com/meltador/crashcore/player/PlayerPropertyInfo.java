package com.meltador.crashcore.player;

/**
 * Describes a player property: its id, its display name and its type (0 a toggle, 1 a text).
 */
public class PlayerPropertyInfo {

    private String id;
    private String name;
    private byte type;

    public PlayerPropertyInfo(String id, String name, byte type){
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public byte getType() {
        return type;
    }
}
