/*
 * Holds one property's cached string value and its id into PlayerProperties.propertyInfos, and
 * syncs that value with the server through the registered getter and setter. getValue refreshes
 * the cache from the server when it can, and setValue stores the value and then applies it.
 * getValueWithoutSync reads the cache alone.
 */
package com.meltador.crashcore.player;

import java.io.Serializable;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.Bukkit;

public class PlayerProperty implements Serializable{

    private static final long serialVersionUID = 1L;

    private int infoId;
    private String value;
    private boolean unsetted;

    public PlayerProperty(int infoId, String value){
        this.infoId = infoId;
        this.value = value;
        unsetted = false;
    }

    /**
     * Properties in onlineProperty are refreshed only while the player is online; otherwise the
     * last stored value is returned. Any exception from the getter is swallowed, so the old cached
     * value survives.
     */
    public String getValue(UUID uuid){
        PlayerPropertyInfo info = PlayerProperties.propertyInfos.get(infoId);
        if(PlayerProperties.onlineProperty.contains(info.getId())){
            if(Bukkit.getOfflinePlayer(uuid).isOnline()) {
                Function<UUID, String> getter = PlayerProperties.getters.get(info.getId());
                if (getter != null) {
                    try {
                        value = getter.apply(uuid);
                    } catch (Exception e) {
                    }
                }
            }
        }else{
            Function<UUID, String> getter = PlayerProperties.getters.get(info.getId());
            if(getter != null) {
                try {
                    value = getter.apply(uuid);
                } catch (Exception e) {
                }
            }
        }
        return value;
    }

    /**
     * The value is cached before the setter runs, so it is kept even if the setter throws. For an
     * online-only property with the player offline, nothing is applied and unsetted is set true so
     * the value can be applied later; this method never clears the flag.
     */
    public void setValue(UUID uuid, String value){
        this.value = value;
        PlayerPropertyInfo info = PlayerProperties.propertyInfos.get(infoId);
        if(PlayerProperties.onlineProperty.contains(info.getId())){
            if(Bukkit.getOfflinePlayer(uuid).isOnline()) {
                BiConsumer<UUID, String> setter = PlayerProperties.setters.get(info.getId());
                if (setter != null) {
                    try{
                        setter.accept(uuid, value);
                    }catch(Exception e){}
                }
            }else{
                unsetted = true;
            }
        }else{
            BiConsumer<UUID, String> setter = PlayerProperties.setters.get(info.getId());
            if(setter != null) {
                try{
                    setter.accept(uuid, value);
                }catch(Exception e){}
            }
        }
    }


    public int getInfoId() {
        return infoId;
    }


    public String getValueWithoutSync() {
        return value;
    }


    public boolean isUnsetted() {
        return unsetted;
    }

    public void setUnsetted(boolean unsetted) {
        this.unsetted = unsetted;
    }
}
